/*
 * Lists the user's chats and the number of pending chat requests. onCreateView fills the list from
 * the local chat table through showLocalChats, shows the pending count, then calls requestMsgInfo
 * to ask the server. onRequestSuccess rewrites that table and the shared
 * AppManager.pendingListArray from the reply, then redraws both. chatList is the same object
 * UserRowAdapter reads, so it is refilled in place and followed by notifyDataSetChanged. Outside
 * code reaches the live instance through AppManager.tc, and onMinLoopCompleted polls again only
 * while AppManager.currentFrag is "chat".
 */
package com.ralderio.android;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.amartools.DBHelper;
import com.ralderio.android.amartools.JSONPostRequest;
import com.ralderio.android.lazyimagedownload.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat tab: the user's chats, first from the local Chat_List table and then from the server, and
 * the pending chat requests. SendLocation's loop and pushes refresh it while it is shown.
 */
public class Tab_Chat extends Fragment implements JSONPostRequest.JSONPostResponseListner, UserRowAdapter.RowListener, SendLocation.LoopCompleted {

    /**
     * Null until onCreateView runs, which is what requestMsgInfo tests before sending.
     */
    JSONPostRequest jpr;
    AppManager mgr;
    DBHelper dbHelper;
    ImageLoader imgLoader;
    /**
     * UserRowAdapter keeps this exact reference, so only its contents may change; assigning a new
     * list would leave the adapter drawing the old one.
     */
    ArrayList<HashMap> chatList;
    UserRowAdapter mAdapter;
    TextView pendingBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab__chat, container, false);
        // Overwritten on every view creation, so AppManager.tc always points at the newest
        // instance.
        AppManager.tc = this;
        jpr = new JSONPostRequest(this);
        mgr = new AppManager(getActivity());
        dbHelper = new DBHelper(getActivity());
        imgLoader = new ImageLoader(getActivity());
        chatList = new ArrayList<>();

        pendingBtn = (TextView) view.findViewById(R.id.chat_pendingBtn);
        pendingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNextFragment(new ChatPendingList());
            }
        });
        view.findViewById(R.id.chat_createBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNextFragment(new CreateChat());
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.chat_rlist);
        // Must exist before showLocalChats, which calls mAdapter.notifyDataSetChanged; calling
        // showLocalChats first would throw a NullPointerException.
        mAdapter = new UserRowAdapter(chatList, imgLoader, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
        recyclerView.setAdapter(mAdapter);

        // Cached rows come first so the list is filled at once. The count comes from the last
        // reply kept in AppManager. The server request follows, and its reply replaces both.
        showLocalChats();
        showPendingCount();
        requestMsgInfo();
        return view;
    }

    public void requestMsgInfo() {
        // DashBoard calls this on a chat push whenever currentFrag is "chat", which ChatPage's back
        // button sets wherever the chat was opened from, so the tab may never have been shown.
        if (jpr == null)
            return;
        // The body is {"user_id": stored id}; with no stored id, getAppPrefeb yields the text
        // "null" and that is sent.
        JSONObject jobj = new JSONObject();
        try {
            jobj.put(AppManager.Cons_User_Id, mgr.getAppPrefeb(AppManager.Cons_User_Id));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The "chat_list" tag comes back as the reply's "type", which onRequestSuccess checks
        // before using the data.
        jpr.sendPostRequest(AppManager.CHAT_LIST_URL, jobj.toString(), "chat_list");
    }

    @Override
    public void onMinLoopCompleted() {
        // Called after each SendLocation loop; it polls only when the chat tab is current, so
        // other screens cause no chat-list traffic.
        if (AppManager.currentFrag.equals("chat"))
            requestMsgInfo();
    }

    public void showLocalChats() {
        // Each call rebuilds from scratch; an empty cursor leaves an empty list and an empty
        // screen.
        chatList.clear();
        Cursor cur = dbHelper.getLocalChatList();
        if (cur.moveToFirst()) {
            do {
                HashMap<String, String> h = new HashMap<>();
                // Each row map holds the keys that UserRowAdapter draws and onRowClicked passes
                // on.
                h.put(AppManager.Cons_Chat_Id, cur.getString(cur.getColumnIndex(DBHelper.COL_CHAT_ID)));
                h.put(AppManager.Cons_User_Id, cur.getString(cur.getColumnIndex(DBHelper.COL_USER_ID)));
                h.put(AppManager.Cons_User, cur.getString(cur.getColumnIndex(DBHelper.COL_USER_NAME)));
                h.put(AppManager.Cons_Token, cur.getString(cur.getColumnIndex(DBHelper.COL_TOKEN)));
                chatList.add(h);
            } while (cur.moveToNext());
        }
        cur.close();
        mAdapter.notifyDataSetChanged();
    }

    public void showPendingCount() {
        // With 0 pending the button is hidden. With 3 it shows the request label followed by "
        // (3)". getString needs the fragment attached.
        int n = AppManager.pendingListArray.size();
        pendingBtn.setText(getString(R.string.chat_requests) + " (" + n + ")");
        pendingBtn.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestSuccess(String result) {
        try {
            JSONObject jResp = new JSONObject(result);
            // "result" holds a JSON string that is parsed a second time. The chat data sits in the
            // first element of its "response" array, under "chats" and "pending".
            JSONObject jResult = new JSONObject(jResp.getString("result"));
            if (jResult.getInt("status_code") == 200 && jResp.getString("type").equals("chat_list")) {
                JSONObject lists = jResult.getJSONArray("response").getJSONObject(0);
                JSONArray chats = lists.getJSONArray("chats");
                // The table is emptied and then refilled, so it mirrors the server's list and
                // chats missing from the reply disappear locally.
                dbHelper.delAllRecords(DBHelper.APP_TABLE_CHATLIST);
                for (int i = 0; i < chats.length(); i++) {
                    JSONObject c = chats.getJSONObject(i);
                    dbHelper.insertChatList(c.getString(AppManager.Cons_User_Id), c.getString(AppManager.Cons_Chat_Id),
                            c.getString(AppManager.Cons_User), c.getString(AppManager.Cons_Token), c.getString(AppManager.Cons_Chat_Time));
                }
                JSONArray pending = lists.getJSONArray("pending");
                // Cleared first, so repeated polls replace the pending requests instead of adding
                // duplicates.
                AppManager.pendingListArray.clear();
                for (int i = 0; i < pending.length(); i++) {
                    JSONObject p = pending.getJSONObject(i);
                    HashMap<String, String> h = new HashMap<>();
                    h.put(AppManager.Cons_Chat_Id, p.getString(AppManager.Cons_Chat_Id));
                    h.put(AppManager.Cons_User_Id, p.getString(AppManager.Cons_User_Id));
                    h.put(AppManager.Cons_User, p.getString(AppManager.Cons_User));
                    h.put(AppManager.Cons_Token, p.getString(AppManager.Cons_Token));
                    AppManager.pendingListArray.add(h);
                }
                // A reply can arrive after the fragment has left the screen. The table and the
                // shared pending list are still updated, but the views are redrawn only while
                // attached.
                if (isAdded()) {
                    showLocalChats();
                    showPendingCount();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(String type) {

    }

    public void loadNextFragment(Fragment frg) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Added to the back stack, so Back returns to this tab.
        fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.frag_container, frg).commit();
    }

    @Override
    public void onRowClicked(HashMap<String, String> h) {
        // ChatPage receives the chat id and the other user's id from the tapped row.
        Bundle bndl = new Bundle();
        bndl.putString(AppManager.Cons_Chat_Id, h.get(AppManager.Cons_Chat_Id));
        bndl.putString(AppManager.Cons_User_Id, h.get(AppManager.Cons_User_Id));
        ChatPage cp = new ChatPage();
        cp.setArguments(bndl);
        loadNextFragment(cp);
    }
}
