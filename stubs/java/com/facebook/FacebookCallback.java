/*
 * Stand-in for com.facebook.FacebookCallback (Facebook Android SDK), part of the plain sign-in
 * stand-in (see com.facebook.login.LoginManager).
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
