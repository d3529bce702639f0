/*
 * Exercises the dashboard's chat screens against the local test server: the chat list, starting a
 * chat from followed users, accepting and declining requests, the chat thread, and push messages
 * delivered through PushNotificationService. Server state is set up directly with call() through
 * the user, createChat, openChat and say helpers. The UI is then driven and rows are found in
 * RecyclerViews by their text, with waitForRow polling the main looper until a row appears.
 * Message text travels as Base64 of UTF-8 bytes. Time-driven refreshes are reached by advancing
 * the main looper clock past the 30 s loop.
 */
package com.ralderio.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.gcm.PushNotificationService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat list, new chat, pending requests, chat thread and push messages against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends AppTestBase {

    @Test
    public void chatTabListsCachedChatsNewestFirstAndOpensThread() throws Exception {
        String me = signIn("me@x.com", "Me", "tme", "1", "2");
        String ann = user("Ann"), bea = user("Bea");
        // Ann and Bea get accepted chats, while Cat only sends a request. That leaves one pending
        // request, counted on the button below.
        String annChat = openChat(ann, me);
        openChat(bea, me);
        String catChat = createChat(user("Cat"), me);
        DashBoard a = chatTab();
        RecyclerView list = a.findViewById(R.id.chat_rlist);
        waitForRow(list, R.id.row_user_name, "Ann");
        // Bea's chat was opened after Ann's, so it is expected first: the list runs newest first.
        assertEquals("Bea", name(list.getChildAt(0), R.id.row_user_name));
        assertEquals("Ann", name(list.getChildAt(1), R.id.row_user_name));
        assertEquals("Chat requests (1)", text(a, R.id.chat_pendingBtn));
        // the 30 s loop refreshes the shown tab
        call("chat_accept", "chat_id", catChat);
        // Advancing the looper clock 35 s lets at least one 30 s loop tick run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        waitForRow(list, R.id.row_user_name, "Cat");
        // Accepting Cat's request made it the newest chat, and left no request pending.
        assertEquals("Cat", name(list.getChildAt(0), R.id.row_user_name));
        assertEquals(View.GONE, a.findViewById(R.id.chat_pendingBtn).getVisibility());
        // the tab shows the stored list while the server knows none of it
        server.reset();
        // Switching tabs away and back rebuilds the chat tab, which must now draw its rows from
        // the stored list.
        tab(a, R.id.tab_search_btn);
        tab(a, R.id.tab_chat_btn);
        list = a.findViewById(R.id.chat_rlist);
        row(list, R.id.row_user_name, "Ann").performClick();
        idle();
        assertTrue(shown(a) instanceof ChatPage);
        // The thread is opened with the chat id taken from the tapped row.
        assertEquals(annChat, shown(a).getArguments().getString(AppManager.Cons_Chat_Id));
    }

    @Test
    public void createChatListsFavouritesAndSendsRequest() throws Exception {
        String me = signIn("me@x.com", "Me", "tme", "1", "2");
        String ann = user("Ann"), bob = user("Bob");
        // Ann follows the user and the user follows Bob, so each list has one account to show.
        call("update_follow", "user_id", ann, "friend_id", me);
        call("update_follow", "user_id", me, "friend_id", bob);
        DashBoard a = chatTab();
        a.findViewById(R.id.chat_createBtn).performClick();
        idle();
        RecyclerView list = a.findViewById(R.id.cc_fav_user_list);
        waitForRow(list, R.id.row_user_name, "Ann");
        a.findViewById(R.id.cc_header_followingBtn).performClick();
        idle();
        // The following list shows Bob, not Ann, who only follows the user.
        assertNull(row(list, R.id.row_user_name, "Ann"));
        EditText box = a.findViewById(R.id.cc_search_name_text);
        box.setText("x");
        idle();
        // The name filter runs as the text changes. "x" matches neither name, so no rows are
        // shown.
        assertEquals(0, list.getChildCount());
        box.setText("bo");
        idle();
        // Lowercase "bo" is expected to match "Bob".
        row(list, R.id.row_user_name, "Bob").performClick();
        // Tapping a user sends the request, shows the wait alert, then returns to the chat tab.
        waitForAlert(a.getString(R.string.create_chat_wait_for_response_msg));
        idle();
        assertTrue(shown(a) instanceof Tab_Chat);
        // The server now lists one request pending for Bob, sent by the user.
        JSONArray pending = chats(bob).getJSONArray("pending");
        assertEquals(1, pending.length());
        assertEquals(me, pending.getJSONObject(0).getString("user_id"));
    }

    @Test
    public void acceptedRequestBecomesChatForBoth() throws Exception {
        String me = signIn("me@x.com", "Me", "tme", "1", "2");
        String ann = user("Ann");
        createChat(ann, me);
        DashBoard a = chatTab();
        RecyclerView list = pendingList(a);
        View row = waitForRow(list, R.id.row_chatlist_name, "Ann");
        row.findViewById(R.id.acceptBtn).performClick();
        // The accepted row is removed once the server confirms.
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        // The new chat shows up in Ann's list as well, with the user as the other party.
        assertEquals(me, chats(ann).getJSONArray("chats").getJSONObject(0).getString("user_id"));
        a.findViewById(R.id.universal_back).performClick();
        idle();
        waitForRow((RecyclerView) a.findViewById(R.id.chat_rlist), R.id.row_user_name, "Ann");
        // With no requests left, the button is hidden again on return to the chat tab.
        assertEquals(View.GONE, a.findViewById(R.id.chat_pendingBtn).getVisibility());
    }

    @Test
    public void pendingRowGoesOnlyWhenServerAgrees() throws Exception {
        String me = signIn("me@x.com", "Me", "tme", "1", "2");
        String ann = user("Ann");
        createChat(ann, me);
        String beaChat = createChat(user("Bea"), me);
        DashBoard a = chatTab();
        RecyclerView list = pendingList(a);
        waitForRow(list, R.id.row_chatlist_name, "Ann");
        // Bea's request is declined on the server behind the screen's back, so accepting it later
        // must fail.
        call("chat_decline", "chat_id", beaChat);
        // declined: the row goes and the server keeps no chat
        row(list, R.id.row_chatlist_name, "Ann").findViewById(R.id.declineBtn).performClick();
        // Only Ann's row goes; Bea's stays.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(0, chats(ann).getJSONArray("chats").length());
        assertEquals(0, chats(me).getJSONArray("pending").length());
        // refused (withdrawn meanwhile): the row stays
        row(list, R.id.row_chatlist_name, "Bea").findViewById(R.id.acceptBtn).performClick();
        // The closed progress dialog shows the refused accept has been answered, since no row
        // disappears to wait for.
        waitFor(() -> !((ChatPendingList) shown(a)).mProgress.isShowing());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(0, chats(me).getJSONArray("chats").length());
    }

    @Test
    public void chatPageLoadsSendsAndRefreshesOnLoop() throws Exception {
        String me = signIn("me@x.com", "Me", "tme", "1", "2");
        String ann = user("Ann");
        String chat = openChat(ann, me);
        // The accented letter checks that non-ASCII text survives the Base64 and UTF-8 round trip.
        say(chat, ann, "Hé, a drink?");
        DashBoard a = chatTab();
        waitForRow((RecyclerView) a.findViewById(R.id.chat_rlist), R.id.row_user_name, "Ann").performClick();
        idle();
        RecyclerView msgs = a.findViewById(R.id.msgList);
        waitForRow(msgs, R.id.row_chat_msg, "Hé, a drink?");
        EditText box = a.findViewById(R.id.chat_sendmsg_text);
        box.setText("Yes, at eight");
        a.findViewById(R.id.sendBtn).performClick();
        idle();
        assertNotNull(row(msgs, R.id.row_chat_msg, "Yes, at eight"));
        // The sent line shows at once and the box is cleared, before the server has stored it.
        assertEquals("", box.getText().toString());
        waitFor(() -> messages(chat, ann).length() == 2);
        JSONObject sent = messages(chat, ann).getJSONObject(1);
        assertEquals(me, sent.getString("user_id"));
        // The MIME decoder reads the stored message, so Base64 with line breaks would still
        // decode.
        assertEquals("Yes, at eight", new String(Base64.getMimeDecoder().decode(sent.getString("message")), StandardCharsets.UTF_8));
        say(chat, ann, "See you");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        waitForRow(msgs, R.id.row_chat_msg, "See you");
        // left with the system back button, the thread no longer takes pushes or loop ticks
        a.onBackPressed();
        assertNull(AppManager.messageListner);
        assertNull(AppManager.cp);
    }

    /**
     * Starts on the dashboard's default tab, so chat pushes raise the unread counter instead of
     * being shown.
     */
    @Test
    public void pushRaisesCountersAndRefetchesOpenThread() throws Exception {
        String me = signIn("me@x.com", "Me", "tme", "1", "2");
        String ann = user("Ann");
        String chat = openChat(ann, me);
        say(chat, ann, "Hello");
        DashBoard a = dashboard();
        idle();
        // A plain "name: text" push counts as a chat message.
        push("Ann: hello");
        assertEquals(View.VISIBLE, a.findViewById(R.id.unread_counttext).getVisibility());
        assertEquals("1", text(a, R.id.unread_counttext));
        // A JSON push of type "3" counts as a notification and leaves the chat counter at 1.
        push("{\"type\":\"3\",\"name\":\"Ann\"}");
        assertEquals("1", text(a, R.id.unread_countNotiTab));
        assertEquals(View.VISIBLE, a.findViewById(R.id.unread_countNotiTab).getVisibility());
        assertEquals("1", text(a, R.id.unread_counttext));
        tab(a, R.id.tab_chat_btn);
        waitForRow((RecyclerView) a.findViewById(R.id.chat_rlist), R.id.row_user_name, "Ann").performClick();
        idle();
        RecyclerView msgs = a.findViewById(R.id.msgList);
        waitForRow(msgs, R.id.row_chat_msg, "Hello");
        say(chat, ann, "Pushed");
        // With the thread open, the push makes it fetch again, so the new line appears without a
        // loop tick.
        push("Ann: Pushed");
        waitForRow(msgs, R.id.row_chat_msg, "Pushed");
    }

    @Test
    public void pushCountsOnlyOffTheirTabsAndRefreshesChatTab() throws Exception {
        String me = signIn("me@x.com", "Me", "tme", "1", "2");
        String ann = user("Ann");
        createChat(user("Bea"), me);
        DashBoard a = dashboard();
        idle();
        push("Ann: hi");
        push("Ann: hi");
        // Each chat push raises the counter by one.
        assertEquals("2", text(a, R.id.unread_counttext));
        // on the favourites tab a notification push is counted but not shown
        tab(a, R.id.tab_fav_btn);
        push("{\"type\":\"1\"}");
        // A type "1" push raises drinkCount.
        assertEquals(1, AppManager.drinkCount);
        assertEquals(View.GONE, a.findViewById(R.id.unread_countNotiTab).getVisibility());
        // on the chat tab the counter is cleared and a chat push reloads the list instead
        tab(a, R.id.tab_chat_btn);
        assertEquals(View.GONE, a.findViewById(R.id.unread_counttext).getVisibility());
        // The request from Bea shows the pending button once the chat list has loaded.
        waitFor(() -> a.findViewById(R.id.chat_pendingBtn).getVisibility() == View.VISIBLE);
        openChat(ann, me);
        push("Ann: hi");
        // On the chat tab the push reloads the list, which now includes the chat just opened with
        // Ann.
        waitForRow((RecyclerView) a.findViewById(R.id.chat_rlist), R.id.row_user_name, "Ann");
        assertEquals(View.GONE, a.findViewById(R.id.unread_counttext).getVisibility());
        // counting starts again from zero
        tab(a, R.id.tab_search_btn);
        push("Ann: hi");
        // The counter was cleared on the chat tab, so it restarts at 1.
        assertEquals("1", text(a, R.id.unread_counttext));
    }

    @Test
    public void pushAfterLeavingChatOpenedElsewhereIsHarmless() throws Exception {
        String me = signIn("me@x.com", "Me", "tme", "1", "2");
        String ann = user("Ann");
        DashBoard a = dashboard();
        idle();
        // as the user card opens an existing chat from the search tab
        ChatPage page = new ChatPage();
        Bundle b = new Bundle();
        b.putString(AppManager.Cons_Chat_Id, openChat(ann, me));
        b.putString(AppManager.Cons_User_Id, ann);
        page.setArguments(b);
        a.loadNextFragment(page);
        idle();
        a.findViewById(R.id.universal_back).performClick();
        idle();
        // After the page is gone, the push is expected to raise no unread badge and throw nothing.
        push("Ann: hi");
        assertEquals(View.GONE, a.findViewById(R.id.unread_counttext).getVisibility());
    }

    // ------------------------------------------------------------ helpers

    private static DashBoard chatTab() {
        DashBoard a = dashboard();
        idle();
        tab(a, R.id.tab_chat_btn);
        return a;
    }

    private static RecyclerView pendingList(DashBoard a) throws Exception {
        // The button only becomes visible once the loaded chat list holds requests, so this waits
        // for the load too.
        waitFor(() -> a.findViewById(R.id.chat_pendingBtn).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.chat_pendingBtn).performClick();
        idle();
        assertTrue(shown(a) instanceof ChatPendingList);
        return a.findViewById(R.id.pr_pendingListView);
    }

    /** Delivers a push as the push service would. */
    private static void push(String message) {
        Intent i = new Intent(context(), PushNotificationService.class).putExtra("message", message).putExtra("from", "sender");
        // Creates the service and delivers the intent with flags 0 and start id 1. The idle then
        // runs whatever the service posted to the main thread.
        Robolectric.buildService(PushNotificationService.class, i).create().startCommand(0, 1);
        idle();
    }

    private static String name(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The shown row whose text view id reads name, or null. */
    private static View row(RecyclerView list, int id, String name) {
        // Only views laid out as children are searched, so rows scrolled out of view are not
        // found.
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(name(list.getChildAt(i), id)))
                return list.getChildAt(i);
        return null;
    }

    private static View waitForRow(RecyclerView list, int id, String name) throws Exception {
        waitFor(() -> row(list, id, name) != null);
        // The row is looked up again after the wait, since the poll does not return the view.
        return row(list, id, name);
    }

    private static String user(String name) {
        return server.addUser(name.toLowerCase() + "@x.com", "pw", name, "t" + name, "2", "1");
    }

    private static void say(String chat, String from, String text) throws Exception {
        // Messages are sent the way the app stores them: UTF-8 bytes in Base64.
        call("chat_send", "chat_id", chat, "user_id", from, "message",
                Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject chats(String user) throws Exception {
        // The first response object holds the "chats" and "pending" arrays.
        return call("chat_list", "user_id", user).getJSONArray("response").getJSONObject(0);
    }

    private static JSONArray messages(String chat, String user) throws Exception {
        // Each element is one message of the chat, in the order the server returns them.
        return call("chat_messages", "chat_id", chat, "user_id", user).getJSONArray("response");
    }
}
