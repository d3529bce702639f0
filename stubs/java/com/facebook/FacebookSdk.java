/*
 * Stand-in for com.facebook.FacebookSdk (Facebook Android SDK). Sign-in is an outside service, so
 * the app signs in through this plain stand-in: see com.facebook.login.LoginManager.setAccount.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
