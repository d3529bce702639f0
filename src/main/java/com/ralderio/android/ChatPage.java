/*
 * Shows one conversation. onCreateView reads the chat id and friend id from the fragment
 * arguments, registers itself on static AppManager fields, asks for the message list through
 * JSONPostRequest, and binds msgListArray to the inner RecyclerView adapter. Replies arrive in
 * onRequestSuccess, which uses the tag passed to sendPostRequest to tell a list reload
 * ("chat_list_msg") from a send ("chat_send"). A list reload rebuilds msgListArray and copies the
 * rows into DBHelper. Reloads also come from push messages and from the location loop callback,
 * and each is skipped while AppManager.currentFrag is "chat".
 */
package com.ralderio.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralderio.android.amartools.AmarEditText;
import com.ralderio.android.amartools.AmarText;
import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.amartools.DBHelper;
import com.ralderio.android.amartools.JSONPostRequest;
import com.ralderio.android.amartools.ProgressHUD;
import com.ralderio.android.gcm.PushNotificationService;
import com.ralderio.android.lazyimagedownload.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatPage extends Fragment implements JSONPostRequest.JSONPostResponseListner, PushNotificationService.MessageListner, SendLocation.LoopCompleted {


    RecyclerView recyclerView;
    ChatMessageAdapter mAdapter;

    AmarEditText msgBox;
    AmarText _sendBtn;

    /**
     * Rows shown by the adapter, each map holding sender id, sender name, Base64 message text and
     * display time under AppManager keys; the adapter holds this same list object, so changes show
     * after a notify call.
     */
    ArrayList<HashMap> msgListArray;

    JSONPostRequest jpr;
    AppManager mgr;
    ProgressHUD mProgress;

    DBHelper dbHelper;

    /**
     * Filled from the fragment arguments in onCreateView and sent in every request body.
     */
    String chatId = "";
    String friendId = "";

    ImageLoader imgLoader;
    CircleImageView userImage;
    CircleImageView otherUserImage;

    LinearLayout uniBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat_page, container, false);

        // ADJUST_PAN shifts the window up when the keyboard opens instead of resizing the layout,
        // which keeps the message box visible.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        jpr = new JSONPostRequest(this);
        // These are static references, so the most recently created ChatPage replaces any earlier
        // one as the listener; onDestroyView lets them go.
        AppManager.messageListner = this;
        AppManager.cp = this;
        // The value "message" lets getChatMsg, onMessageRecieved and onMinLoopCompleted run; the
        // back button sets "chat" so that they stop.
        AppManager.currentFrag = "message";
        mgr = new AppManager(getActivity());
        msgListArray = new ArrayList<>();
        dbHelper = new DBHelper(getActivity());
        imgLoader = new ImageLoader(getActivity());

        // Both argument keys are required: a missing bundle throws, and a missing key leaves the
        // id null, which then goes into every request.
        chatId = getArguments().getString(AppManager.Cons_Chat_Id);
        friendId = getArguments().getString(AppManager.Cons_User_Id);

        uniBack = (LinearLayout) view.findViewById(R.id.universal_back);
        uniBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before popping so that a push or loop callback arriving afterwards skips its
                // reload.
                AppManager.currentFrag = "chat";
                goBack();
            }
        });

        userImage = (CircleImageView) view.findViewById(R.id.imageProMe);
        // The image URL is base URL + user id + "_0.png" + imageTLastUrl + todays_millis, so the
        // same id and millis value always give the same URL.
        imgLoader.DisplayImage(AppManager.USER_PRO_PIC_T_URL + mgr.getAppPrefeb(AppManager.Cons_User_Id) + "_0.png" + AppManager.imageTLastUrl + AppManager.todays_millis, userImage);
        otherUserImage = (CircleImageView) view.findViewById(R.id.imageProOther);
        imgLoader.DisplayImage(AppManager.USER_PRO_PIC_T_URL + friendId + "_0.png" + AppManager.imageTLastUrl + AppManager.todays_millis, otherUserImage);
        msgBox = (AmarEditText) view.findViewById(R.id.chat_sendmsg_text);
        _sendBtn = (AmarText) view.findViewById(R.id.sendBtn);
        _sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") is true only for an empty string, so text of only spaces is still
                // sent.
                if (!msgBox.getText().toString().matches("")) {
                    sendMsg(msgBox.getText().toString());
                }
            }
        });
        getChatMsg();

        recyclerView = (RecyclerView) view.findViewById(R.id.msgList);
        mAdapter = new ChatMessageAdapter(getActivity(), msgListArray);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
        recyclerView.setAdapter(mAdapter);

        return view;
    }

    /**
     * Shows the progress HUD, reusing an earlier instance, and posts this chat id with the user's
     * own id. The tag "chat_list_msg" routes the reply to the list branch of onRequestSuccess.
     */
    public void getChatMsg() {
        if (!AppManager.currentFrag.equals("chat")) {
            if (mProgress == null) {
                mProgress = ProgressHUD.show(getActivity(), "Moment please..", true, true, null);
            } else {
                mProgress.show();
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(AppManager.Cons_Chat_Id, chatId);
                jsonObject.put(AppManager.Cons_User_Id, mgr.getAppPrefeb(AppManager.Cons_User_Id));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jpr.sendPostRequest(AppManager.CHAT_MSG_URL, jsonObject.toString(), "chat_list_msg");
        }
    }

    /**
     * Appends the message locally before the server answers. A later list reload replaces it with
     * the server's copy, because that reload clears msgListArray.
     */
    public void sendMsg(String msg) {
        // The same encoded string goes into the local row and the request, since onBindViewHolder
        // decodes every row's text.
        String s = encodeBase(msg);
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put(AppManager.Cons_User_Id, "" + mgr.getAppPrefeb(AppManager.Cons_User_Id));
        hashMap.put(AppManager.Cons_User, "" + mgr.getAppPrefeb(AppManager.Cons_User));
        hashMap.put(AppManager.Cons_Chat_Msg, "" + s);
        // The time is formatted from the current clock, because the server's time for this message
        // is not known yet.
        hashMap.put(AppManager.Cons_Chat_Time, "" + AppManager.getTimeAgo(System.currentTimeMillis(), getActivity()));
        msgListArray.add(hashMap);
        mAdapter.notifyDataSetChanged();
        // Index size-1 is the row just added; with 5 rows that is index 4.
        recyclerView.scrollToPosition(msgListArray.size() - 1);
        msgBox.setText("");
        jpr.sendPostRequest(AppManager.CHAT_MSG_SEND_URL, getData(s), "chat_send");
    }

    /**
     * Builds the send body from chat id, friend id, encoded message and own user id; any failure
     * yields "" as the body.
     */
    public String getData(String msg) {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put(AppManager.Cons_Chat_Id, chatId);
            jobj.put(AppManager.Cons_FRIEND_ID, friendId);
            jobj.put(AppManager.Cons_Chat_Msg, msg);
            jobj.put(AppManager.Cons_User_Id, mgr.getAppPrefeb(AppManager.Cons_User_Id));
            return jobj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void onRequestSuccess(String result) {
        Log.e("result", "" + result);
        try {
            // Kept in its own try so that a dismiss failure does not stop the reply from being
            // parsed.
            if (mProgress != null) {
                mProgress.dismiss();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            JSONObject jResp = new JSONObject(result);
            // The "result" field holds JSON text that is parsed a second time. Anything other than
            // status_code 200 leaves the screen unchanged.
            JSONObject jResult = new JSONObject(jResp.getString("result"));
            if (jResult.getInt("status_code") == 200) {
                if (jResp.getString("type").equals("chat_list_msg")) {
                    JSONArray chatArray = jResult.getJSONArray("response");
                    // Stored messages of this chat are deleted before the server copy is written
                    // back, so the table holds only the latest list.
                    if (dbHelper.numberRowsCount("Message_Table") > 0) {
                        dbHelper.delMsgData(chatId);
                    }
                    // An empty response keeps the current rows on screen, including unconfirmed
                    // sent ones, although this chat's stored rows were already deleted above.
                    if (chatArray.length() > 0) {
                        // Clearing first makes the list match the server order exactly.
                        msgListArray.clear();
                        for (int i = 0; i < chatArray.length(); i++) {
                            JSONObject chatObj = chatArray.getJSONObject(i);
                            String id = chatObj.getString(AppManager.Cons_User_Id);
                            String name = chatObj.getString(AppManager.Cons_User);
                            String msg = chatObj.getString(AppManager.Cons_Chat_Msg);
                            String time = chatObj.getString(AppManager.Cons_Chat_Time);
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put(AppManager.Cons_User_Id, "" + id);
                            hashMap.put(AppManager.Cons_User, "" + name);
                            hashMap.put(AppManager.Cons_Chat_Msg, "" + msg);
                            // The screen gets the time formatted by getDate, while the database
                            // gets the raw value.
                            hashMap.put(AppManager.Cons_Chat_Time, "" + mgr.getDate(time, getActivity()));
                            // A row without "msg_id" throws here, so the loop ends with a partial
                            // list and no notify call.
                            dbHelper.insertMsgList(chatObj.getString("msg_id"), msg, time, chatId);
                            msgListArray.add(hashMap);
                        }
                        mAdapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(msgListArray.size() - 1);
                    }
                } else if (jResp.getString("type").equals("chat_send")) {

                }
            }
        } catch (Exception e1) {
            // Parse errors are only printed, which leaves the list as it was at the failure.
            e1.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(String result) {

    }

    /**
     * The pushed text is only logged. The whole list is reloaded with the same body as getChatMsg,
     * but with no progress HUD.
     */
    @Override
    public void onMessageRecieved(String msg) {
        if (!AppManager.currentFrag.equals("chat")) {
            Log.e("ChatMsg", "" + msg);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(AppManager.Cons_Chat_Id, chatId);
                jsonObject.put(AppManager.Cons_User_Id, mgr.getAppPrefeb(AppManager.Cons_User_Id));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            jpr.sendPostRequest(AppManager.CHAT_MSG_URL, jsonObject.toString(), "chat_list_msg");
        }
    }

    @Override
    public void onMinLoopCompleted() {
        try {
            if (AppManager.currentFrag.equals("chat")) {
                Log.e("ChatMsg2", "" + AppManager.currentFrag);
            } else {
                Log.e("ChatMsg2", "" + AppManager.currentFrag);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put(AppManager.Cons_Chat_Id, chatId);
                    jsonObject.put(AppManager.Cons_User_Id, mgr.getAppPrefeb(AppManager.Cons_User_Id));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                jpr.sendPostRequest(AppManager.CHAT_MSG_URL, jsonObject.toString(), "chat_list_msg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void goBack() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // However the thread is left, pushes and the loop stop reaching it; a newer ChatPage
        // keeps its own registration.
        if (AppManager.messageListner == this) AppManager.messageListner = null;
        if (AppManager.cp == this) AppManager.cp = null;
    }

    /**
     * Encodes as UTF-8 and then Base64.DEFAULT, which wraps long output and ends it with a
     * newline; "hi" becomes "aGk=\n". Returns "" if encoding fails.
     */
    public String encodeBase(String str) {
        String res = "";
        try {
            byte[] data = str.getBytes("UTF-8");
            res = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The inverse of encodeBase; input that is not valid Base64 throws inside decode and gives "".
     */
    public String decodeBase(String base64) {
        String res = "";
        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            res = new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * An inner class, so it uses the fragment's imgLoader and decodeBase; it reads the list passed
     * in, which is msgListArray itself.
     */
    public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.MyViewHolder> {
        ArrayList<HashMap> arrayList;
        HashMap<String, String> userData;
        AppManager manager;
        Activity act;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            AmarText msg, userName, timeAgo;
            CircleImageView row_proPic;
            String picUrl;
            RelativeLayout row;

            public MyViewHolder(View view) {
                super(view);
                row_proPic = (CircleImageView) view.findViewById(R.id.profile_image);
                msg = (AmarText) view.findViewById(R.id.row_chat_msg);
                userName = (AmarText) view.findViewById(R.id.row_chat_username);
                timeAgo = (AmarText) view.findViewById(R.id.row_msglist_time);
                row = (RelativeLayout) view.findViewById(R.id.row_chat);

                picUrl = "";
            }
        }

        public ChatMessageAdapter(Activity activity, ArrayList<HashMap> arrayList) {
            this.arrayList = arrayList;
            this.userData = new HashMap<>();
            this.manager = new AppManager(activity);
            this.act = activity;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_chat_msg_list, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            final HashMap<String, String> h = arrayList.get(position);
            holder.msg.setText(decodeBase("" + h.get(AppManager.Cons_Chat_Msg)));
            holder.userName.setText(h.get(AppManager.Cons_User));
            // Rows built with "" + value turn a null time into the text "null", which is shown as
            // "now"; a row with no time key at all would throw here.
            holder.timeAgo.setText((h.get(AppManager.Cons_Chat_Time).equals("null")) ? "now" : h.get(AppManager.Cons_Chat_Time));
            holder.picUrl = AppManager.USER_PRO_PIC_T_URL;
            // The row's tag carries the sender's user id.
            holder.row.setTag(h.get(AppManager.Cons_User_Id));
            try {
                // Builds the same URL as the header images for each row's sender.
                imgLoader.DisplayImage(holder.picUrl + h.get(AppManager.Cons_User_Id) + "_0.png" + AppManager.imageTLastUrl + AppManager.todays_millis, holder.row_proPic);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }
    }
}
