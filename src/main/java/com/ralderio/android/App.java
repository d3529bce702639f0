/*
 * Initializes the Facebook SDK with the application context when the application starts.
 */
package com.ralderio.android;

import android.app.Application;

import com.facebook.FacebookSdk;

public class App extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		FacebookSdk.sdkInitialize(getApplicationContext());
	}
}
