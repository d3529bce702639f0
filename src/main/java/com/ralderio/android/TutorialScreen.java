/*
 * First-login tutorial: each press of Next shows the following page. From the last page it records
 * that the tutorial is done and opens the dashboard.
 */
package com.ralderio.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.ralderio.android.amartools.AppManager;

/**
 * Shown after the first login: the tutorial pages one by one, then the dashboard.
 */
public class TutorialScreen extends AppCompatActivity {

    ViewFlipper viewFlipper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_screen);
        viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
        Button next = (Button) findViewById(R.id.tutorial_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 3 pages, presses on pages 0 and 1 advance. A press on page 2 stores
                // IS_FIRST_LOGIN as "done", opens DashBoard and finishes this screen, so Back
                // cannot return to it.
                if (viewFlipper.getDisplayedChild() < viewFlipper.getChildCount() - 1) {
                    viewFlipper.showNext();
                } else {
                    new AppManager(TutorialScreen.this).saveAppPrfeb(AppManager.IS_FIRST_LOGIN, "done");
                    startActivity(new Intent(TutorialScreen.this, DashBoard.class));
                    finish();
                }
            }
        });
    }
}
