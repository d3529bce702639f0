/*
 * Stand-in for com.facebook.FacebookSdk (Facebook Android SDK). Sign-in is an outside service, so
 * the app signs in through this plain stand-in: see com.facebook.login.LoginManager.setAccount.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile boolean sInitialized;

    private FacebookSdk() {
    }

    /** Must run before a sign-in; LoginManager reports an error otherwise. */
    public static void sdkInitialize(Context context) {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
