/*
 * Stand-in for com.facebook.FacebookException (Facebook Android SDK), part of the plain sign-in
 * stand-in (see com.facebook.login.LoginManager).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
