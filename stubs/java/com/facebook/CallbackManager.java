/*
 * Stand-in for com.facebook.CallbackManager (Facebook Android SDK), part of the plain sign-in
 * stand-in (see com.facebook.login.LoginManager).
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Returns whether the result belonged to a sign-in. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // The stand-in signs in without starting an activity, so no result is ours.
                    return false;
                }
            };
        }
    }
}
