/*
 * Builds LoginActivity through its full Robolectric lifecycle, then checks that both text fields
 * are visible and that each of four button labels appears somewhere in the window.
 */
package com.ralderio.android;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {

    @Test
    public void launcherShowsFieldsAndButtons() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_name_text).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_pass_text).getVisibility());
        View root = a.getWindow().getDecorView();
        // Searching from the decor view finds a label wherever it sits in the layout, and the
        // label is also the failure message, so a missing button names itself.
        for (String button : new String[]{"Log in", "Log in with Facebook", "Forgot password?", "Sign up"})
            assertNotNull(button, withText(root, button));
    }
}
