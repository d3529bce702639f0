/*
 * Text view with no behaviour beyond TextView; layouts inflate it through this constructor.
 */
package com.ralderio.android.amartools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view.
 */
public class AmarText extends TextView {

    public AmarText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
