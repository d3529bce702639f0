/*
 * Stand-in for com.facebook.login.LoginManager (Facebook Android SDK). Sign-in is an outside
 * service, so this plain stand-in signs in the account set with setAccount (by a test); with no
 * account set a sign-in reports a cancel.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private static volatile AccessToken sAccount;

    private volatile FacebookCallback<LoginResult> mCallback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the account the next sign-in signs in: its id, name and email (email may be null for an
     * account that shares none). A null id removes the account, so sign-ins report a cancel.
     */
    public static void setAccount(String id, String name, String email) {
        sAccount = id == null ? null : new AccessToken(id, name, email);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookCallback<LoginResult> callback = mCallback;
        AccessToken account = sAccount;
        if (callback == null) return;
        if (account == null) {
            callback.onCancel();
        } else {
            AccessToken.setCurrentAccessToken(account);
            callback.onSuccess(new LoginResult(account));
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
