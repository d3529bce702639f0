/*
 * Drives the account screens under Robolectric against the local test server that AppTestBase
 * empties before each test: sign-up, form and Facebook login, forgotten password, the tutorial,
 * dashboard tabs, profile editing, password change, request failures and logout. Each test builds
 * an activity, types into fields by view id and taps buttons. Local field checks are asserted at
 * once from the latest toast. Server answers come back through the main looper, so alerts and
 * started activities are polled for with waitFor. Outcomes are then confirmed in stored
 * preferences through AppManager and by posting calls straight to the server with call().
 */
package com.ralderio.android;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.amartools.JSONPostRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up, log in (plain and Facebook), forgot password, tutorial, dashboard tabs, settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestBase {

    /**
     * The view must exist in the activity's layout and be an EditText, or the cast throws.
     */
    static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Each poll takes the next started intent off the shadow's queue. Intents for other classes
     * are consumed and dropped, and the matching one is returned so the caller can build the next
     * activity from it.
     */
    static Intent waitForStart(final android.app.Activity a, final Class<?> cls) throws Exception {
        // A one-element array lets the anonymous Callable store its result, since a captured local
        // must be effectively final.
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(a).getNextStartedActivity();
                // Once an intent is found, the next check returns true and waitFor stops, so a
                // later intent never overwrites it.
                if (i != null && i.getComponent().getClassName().equals(cls.getName()))
                    started[0] = i;
                return started[0] != null;
            }
        });
        return started[0];
    }

    /**
     * Builds a fresh LoginActivity on every call and taps the control labelled "Log in", found by
     * its text. It returns without waiting, so the caller must wait for the toast, alert or
     * started activity itself.
     */
    static LoginActivity login(String email, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.login_name_text, email);
        type(a, R.id.login_pass_text, password);
        click(a, "Log in");
        return a;
    }

    @Test
    public void signUpRegistersAndOpensDashboard() throws Exception {
        SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(a, R.id.sign_email_text, "ann@example.org");
        type(a, R.id.sign_pass_text, "secret1");
        type(a, R.id.sign_cpass_text, "secret1");
        type(a, R.id.sign_token_text, "ANN1");
        type(a, R.id.sign_name_text, "Ann");
        a.findViewById(R.id.sign_registerBtn).performClick();
        // Waiting for the dashboard to start also ensures the registration request has finished
        // before the stored values are read.
        waitForStart(a, DashBoard.class);
        assertEquals("ANN1", prefs().getAppPrefeb(AppManager.Cons_Token));
        assertEquals(AppManager.LOGIN, prefs().getAppPrefeb(AppManager.LOGIN_STATUS));
        // A direct login call proves the server stored the account with the typed password.
        assertEquals(200, call("login", "email", "ann@example.org", "password", "secret1").getInt("status_code"));
    }

    @Test
    public void signUpChecksFieldsAndTakenAccounts() throws Exception {
        // The pre-registered account makes the later "already registered" answers possible. The
        // taps below then trip each check in turn, with the fields filled a little more each time.
        server.addUser("bob@example.org", "secret1", "Bob", "BOB1", "1", "2");
        SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        a.findViewById(R.id.sign_registerBtn).performClick();
        // No wait is needed here: field validation shows a toast before any request is sent.
        assertEquals(a.getString(R.string.email_auth_error), ShadowToast.getTextOfLatestToast());
        type(a, R.id.sign_email_text, "bob@example.org");
        type(a, R.id.sign_pass_text, "secret1");
        type(a, R.id.sign_cpass_text, "secret2");
        a.findViewById(R.id.sign_registerBtn).performClick();
        assertEquals(a.getString(R.string.pass_not_match_error), ShadowToast.getTextOfLatestToast());
        type(a, R.id.sign_cpass_text, "secret1");
        a.findViewById(R.id.sign_registerBtn).performClick();
        // The passwords now match but no token has been typed, so the token check is next to fail.
        assertEquals(a.getString(R.string.uniqu_token_error), ShadowToast.getTextOfLatestToast());
        type(a, R.id.sign_token_text, "NEW1");
        type(a, R.id.sign_name_text, "Bob two");
        a.findViewById(R.id.sign_registerBtn).performClick();
        // This answer comes from the server after the request, so it arrives as an alert and must
        // be polled for.
        waitForAlert(a.getString(R.string.email_already_regisered));
        type(a, R.id.sign_email_text, "other@example.org");
        // The token differs from the existing "BOB1" only in case, yet the test expects the server
        // to report it as taken.
        type(a, R.id.sign_token_text, "bob1");
        a.findViewById(R.id.sign_registerBtn).performClick();
        waitForAlert(a.getString(R.string.token_already_reg));

        a.findViewById(R.id.link1).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        WebActivity w = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        // The WebView is taken as the first child of the activity's content view.
        android.webkit.WebView page = (android.webkit.WebView) ((android.view.ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("terminosen.html"));
    }

    @Test
    public void firstLoginShowsTutorialThenDashboardAndLaterLoginsSkipIt() throws Exception {
        server.addUser("cy@example.org", "secret1", "Cy", "CY1", "1", "2");
        LoginActivity a = login("cy@example.org", "secret1");
        // The tutorial is built from the very intent the login started, so it gets the same
        // extras.
        TutorialScreen t = Robolectric.buildActivity(TutorialScreen.class, waitForStart(a, TutorialScreen.class)).setup().get();
        // The stored interest "2" is the last value given to addUser, copied from the server's
        // account on login.
        assertEquals("2", prefs().getAppPrefeb(AppManager.Cons_Intrest));
        // The test expects the first two taps to stay in the tutorial; only the third starts the
        // dashboard.
        for (int page = 0; page < 2; page++)
            t.findViewById(R.id.tutorial_next).performClick();
        assertNull(shadowOf(t).getNextStartedActivity());
        t.findViewById(R.id.tutorial_next).performClick();
        assertEquals(DashBoard.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());

        // A second login of the same account is expected to open the dashboard directly, with no
        // tutorial.
        waitForStart(login("cy@example.org", "secret1"), DashBoard.class);
    }

    @Test
    public void loginRejectsEmptyFieldsWrongPasswordAndUnknownEmail() throws Exception {
        server.addUser("dee@example.org", "secret1", "Dee", "DEE1", "2", "1");
        // An empty email is reported before the empty password, so each case needs its own call.
        LoginActivity a = login("", "");
        assertEquals(a.getString(R.string.email_auth_error), ShadowToast.getTextOfLatestToast());
        a = login("dee@example.org", "");
        assertEquals(a.getString(R.string.pass_auth_error), ShadowToast.getTextOfLatestToast());
        a = login("dee@example.org", "wrong");
        waitForAlert(a.getString(R.string.wrong_password));
        a = login("nobody@example.org", "secret1");
        waitForAlert(a.getString(R.string.email_id_not_registered));
        // After the failed logins the user id preference reads as the string "null", not a real
        // id.
        assertEquals("null", prefs().getAppPrefeb(AppManager.Cons_User_Id));
    }

    @Test
    public void facebookLoginSignsInKnownAccountAndPrefillsSignUpForNewOne() throws Exception {
        server.addUser("eve@example.org", "secret1", "Eve", "EVE1", "2", "1");
        // Sets the account that the Facebook login returns for the next tap.
        LoginManager.setAccount("fb-eve", "Eve", "eve@example.org");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(a, "Log in with Facebook");
        waitForStart(a, TutorialScreen.class);
        assertEquals("EVE1", prefs().getAppPrefeb(AppManager.Cons_Token));

        LoginManager.setAccount("fb-fay", "Fay", "fay@example.org");
        a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(a, "Log in with Facebook");
        // An email the server does not know sends the user to sign-up instead. The form is built
        // from that intent so the Facebook details arrive prefilled.
        SignUpActivity s = Robolectric.buildActivity(SignUpActivity.class, waitForStart(a, SignUpActivity.class)).setup().get();
        assertEquals("fay@example.org", text(s, R.id.sign_email_text));
        assertEquals(View.INVISIBLE, s.findViewById(R.id.emailPan).getVisibility());
        type(s, R.id.sign_token_text, "FAY1");
        s.findViewById(R.id.sign_registerBtn).performClick();
        waitForStart(s, DashBoard.class);
        // For a Facebook account, the server login uses the Facebook id as the password and the
        // flag is_fb "Y".
        assertEquals(200, call("login", "email", "fay@example.org", "password", "fb-fay", "is_fb", "Y").getInt("status_code"));
    }

    @Test
    public void forgotPasswordAnswersKnownAndUnknownEmail() throws Exception {
        server.addUser("gus@example.org", "secret1", "Gus", "GUS1", "1", "2");
        ForgetPassword a = Robolectric.buildActivity(ForgetPassword.class).setup().get();
        type(a, R.id.forget_email_text, "gus@example.org");
        a.findViewById(R.id.forget_SendBtn).performClick();
        waitForAlert(a.getString(R.string.pass_sent_to_email));
        type(a, R.id.forget_email_text, "nobody@example.org");
        a.findViewById(R.id.forget_SendBtn).performClick();
        waitForAlert(a.getString(R.string.email_id_not_registered));
    }

    @Test
    public void dashboardTabsOpenTheirScreens() {
        // Stores the logged-in user directly in preferences, so no login screen has to run first.
        signIn("hal@example.org", "Hal", "HAL1", "1", "2");
        DashBoard d = dashboard();
        // The tabs and screens arrays are paired by index, so their orders must match.
        int[] tabs = {R.id.tab_fav_btn, R.id.tab_logo_btn, R.id.tab_chat_btn, R.id.tab_profile_btn, R.id.tab_search_btn};
        Class<?>[] screens = {Tab_Favorities.class, Tab_SearchFriendOnMap.class, Tab_Chat.class, Tab_Profile.class, Tab_Search.class};
        for (int i = 0; i < tabs.length; i++) {
            tab(d, tabs[i]);
            assertEquals(screens[i], shown(d).getClass());
        }
    }

    /**
     * Loads the settings fragment straight into the dashboard. The idle lets the fragment
     * transaction commit before shown() reads the container.
     */
    static DashBoard settings() {
        DashBoard d = dashboard();
        d.loadNextFragment(new SettingFragment());
        idle();
        return d;
    }

    /**
     * Taps a view inside the fragment currently shown. The idle runs any transaction the tap
     * posts, so the next shown() sees the new screen.
     */
    static void open(DashBoard d, int id) {
        shown(d).getView().findViewById(id).performClick();
        idle();
    }

    @Test
    public void editProfileSavesPickedGenderAndDetails() throws Exception {
        // The account is created with gender "2" and interest "1".
        String id = signIn("ida@example.org", "Ida", "IDA1", "2", "1");
        DashBoard d = settings();
        open(d, R.id.setting_editPro);
        Fragment edit = shown(d);
        // A stored gender of "2" is shown as the female label.
        assertEquals(d.getString(R.string.female), ((android.widget.TextView) edit.getView().findViewById(R.id.set_pro_gender_text)).getText().toString());
        open(d, R.id.set_pro_intrest_text);
        // Picking female on the interest screen is expected to return to the edit screen.
        open(d, R.id.set_gender_female);
        assertEquals(Setting_EditProfile.class, shown(d).getClass());
        ((EditText) shown(d).getView().findViewById(R.id.set_pro_Bio)).setText("Hello");
        open(d, R.id.set_pro_updateBtn);
        waitForAlert(d.getString(R.string.user_updated));
        // Reads the profile back as the user sees it, with user_id and my_id both set to the same
        // id.
        JSONObject info = call("user_networks", "user_id", id, "my_id", id)
                .getJSONArray("response").getJSONObject(0).getJSONObject("user_info");
        // Choosing female stored interest "2" on the server and in preferences.
        assertEquals("2", info.getString("interest"));
        assertEquals("Hello", info.getString("about"));
        assertEquals("2", prefs().getAppPrefeb(AppManager.Cons_Intrest));
    }

    @Test
    public void changePasswordChecksLengthAndOldPassword() throws Exception {
        // signIn gives every account the password "secret", which the old-password check below
        // relies on.
        signIn("jo@example.org", "Jo", "JO1", "1", "2");
        DashBoard d = settings();
        open(d, R.id.setting_changePass);
        View v = shown(d).getView();
        ((EditText) v.findViewById(R.id.set_pass_pass1)).setText("short");
        v.findViewById(R.id.set_pass_btn).performClick();
        // "short" has five characters and fails the length check locally, before any request. Only
        // the message's start is compared.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(d.getString(R.string.pass_length_error)));
        ((EditText) v.findViewById(R.id.set_pass_pass1)).setText("wrongold");
        ((EditText) v.findViewById(R.id.set_pass_pass2)).setText("newsecret");
        ((EditText) v.findViewById(R.id.set_pass_pass3)).setText("newsecret");
        v.findViewById(R.id.set_pass_btn).performClick();
        waitForAlert(d.getString(R.string.old_pass_not_match));
        ((EditText) v.findViewById(R.id.set_pass_pass1)).setText("secret");
        v.findViewById(R.id.set_pass_btn).performClick();
        waitForAlert(d.getString(R.string.password_changed));
        assertEquals(200, call("login", "email", "jo@example.org", "password", "newsecret").getInt("status_code"));
        // a failure that comes after the screen was left goes nowhere
        serverDown();
        // The fragment is held before the back stack is popped, so its progress dialog can still
        // be checked after it leaves.
        SettingChangePass left = (SettingChangePass) shown(d);
        v.findViewById(R.id.set_pass_btn).performClick();
        d.getSupportFragmentManager().popBackStackImmediate();
        // waitFor ignores runtime exceptions thrown by the check and keeps polling until the
        // dialog is closed.
        waitFor(() -> !left.mProgress.isShowing());
    }

    @Test
    public void failedRequestIsToldOnTheMainThreadThenItsEmptyResult() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        JSONPostRequest.JSONPostResponseListner listener = new JSONPostRequest.JSONPostResponseListner() {
            public void onRequestSuccess(String result) {
                calls.add("success:" + result);
            }

            public void onRequestFailed(String type) {
                // Records the thread each failure callback ran on, so the assertion can show it
                // came on the main thread.
                calls.add((Looper.myLooper() == Looper.getMainLooper() ? "main:" : "worker:") + type);
            }
        };
        // an address the server does not serve (HTTP 404), then no server at all
        new JSONPostRequest(listener).sendPostRequest(AppManager.BASE_URL + "nowhere", "{}", "missing");
        // Each failed request is expected to produce two callbacks: onRequestFailed with the
        // caller's type string, then onRequestSuccess with an empty result.
        waitFor(() -> calls.size() == 2);
        // The next test's resetState starts the server again.
        serverDown();
        new JSONPostRequest(listener).sendPostRequest(AppManager.LOGIN_URL, "{}", "unreachable");
        waitFor(() -> calls.size() == 4);
        // The order checks that each failure came on the main thread before its empty success
        // result.
        assertEquals(Arrays.asList("main:missing", "success:", "main:unreachable", "success:"), calls);
    }

    @Test
    public void logoutReturnsToLogin() {
        signIn("kim@example.org", "Kim", "KIM1", "1", "2");
        DashBoard d = settings();
        open(d, R.id.setting_logout);
        // Logout stores LOGOUT, starts the login screen and finishes the dashboard.
        assertEquals(AppManager.LOGOUT, prefs().getAppPrefeb(AppManager.LOGIN_STATUS));
        assertEquals(LoginActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        assertTrue(d.isFinishing());
    }
}
