/*
 * Displays the token saved in preferences full-screen, and any tap on the root layout closes the
 * activity.
 */
package com.ralderio.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralderio.android.amartools.AmarText;
import com.ralderio.android.amartools.AppManager;

public class MyToken extends AppCompatActivity {

    AppManager manager;
    RelativeLayout tokenScr;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_token);

        manager = new AppManager(this);

        AmarText myToken = (AmarText) findViewById(R.id.myTokenText);
        // Shows whatever getAppPrefeb returns for the token key.
        myToken.setText(manager.getAppPrefeb(AppManager.Cons_Token));

        tokenScr = (RelativeLayout) findViewById(R.id.screen);

        // The whole screen acts as a dismiss button.
        tokenScr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
