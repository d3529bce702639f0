/*
 * Stand-in for com.facebook.login.LoginResult (Facebook Android SDK), part of the plain sign-in
 * stand-in (see LoginManager).
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken mAccessToken;

    LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
