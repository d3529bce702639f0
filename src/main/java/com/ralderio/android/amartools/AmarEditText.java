/*
 * Text field with no behaviour beyond EditText; layouts inflate it through this constructor.
 */
package com.ralderio.android.amartools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's text field.
 */
public class AmarEditText extends EditText {

    public AmarEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
