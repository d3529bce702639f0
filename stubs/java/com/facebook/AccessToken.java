/*
 * Stand-in for com.facebook.AccessToken (Facebook Android SDK), part of the plain sign-in
 * stand-in (see com.facebook.login.LoginManager). A token stands for the signed-in account, and
 * GraphRequest's "me" request answers from it.
 */
package com.facebook;

public final class AccessToken {

    private static volatile AccessToken sCurrent;

    private final String mUserId, mName, mEmail;

    public AccessToken(String userId, String name, String email) {
        mUserId = userId;
        mName = name;
        mEmail = email;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    String getUserId() {
        return mUserId;
    }

    String getName() {
        return mName;
    }

    String getEmail() {
        return mEmail;
    }
}
