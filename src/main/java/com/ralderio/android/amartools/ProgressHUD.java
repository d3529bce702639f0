/*
 * Small dialog with a spinner and, when given, a message. show builds the layout in code, shows it
 * and returns the dialog so callers can dismiss it or show it again.
 */
package com.ralderio.android.amartools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small dialog with a spinner and an optional message, shown while a request runs.
 */
public class ProgressHUD extends Dialog {

    public ProgressHUD(Context context) {
        super(context);
    }

    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate,
                                   boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context);
        // LinearLayout's default orientation is horizontal, so the message sits to the right of
        // the spinner. Padding values are raw pixels.
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(40, 40, 40, 40);
        ProgressBar bar = new ProgressBar(context);
        bar.setIndeterminate(indeterminate);
        layout.addView(bar);
        // A null or empty message adds no text view.
        if (message != null && message.length() > 0) {
            TextView text = new TextView(context);
            text.setText(message);
            text.setPadding(30, 0, 0, 0);
            layout.addView(text);
        }
        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
