/*
 * Tests location upload, the radar with its rows, dots and distance bar, the card stack opened
 * from a radar row, and the search tab. Every user sits on one meridian a set number of kilometres
 * north of LAT, so the server's distances are plain offsets: fix delivers GPS fixes through the
 * shadow LocationManager, and km reads the resulting distance back from search_user. Advancing the
 * main looper by AppManager.timeBetweenTwoLocationFetch drives the app's timer for posting fixes.
 * names and row read RecyclerView rows, while radarNames and notifications query the server
 * directly.
 */
package com.ralderio.android;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralderio.android.amartools.AppManager;
import com.wenchao.cardstack.CardStack;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadarAndSearchTest extends AppTestBase {

    /** Everyone sits on one meridian; KM degrees of latitude are one kilometre. */
    static final double LAT = 10.0, LOG = 20.0, KM = 1 / 111.195;

    @Before
    public void grantLocation() {
        // Both location permissions are granted before each test, ahead of any fix.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void locationFixesReachTheServerOnTheTimer() throws Exception {
        signIn("ann@x.org", "Ann", "tann", "1", "2");
        // Bea, at LAT, is the viewer whose distance to Ann is read; the first fix reaches the
        // server without any timer tick.
        String bea = user("Bea", "2", 0);
        dashboard();
        fix(1);
        waitFor(() -> Math.abs(km(bea, "Ann") - 1) < 0.01);
        // One tick is the app's own interval between location fetches.
        Duration tick = Duration.ofMillis(AppManager.timeBetweenTwoLocationFetch);
        shadowOf(Looper.getMainLooper()).idleFor(tick);
        fix(2);
        // Only the timer posts later fixes; ticking on until it lands rules out the earlier post overtaking it.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(tick);
            return Math.abs(km(bea, "Ann") - 2) < 0.01;
        });
        // A logout stops the timer at its next tick; the first fix after the next login starts it again.
        prefs().saveAppPrfeb(AppManager.LOGIN_STATUS, AppManager.LOGOUT);
        shadowOf(Looper.getMainLooper()).idleFor(tick);
        prefs().saveAppPrfeb(AppManager.LOGIN_STATUS, AppManager.LOGIN);
        fix(3);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(tick);
            return Math.abs(km(bea, "Ann") - 3) < 0.01;
        });
    }

    @Test
    public void radarShowsMatchingUsersNearestFirstAsDotsAndRows() throws Exception {
        signIn("ann@x.org", "Ann", "tann", "1", "2");
        // Cleo, at 3 km, is added before Bea, at 1 km, yet Bea has to come first: the rows are
        // ordered nearest first, and there is one dot per user.
        String cleo = user("Cleo", "2", 3);
        user("Bea", "2", 1);
        // The radar opens only once Cleo's view of Ann has a distance, that is once Ann's fix is
        // on the server.
        DashBoard a = radar(cleo);
        waitFor(() -> names(a, R.id.radarUserRListView).equals(List.of("Bea", "Cleo")));
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.pointRoot)).getChildCount());
    }

    @Test
    public void radarKeepsToRangeInterestAndLeavesOutBlockedAndDisliked() throws Exception {
        String ann = signIn("ann@x.org", "Ann", "tann", "1", "2");
        String bea = user("Bea", "2", 1);
        // Dora, at 8 km, is out of range at first, Ed's gender "1" does not match interest "2",
        // Fay has blocked Ann and Ann has disliked Gia, so only Bea shows.
        user("Dora", "2", 8);
        user("Ed", "1", 1);
        call("block_user", "user_id", user("Fay", "2", 2), "block_user_id", ann);
        call("dislike", "user_id", ann, "friend_id", user("Gia", "2", 2.5));
        DashBoard a = radar(bea);
        waitFor(() -> names(a, R.id.radarUserRListView).equals(List.of("Bea")));
        SeekBar bar = a.findViewById(R.id.distanceSeekBar);
        // The list is fetched again only on onStopTrackingTouch; a range of 10 reaches Dora at 8
        // km, while Fay and Gia stay out.
        bar.setProgress(10);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitFor(() -> names(a, R.id.radarUserRListView).equals(List.of("Bea", "Dora")));
        // The interest is read from prefs at the next fetch, and with "1" only Ed, whose gender is
        // "1", is left.
        prefs().saveAppPrfeb(AppManager.Cons_Intrest, "1");
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitFor(() -> names(a, R.id.radarUserRListView).equals(List.of("Ed")));
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.pointRoot)).getChildCount());
        // nobody within 0 km: the rows and the count empty out
        bar.setProgress(0);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitFor(() -> text(a, R.id.personCounts).equals("No " + a.getString(R.string.person_found)));
        assertEquals(List.of(), names(a, R.id.radarUserRListView));
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.pointRoot)).getChildCount());
    }

    @Test
    public void radarAsksForGpsWithoutFixAndForInterestWithoutOne() throws Exception {
        // The interest argument is empty, so the radar first asks for GPS (no fix yet) and, once a
        // fix exists, asks for an interest.
        signIn("ann@x.org", "Ann", "tann", "1", "");
        DashBoard a = dashboard();
        tab(a, R.id.tab_logo_btn);
        assertEquals(a.getString(R.string.gps_alert), latestAlertMessage());
        fix(0);
        // Leaving and reopening the radar tab makes it check again after the fix.
        tab(a, R.id.tab_search_btn);
        tab(a, R.id.tab_logo_btn);
        assertEquals(a.getString(R.string.intrest_set_alert), latestAlertMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shown(a) instanceof Setting_EditProfile);
    }

    @Test
    public void cardStackOffersDislikesAndOpensTheTopCardsProfile() throws Exception {
        String ann = signIn("ann@x.org", "Ann", "tann", "1", "2");
        String bea = user("Bea", "2", 1), cleo = user("Cleo", "2", 2);
        user("Dora", "2", 3);
        DashBoard a = radar(bea);
        waitFor(() -> names(a, R.id.radarUserRListView).size() == 3);
        // A tap on a radar row opens the card stack.
        row(a, R.id.radarUserRListView, "Cleo").performClick();
        idle();
        assertTrue(shown(a) instanceof RadarUserStack);
        // The drink offer reaches Cleo as an invite notification carrying Ann's name.
        a.findViewById(R.id.stackdrinkOfferBtn).performClick();
        waitForAlert(a.getString(R.string.drink_request_sent));
        assertEquals("Ann", notifications(cleo).getJSONArray("invite_drink_notification").getJSONObject(0).getString("name"));
        a.findViewById(R.id.stackdrinkDenieBtn).performClick();
        // After the dislike, the server's radar for Ann lists only Cleo and Dora, so the dislike
        // went to Bea.
        waitFor(() -> radarNames(ann).equals(List.of("Cleo", "Dora")));
        // This button opens another user's profile, here Dora's, and sets the static
        // AppManager.PROFILE_MODE to PROFILE_OTHER.
        a.findViewById(R.id.stackdrinkResetBtn).performClick();
        waitFor(() -> shown(a) instanceof Tab_Profile);
        assertEquals(AppManager.PROFILE_OTHER, AppManager.PROFILE_MODE);
        assertNotNull(withText(shown(a).getView(), "Dora"));
        a.getSupportFragmentManager().popBackStack();
        idle();
        ((CardStack) a.findViewById(R.id.container)).performClick();
        waitFor(() -> shown(a) instanceof Tab_Profile && withText(shown(a).getView(), "Cleo") != null);
        a.getSupportFragmentManager().popBackStack();
        idle();
        // a profile the server no longer knows: the error shows and the HUD goes
        server.reset();
        a.findViewById(R.id.stackdrinkResetBtn).performClick();
        waitForAlert(a.getString(R.string.Error_occured));
        // The progress HUD must close after the failed profile fetch.
        assertFalse(((RadarUserStack) shown(a)).mProgess.isShowing());
        // the buttons take the three cards, and the last one closes the stack
        for (int i = 0; i < 3; i++)
            a.findViewById(R.id.stackdrinkDenieBtn).performClick();
        idle();
        // After the last card the stack closes back to Tab_SearchFriendOnMap.
        assertTrue(shown(a) instanceof Tab_SearchFriendOnMap);
    }

    @Test
    public void searchListsUsersAndTheirCardOffersDislikesAndOpensTheirProfile() throws Exception {
        signIn("ann@x.org", "Ann", "tann", "1", "2");
        String bea = user("Bea", "2", 1);
        user("Beatrix", "2", 2);
        user("Cleo", "2", 3);
        DashBoard a = dashboard();
        tab(a, R.id.tab_profile_btn);
        tab(a, R.id.tab_search_btn);
        // The lower-case key "bea" matches Bea and Beatrix but not Cleo.
        search(a, "bea");
        waitFor(() -> names(a, R.id.search_user_list).equals(List.of("Bea", "Beatrix")));
        row(a, R.id.search_user_list, "Bea").performClick();
        idle();
        assertTrue(shown(a) instanceof NearByContactFound);
        a.findViewById(R.id.drinkOfferBtn).performClick();
        waitForAlert("Drink request sent.");
        assertEquals("Ann", notifications(bea).getJSONArray("invite_drink_notification").getJSONObject(0).getString("name"));
        a.findViewById(R.id.drinkDenieBtn).performClick();
        waitForAlert("Dislike request sent.");
        // drinkProfileBtn opens Bea's profile in other-user mode.
        a.findViewById(R.id.drinkProfileBtn).performClick();
        waitFor(() -> shown(a) instanceof Tab_Profile);
        assertEquals(AppManager.PROFILE_OTHER, AppManager.PROFILE_MODE);
        assertNotNull(withText(shown(a).getView(), "Bea"));
    }

    @Test
    public void drinkOrDislikeWithAnOpenChatOpensTheChat() throws Exception {
        String ann = signIn("ann@x.org", "Ann", "tann", "1", "2");
        String bea = user("Bea", "2", 1);
        user("Cleo", "2", 2);
        // Ann and Bea already have a chat before the radar opens.
        String chat = openChat(ann, bea);
        DashBoard a = radar(bea);
        waitFor(() -> names(a, R.id.radarUserRListView).size() == 2);
        row(a, R.id.radarUserRListView, "Bea").performClick();
        idle();
        // With a chat open, a dislike leads to ChatPage instead of a dislike.
        a.findViewById(R.id.stackdrinkDenieBtn).performClick();
        // the next card is dragged before the reply comes: the chat is still Bea's
        drag(a.findViewById(R.id.container));
        waitFor(() -> shown(a) instanceof ChatPage);
        // The chat page gets the existing chat id and Bea's id in its arguments.
        assertEquals(chat, shown(a).getArguments().getString(AppManager.Cons_Chat_Id));
        assertEquals(bea, shown(a).getArguments().getString(AppManager.Cons_User_Id));
        tab(a, R.id.tab_search_btn);
        search(a, "Bea");
        waitFor(() -> names(a, R.id.search_user_list).size() == 1);
        row(a, R.id.search_user_list, "Bea").performClick();
        idle();
        // A drink offer from the search card also opens the existing chat.
        a.findViewById(R.id.drinkOfferBtn).performClick();
        waitFor(() -> shown(a) instanceof ChatPage);
        assertEquals(chat, shown(a).getArguments().getString(AppManager.Cons_Chat_Id));
        assertEquals(bea, shown(a).getArguments().getString(AppManager.Cons_User_Id));
    }

    // ------------------------------------------------------------------ helpers

    /** The dashboard at LAT, its fix on the server (seen from other), then the radar tab. */
    private static DashBoard radar(String other) throws Exception {
        // fix(0) puts Ann at LAT, and km(other, ...) >= 0 waits until the server has her location
        // before the radar tab opens.
        DashBoard a = dashboard();
        fix(0);
        waitFor(() -> km(other, "Ann") >= 0);
        tab(a, R.id.tab_logo_btn);
        return a;
    }

    /** A GPS fix km kilometres north of LAT. */
    private static void fix(double km) {
        // The fix is stamped with the current wall-clock and elapsed times, and idle then runs the
        // callbacks it posts.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT + km * KM);
        l.setLongitude(LOG);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    /** Drags the top card to the right, as a finger does, without letting go. */
    private static void drag(View stack) {
        // Every event shares downTime and eventTime t; the moves go to x = 120, 160 and 200, 100
        // px right of the down point, and there is no ACTION_UP.
        long t = SystemClock.uptimeMillis();
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int x = 120; x <= 200; x += 40)
            stack.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 100, 0));
    }

    private static void search(DashBoard a, String key) {
        EditText box = a.findViewById(R.id.search_name_text);
        // The search runs from the keyboard action, not from a button.
        box.setText(key);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** A user of that gender km kilometres north of LAT, interested in men. */
    private static String user(String name, String gender, double km) throws Exception {
        String id = server.addUser(name + "@x.org", "pw", name, "t" + name, gender, "1");
        call("update_location", "user_id", id, "lat", LAT + km * KM, "log", LOG);
        return id;
    }

    /** The names shown in a list's rows, top to bottom. */
    private static List<String> names(DashBoard a, int listId) {
        // Search rows hold their name in row_user_name and radar rows in row_radar_username;
        // unlike the names helper in NotificationJobsTest, nothing here checks visibility.
        RecyclerView rv = a.findViewById(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            View name = row.findViewById(listId == R.id.search_user_list ? R.id.row_user_name : R.id.row_radar_username);
            out.add(((TextView) name).getText().toString());
        }
        return out;
    }

    /**
     * Returns the first row that contains the text and fails the test, naming the row, when none
     * does.
     */
    private static View row(DashBoard a, int listId, String name) {
        RecyclerView rv = a.findViewById(listId);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (withText(rv.getChildAt(i), name) != null)
                return rv.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    /** The distance the server gives viewer to the user of that name, -1 while unknown. */
    private static double km(String viewer, String name) throws Exception {
        // Reads the distance of the first search_user hit for that name; an empty string becomes
        // -1, which is what radar() waits past.
        String d = call("search_user", "user_id", viewer, "key", name).getJSONArray("response").getJSONObject(0).getString("distance");
        return d.isEmpty() ? -1 : Double.parseDouble(d);
    }

    private static List<String> radarNames(String id) throws Exception {
        // Uses a fixed range of 5 and interest "2", independent of the seek bar on screen.
        JSONArray r = call("radar", "user_id", id, "distance", 5, "interest", "2").getJSONArray("response");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < r.length(); i++)
            out.add(r.getJSONObject(i).getString("name"));
        return out;
    }

    private static JSONObject notifications(String id) throws Exception {
        // Returns the response object, which holds invite_drink_notification and the other
        // notification arrays.
        return call("notifications", "user_id", id).getJSONObject("response");
    }
}
