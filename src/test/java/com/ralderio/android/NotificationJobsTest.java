/*
 * Drives the favourites, notification and block-list screens of DashBoard against the test server.
 * Each test seeds follows, drink invites, networks or blocks with call, opens the dashboard, and
 * reads row texts from the RecyclerViews with names. Taps are followed by idle or waitFor so that
 * server replies are applied before anything is asserted. Several tests also query the server
 * afterwards, so a change on screen only passes if it reached the server too. The helpers back,
 * following and tapRow come from ProfileJobsTest.
 */
package com.ralderio.android;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralderio.android.amartools.AppManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.ralderio.android.ProfileJobsTest.back;
import static com.ralderio.android.ProfileJobsTest.following;
import static com.ralderio.android.ProfileJobsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest extends AppTestBase {

    /**
     * Filled by users() before each test, and again after server.reset() in
     * notificationRefreshReplacesTheStoredRows so the ids match the emptied server.
     */
    String me, ann, bob, cid;

    /**
     * me is the signed-in user, while ann, bob and cid exist only on the server; the tests pass
     * their ids to call.
     */
    @Before
    public void users() {
        me = signIn("me@x.org", "Me", "MYTOKEN", "1", "2");
        ann = server.addUser("ann@x.org", "pw", "Ann", "ANN", "2", "1");
        bob = server.addUser("bob@x.org", "pw", "Bob", "BOB", "2", "1");
        cid = server.addUser("cid@x.org", "pw", "Cid", "CID", "2", "1");
    }

    @Test
    public void favouritesListFollowersAndFollowingFilterUnfollowAndOpenProfilesAndNotifications() throws Exception {
        call("update_follow", "user_id", ann, "friend_id", me);
        call("update_follow", "user_id", bob, "friend_id", me);
        call("update_follow", "user_id", me, "friend_id", cid);
        DashBoard d = dashboard();
        tab(d, R.id.tab_fav_btn);
        RecyclerView list = d.findViewById(R.id.fav_user_list);
        waitFor(() -> names(list, R.id.row_user_name).equals(Arrays.asList("Ann", "Bob")));
        ((EditText) d.findViewById(R.id.search_name_text)).setText("b");
        idle();
        assertEquals(Arrays.asList("Bob"), names(list, R.id.row_user_name));
        // Cid has no "b", so the search is cleared before switching lists, or it could filter the
        // following list as well.
        d.findViewById(R.id.clearTextBtn).performClick();
        d.findViewById(R.id.fav_header_followingBtn).performClick();
        idle();
        assertEquals(Arrays.asList("Cid"), names(list, R.id.row_user_name));
        // Edit mode gives each row a delete button; deleting Cid has to reach the server, where
        // following turns false, and also empty the list.
        d.findViewById(R.id.fav_edit).performClick();
        idle();
        list.getChildAt(0).findViewById(R.id.delBtn).performClick();
        waitFor(() -> !following(me, cid));
        waitFor(() -> names(list, R.id.row_user_name).isEmpty());
        // Back on the followers list, tapping Ann opens her profile; after returning, the heart
        // opens the notification page.
        d.findViewById(R.id.fav_header_followBtn).performClick();
        tapRow(d, "Ann");
        assertEquals("Ann", text(d, R.id.profile_userName));
        back(d, R.id.pro_universal_back);
        d.findViewById(R.id.fav_heart).performClick();
        idle();
        assertTrue(shown(d) instanceof NotificationPage);
    }

    @Test
    public void notificationsShowEachKindAcceptOpensTheChatDeclineRemovesAndRowsOpenProfiles() throws Exception {
        // Dan is created only here, so users() does not add him.
        String dan = server.addUser("dan@x.org", "pw", "Dan", "DAN", "2", "1");
        call("update_follow", "user_id", ann, "friend_id", me);
        call("update_follow", "user_id", me, "friend_id", ann);
        call("add_network", "user_id", ann, "network_name", "Twitter", "network_username1", "anntw", "status", "1");
        // Cid accepting my drink gives me an accepted-drink notification, while Bob and Dan each
        // send me an invite; Dan's, sent after Bob's, is expected above it.
        String toCid = drink(me, cid);
        call("accept_drink", "user_id", cid, "friend_id", me, "chat_id", toCid);
        String fromBob = drink(bob, me);
        drink(dan, me);
        DashBoard d = dashboard();
        tab(d, R.id.tab_fav_btn);
        back(d, R.id.fav_heart);
        RecyclerView list = d.findViewById(R.id.notification_rlist);
        waitFor(() -> names(list, R.id.row_drink_name).equals(Arrays.asList("Dan", "Bob")));
        // Declining the top row (Dan) has to remove it on screen; the server check below shows
        // that one invite is left.
        list.getChildAt(0).findViewById(R.id.declineBtn).performClick();
        waitFor(() -> names(list, R.id.row_drink_name).equals(Arrays.asList("Bob")));
        // Follow, network and accepted-drink notifications appear in row_noti_text as sentences,
        // separate from the invite rows.
        assertTrue(names(list, R.id.row_noti_text).containsAll(Arrays.asList("Ann has begun to follow you",
                "Ann has configured Twitter", "Cid has accepted your drink request")));
        assertEquals(1, call("notifications", "user_id", me).getJSONObject("response")
                .getJSONArray("invite_drink_notification").length());
        // Accepting Bob starts an activity; its intent is taken from the shadow queue and then
        // used to build both match screens.
        list.getChildAt(0).findViewById(R.id.acceptBtn).performClick();
        Intent match = shadowOf(d).getNextStartedActivity();
        waitFor(() -> names(list, R.id.row_drink_name).isEmpty());
        Main2Activity m = Robolectric.buildActivity(Main2Activity.class, match).setup().get();
        assertEquals("Bob", text(m, R.id.user2_name));
        // MatchFound, the older name of this screen, still opens for the same match.
        assertEquals(prefs().getAppPrefeb(AppManager.Cons_User),
                text(Robolectric.buildActivity(MatchFound.class, match).setup().get(), R.id.user1_name));
        // button2 on the match screen opens the chat whose chat id is Bob's drink id, and the
        // server's chat list begins with that same id.
        m.findViewById(R.id.button2).performClick();
        idle();
        assertEquals(fromBob, shown(d).getArguments().getString(AppManager.Cons_Chat_Id));
        JSONArray chats = call("chat_list", "user_id", me).getJSONArray("response").getJSONObject(0).getJSONArray("chats");
        assertEquals(fromBob, chats.getJSONObject(0).getString("chat_id"));
        back(d, R.id.universal_back);
        tapRow(d, "Cid has accepted your drink request");
        assertEquals(cid, shown(d).getArguments().getString(AppManager.Cons_User_Id));
        assertEquals("Cid", text(d, R.id.profile_userName));
        assertEquals(View.VISIBLE, d.findViewById(R.id.pro_follow_btn).getVisibility());
    }

    @Test
    public void blockListShowsBlockedUsersAndATapUnblocks() throws Exception {
        // Me blocks Ann and Bob, and the list should show both.
        call("block_user", "user_id", me, "block_user_id", ann);
        call("block_user", "user_id", me, "block_user_id", bob);
        DashBoard d = dashboard();
        tab(d, R.id.tab_profile_btn);
        back(d, R.id.settingBtn);
        back(d, R.id.setting_BlockList);
        RecyclerView list = d.findViewById(R.id.block_user_rlist);
        waitFor(() -> names(list, R.id.row_user_name).equals(Arrays.asList("Ann", "Bob")));
        // Tapping the first row (Ann) unblocks her; the alert, the list and the server's block
        // list all have to agree that only Bob is left.
        list.getChildAt(0).performClick();
        waitForAlert("User unblocked.");
        assertEquals(Arrays.asList("Bob"), names(list, R.id.row_user_name));
        JSONArray blocked = call("block_list", "user_id", me).getJSONArray("response");
        assertEquals(1, blocked.length());
        assertEquals(bob, blocked.getJSONObject(0).getString("user_id"));
        // Bob unblocked elsewhere: shown again, the stored rows give way to the server's empty list
        call("block_user", "user_id", me, "block_user_id", bob);
        // Leaving and reopening the block list makes the screen ask the server again.
        back(d, R.id.universal_back);
        back(d, R.id.setting_BlockList);
        RecyclerView again = d.findViewById(R.id.block_user_rlist);
        waitFor(() -> names(again, R.id.row_user_name).isEmpty());
    }

    @Test
    public void notificationRefreshReplacesTheStoredRows() throws Exception {
        call("update_follow", "user_id", ann, "friend_id", me);
        DashBoard d = dashboard();
        tab(d, R.id.tab_fav_btn);
        back(d, R.id.fav_heart);
        RecyclerView list = d.findViewById(R.id.notification_rlist);
        waitFor(() -> names(list, R.id.row_noti_text).equals(Arrays.asList("Ann has begun to follow you")));
        back(d, R.id.universal_back);
        // the server now has only a drink invite
        server.reset();
        // Re-adds me, ann, bob and cid to the emptied server and refreshes the ids, so drink(bob,
        // me) uses ids the server knows.
        users();
        drink(bob, me);
        back(d, R.id.fav_heart);
        RecyclerView again = d.findViewById(R.id.notification_rlist);
        waitFor(() -> names(again, R.id.row_drink_name).equals(Arrays.asList("Bob")));
        // No follow row may survive from the first visit: the rows stored earlier have to be
        // replaced, not merged.
        assertEquals(Arrays.asList(), names(again, R.id.row_noti_text));
    }

    /**
     * Sends add_drink from one user to another and returns the drink_id of the first response
     * entry; the notification test later expects that id as the chat id.
     */
    static String drink(String from, String to) throws Exception {
        return call("add_drink", "user_id", from, "friend_id", to).getJSONArray("response").getJSONObject(0).getString("drink_id");
    }

    /** The shown texts of this view in the list's rows, top to bottom (rows where it is visible). */
    static List<String> names(RecyclerView list, int id) {
        // isShown also requires every ancestor to be visible, so in the mixed notification list
        // names(list, R.id.row_drink_name) yields only the invite rows, and row_noti_text yields
        // only the others.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t.isShown())
                out.add(t.getText().toString());
        }
        return out;
    }
}
