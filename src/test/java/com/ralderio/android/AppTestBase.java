package com.ralderio.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.lazyimagedownload.MemoryCache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import stubs.server.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the server stand-in on the address the app is set to, emptied before each
 * test, and waiting for answers that come back through the main looper.
 */
public abstract class AppTestBase {

    static StandInServer server;

    static {
        // Each test run gets a free port of its own, so runs side by side do not clash.
        if (System.getProperty("server.url") == null)
            try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
                System.setProperty("server.url", "http://localhost:" + free.getLocalPort() + "/");
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null)
            server = StandInServer.start(new URL(AppManager.BASE_URL).getPort());
    }

    @Before
    public void resetState() throws Exception {
        startServer();
        server.reset();
        AppManager.PROFILE_MODE = AppManager.PROFILE_SELF;
        AppManager.currentFrag = "search";
        AppManager.userGender = "";
        AppManager.userInterest = "";
        AppManager.myLocation = null;
        AppManager.userDetails = null;
        AppManager.pendingListArray.clear();
        AppManager.radarUsers.clear();
        AppManager.tc = null;
        AppManager.cp = null;
        AppManager.drinkCount = 0;
        AppManager.unreadMsgCount = 0;
        AppManager.isSynchedProfile = false;
        new MemoryCache().clear();
    }

    /** Stops the server stand-in, so requests fail as without a network; the next test starts it again. */
    static void serverDown() {
        server.stop();
        server = null;
    }

    @After
    public void idleAfter() {
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static AppManager prefs() {
        return new AppManager(context());
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                if (condition.call())
                    return;
            } catch (RuntimeException ignored) {
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Waits for the newest dialog to be an alert showing the message. */
    static void waitForAlert(final String message) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return message.equals(latestAlertMessage());
            }
        });
    }

    static String latestAlertMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing())
            return null;
        TextView tv = d.findViewById(android.R.id.message);
        return tv == null ? null : tv.getText().toString();
    }

    /** The fragment now shown in the dashboard's container. */
    static Fragment shown(android.support.v4.app.FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frag_container);
    }

    /** The dashboard, opened after the launcher (which fills the network table). */
    static DashBoard dashboard() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        return Robolectric.buildActivity(DashBoard.class).setup().get();
    }

    /** Taps a dashboard tab; returns the view of the screen it shows. */
    static View tab(DashBoard d, int id) {
        d.findViewById(id).performClick();
        idle();
        return shown(d).getView();
    }

    /** Registers an account on the server and stores it as the logged-in user, as a login does. */
    static String signIn(String email, String name, String token, String gender, String interest) {
        String id = server.addUser(email, "secret", name, token, gender, interest);
        AppManager m = prefs();
        m.saveAppPrfeb(AppManager.Cons_User_Id, id);
        m.saveAppPrfeb(AppManager.Cons_User, name);
        m.saveAppPrfeb(AppManager.Cons_Email, email);
        m.saveAppPrfeb(AppManager.Cons_Token, token);
        m.saveAppPrfeb(AppManager.Cons_Gender, gender);
        m.saveAppPrfeb(AppManager.Cons_Intrest, interest);
        m.saveAppPrfeb(AppManager.LOGIN_STATUS, AppManager.LOGIN);
        m.saveAppPrfeb(AppManager.IS_FIRST_LOGIN, "done");
        return id;
    }

    /** The first view under root showing exactly this text. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        return null;
    }

    static void click(Activity a, String text) {
        withText(a.getWindow().getDecorView(), text).performClick();
    }

    /** Posts a call (keys and values in turn) to the server stand-in as the app does; returns its answer. */
    static JSONObject call(String path, Object... kv) throws Exception {
        JSONObject body = new JSONObject();
        for (int i = 0; i < kv.length; i += 2)
            body.put((String) kv[i], kv[i + 1]);
        HttpURLConnection c = (HttpURLConnection) new URL(AppManager.BASE_URL + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        return new JSONObject(in.next());
    }

    /** A chat request from one user to another, as CreateChat sends it; returns the chat id. */
    static String createChat(String from, String to) throws Exception {
        return call("chat_create", "user_id", from, "friend_id", to).getJSONArray("response").getJSONObject(0).getString("chat_id");
    }

    /** A chat request that the other user accepted; returns the chat id. */
    static String openChat(String from, String to) throws Exception {
        String id = createChat(from, to);
        call("chat_accept", "chat_id", id);
        return id;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
