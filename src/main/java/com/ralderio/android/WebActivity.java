/*
 * Shows the address passed in the TOKEN_URL extra in a full-screen WebView.
 */
package com.ralderio.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralderio.android.amartools.AppManager;

/**
 * Shows the web page whose address comes in the TOKEN_URL extra.
 */
public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // With a WebViewClient set, pages the user opens load inside this view. A missing extra
        // becomes the text "null".
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl("" + getIntent().getStringExtra(AppManager.TOKEN_URL));
    }
}
