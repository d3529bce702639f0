/*
 * Shows the signed-in user's notifications in a RecyclerView and handles each action a row offers.
 * onCreateView builds the helpers and the list, then calls sendNotifRequest, which first shows any
 * notifications cached in the "Notification" table and then posts a request to the server.
 * onRequestSuccess branches on the response "type": "user_notification" rebuilds both the list and
 * the cache, "user_networks" opens a profile page, and "accept_drink" or "decline_drink" remove a
 * row. noti_list is shared with the adapter. Row clicks set selectedPosition and the shared bndl
 * just before a request, and the response handler later reads them.
 */
package com.ralderio.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderio.android.amartools.AmarText;
import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.amartools.DBHelper;
import com.ralderio.android.amartools.JSONPostRequest;
import com.ralderio.android.amartools.ProgressHUD;
import com.ralderio.android.amartools.User;
import com.ralderio.android.lazyimagedownload.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class NotificationPage extends Fragment  implements JSONPostRequest.JSONPostResponseListner, Main2Activity.MatchFoundMessageBtnListner {

    /**
     * Items are drawn by the inner adapter from noti_list, which both the fragment and the adapter
     * hold.
     */
    RecyclerView recyclerView;
    NotificationListAdapter mAdapter;
    /**
     * Each map holds the user id, user name and "action", and sometimes a token, a "network_name"
     * or a drink id, as filled by parseNotificationObj.
     */
    ArrayList<HashMap> noti_list;
    DBHelper dbHelper;
    JSONPostRequest jpr;
    AppManager mgr;
    ImageLoader imgLoader;
    /**
     * Shared by every row: a row click writes the user fields here, and the "user_networks"
     * response passes it to Tab_Profile.
     */
    Bundle bndl;
    ProgressHUD mProgress;
    /**
     * Index of the row whose accept or decline button was tapped last; the matching response
     * removes this index from noti_list.
     */
    int selectedPosition;

    public NotificationPage() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_notification_page, container, false);
        // Responses come back through onRequestSuccess and onRequestFailed on this fragment.
        jpr=new JSONPostRequest(this);
        mgr=new AppManager(getActivity());
        imgLoader=new ImageLoader(getActivity());
        noti_list=new ArrayList<>();
        dbHelper=new DBHelper(getActivity());
        bndl=new Bundle();
        // Registers this fragment in a static field on AppManager as its
        // Main2Activity.MatchFoundMessageBtnListner, so onMessageBtnClicked can be called from
        // outside.
        AppManager.mfmbl=this;
        LinearLayout uniBack=(LinearLayout)view.findViewById(R.id.universal_back);
        uniBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        recyclerView=(RecyclerView)view.findViewById(R.id.notification_rlist);
        // The adapter gets the same list object, so later adds and removes show after
        // notifyDataSetChanged.
        mAdapter=new NotificationListAdapter(getActivity(),noti_list);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager=new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView,
                OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
        recyclerView.setAdapter(mAdapter);
        // Started from onCreateView, so a new request goes out each time the view is recreated.
        sendNotifRequest();
        return view;
    }

    public void sendNotifRequest()
    {
        // With cached rows, they are shown at once and the request runs with no progress dialog.
        // With an empty cache, the dialog covers the wait.
        if(dbHelper.numberRowsCount("Notification")>0)
        {
           getLoacalNotification();
            jpr.sendPostRequest(AppManager.USER_NOTIF_URL,getUserIdInJSON(),"user_notification");
            Log.e("Notif","called with DB");
        }else {


            // The progress dialog is created on first use and shown again after that;
            // onRequestSuccess dismisses it.
            if(mProgress==null) mProgress=ProgressHUD.show(getActivity(), "Moment please..", true, true, null);
            else mProgress.show();
            jpr.sendPostRequest(AppManager.USER_NOTIF_URL,getUserIdInJSON(),"user_notification");
            Log.e("Notif","called without DB");
        }
    }
    /**
     * Opens ChatPage for the given chat and friend, adding it to the back stack through
     * loadNextFragment.
     */
    public void onMessageBtnClicked(String chatid, String friendId)
    {
        Bundle bundle=new Bundle();
        bundle.putString(AppManager.Cons_Chat_Id,chatid);
        bundle.putString(AppManager.Cons_User_Id,friendId);
        ChatPage cp=new ChatPage();
        cp.setArguments(bundle);
        loadNextFragment(cp);
    }
    public void acceptDrinkRequest(String friendId,String user_name,String chatid)
    {
        // Main2Activity starts at once, before the accept request is answered. Because of the ""+
        // joins, a null value is sent as the text "null".
        Intent i=new Intent(getActivity(), Main2Activity.class);
        i.putExtra(""+AppManager.Cons_User,""+user_name);
        i.putExtra(""+AppManager.Cons_Chat_Id,""+chatid);
        i.putExtra(""+AppManager.Cons_User_Id,""+friendId);
        startActivity(i);


        if(mProgress==null) mProgress=ProgressHUD.show(getActivity(), "Moment please..", true, true, null);
        else mProgress.show();
        // The chat id is sent under AppManager.Cons_Chat_Id. The "accept_drink" response then
        // removes the row at selectedPosition.
        jpr.sendPostRequest(AppManager.ACCEPT_DRINK_URL,getJSONForAcceptDrink(friendId,chatid),"accept_drink");
    }
    public void sendDeclineRequest(String chatId)
    {
        if(mProgress==null) mProgress=ProgressHUD.show(getActivity(), "Moment please..", true, true, null);
        else mProgress.show();
        jpr.sendPostRequest(AppManager.CHAT_DECLINE_URL,getChatIdInJSON(chatId),"decline_drink");
    }

    /**
     * Returns "" if building the JSON throws, so the request body is empty.
     */
    public String getChatIdInJSON(String chatID)
    {
        JSONObject jobj=new JSONObject();
        String s="";

        try{

            jobj.put(AppManager.Cons_Chat_Id,chatID);
            s=jobj.toString();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return s;
    }
    public String getJSONForAcceptDrink(String friendId, String chatid)
    {
        JSONObject jobj;
        String s="";
        try{
            jobj=new JSONObject();
            jobj.put("friend_id",""+friendId);
            // The user's own id comes from app preferences, and the friend id goes under
            // "friend_id".
            jobj.put(AppManager.Cons_User_Id,""+mgr.getAppPrefeb(AppManager.Cons_User_Id));
            jobj.put(AppManager.Cons_Chat_Id,""+chatid);
            s=jobj.toString();
        }catch (JSONException je)
        {
            je.printStackTrace();
        }
        return  s;
    }

    /**
     * Asks for the profile and networks of userId. "my_id" carries the signed-in user's id, and
     * the answer comes back as type "user_networks".
     */
    public void requestUserNetworkList(String userId)
    {
        if(mProgress==null) mProgress=ProgressHUD.show(getActivity(), "Moment please..", true, true, null);
        else mProgress.show();

        JSONObject jobj=new JSONObject();

        try{
            jobj.put(AppManager.Cons_User_Id,""+userId);
            jobj.put("my_id",""+mgr.getAppPrefeb(AppManager.Cons_User_Id));

        }catch (Exception e )
        {
            e.printStackTrace();
        }

        // Still sent if a put failed, with only the fields that were added before the failure.
        jpr.sendPostRequest(AppManager.USER_SOCIAL_URL,jobj.toString(),"user_networks");

    }
    public void goBack()
    {
        // Pops the last fragment transaction, for example the one loadNextFragment added.
        getActivity().getSupportFragmentManager().popBackStack();
    }
    @Override
    public void onRequestSuccess(String result) {

        Log.e("resultGet",""+result);
        JSONObject jResp;
        try {

            // The dialog is dismissed for every response type before parsing, so a parse failure
            // below does not leave it on screen.
            if (mProgress != null) mProgress.dismiss();
        }catch(Exception e){
            e.printStackTrace();
        }
        try {
            jResp=new JSONObject(result);
            // "result" holds a JSON string, so it is parsed a second time to reach status_code and
            // response.
            JSONObject jResult=new JSONObject(jResp.getString("result"));
            // For any status other than 200 nothing changes, and onRequestFailed is empty too.
            if(jResult.getInt("status_code")==200) {


                if(jResp.getString("type").equals("user_notification")) {
                    JSONObject jobj=jResult.getJSONObject("response");
                    JSONArray socialArray=jobj.getJSONArray("social_media_notification");
                    JSONArray followArray=jobj.getJSONArray("follow_notification");
                    JSONArray drinkArray=jobj.getJSONArray("invite_drink_notification");
                    JSONArray drinkAcceptedArray=jobj.getJSONArray("accept_drink_notification");
                   // Cleared first so cached rows shown by sendNotifRequest are not listed twice
                   // once the cache is reread below.
                   if(noti_list.size()>0) noti_list.clear();

                    // The cache is emptied so it holds only the set just received.
                    if(dbHelper.numberRowsCount("Notification")>0)dbHelper.delAllRecords("Notification");


                    // Drink invites go straight into the list and are never cached. They therefore
                    // come before the cached rows that the call below appends, and they are absent
                    // while the screen shows only cached data.
                    if(drinkArray.length()>0) {
                        for(int i=0;i<drinkArray.length();i++)
                        {
                            JSONObject object=drinkArray.getJSONObject(i);
                            parseNotificationObj(object.toString());
                        }
                    }
                    if(drinkAcceptedArray.length()>0)
                    {
                        for(int i=0;i<drinkAcceptedArray.length();i++)
                        {
                            JSONObject object=drinkAcceptedArray.getJSONObject(i);
                            // The "date" value goes in as the first argument and the whole object
                            // as a JSON string. getLoacalNotification later reads that string back
                            // from cursor column 1.
                            dbHelper.insertNotification(object.getString("date"),""+object.toString());
                        }
                    }
                    if(socialArray.length()>0)
                    {
                        for(int i=0;i<socialArray.length();i++)
                        {
                            JSONObject object=socialArray.getJSONObject(i);
                            dbHelper.insertNotification(object.getString("date"),""+object.toString());
                        }
                    }
                    if(followArray.length()>0)
                    {
                        for(int i=0;i<followArray.length();i++)
                        {
                            JSONObject object=followArray.getJSONObject(i);
                            dbHelper.insertNotification(object.getString("date"),""+object.toString());
                        }
                    }

                 // Appends every cached row after the invites and refreshes the adapter.
                 getLoacalNotification();

                }


                if(jResp.getString("type").equals("user_networks")) {

                    JSONArray jsonArray = jResult.getJSONArray("response");

                    // Only the first element of the response array is read.
                    JSONObject userInfo=jsonArray.getJSONObject(0).getJSONObject("user_info");
                    JSONArray networkArray=jsonArray.getJSONObject(0).getJSONArray("network_info");

                    User userDetails=new User();
                    userDetails.parsePersonalDetails(userInfo);
                    userDetails.parseNetworkListResponse(networkArray);

                    // Stored in static AppManager fields, set before Tab_Profile is created.
                    AppManager.userDetails=userDetails;
                    AppManager.PROFILE_MODE=AppManager.PROFILE_OTHER;

                    Tab_Profile tab_profile=new Tab_Profile();
                    tab_profile.setArguments(bndl);
                    loadNextFragment(tab_profile);

                }
                if(jResp.getString("type").equals("accept_drink"))
                {
                   Log.e("AcceptResponse","Accepted");

                    // Removes the row at selectedPosition as it stands when the response arrives.
                    // notifyDataSetChanged then rebinds every row, so the positions kept in the
                    // click listeners stay current.
                    noti_list.remove(selectedPosition);
                    mAdapter.notifyDataSetChanged();
                }
                if(jResp.getString("type").equals("decline_drink"))
                {
                    Log.e("DeclineResponse","Success");
                    noti_list.remove(selectedPosition);
                    mAdapter.notifyDataSetChanged();
                }


            }
            }catch(Exception e){
                e.printStackTrace();
            }


    }
     public void loadNextFragment(Fragment frg)
     {
         android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
         // The new fragment replaces frag_container and goes on the back stack, so goBack returns
         // here. commitAllowingStateLoss lets the commit go through even when a late network
         // response arrives after state was saved.
         fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.frag_container,frg).commitAllowingStateLoss();
     }
    @Override
    public void onRequestFailed(String type) {

    }

    /**
     * Binds each map in arrayList to one row_notification view. Action "3" shows the drink-invite
     * layout and every other action shows the plain message layout.
     */
    public class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.MyViewHolder> {

        ArrayList<HashMap> arrayList;
        AppManager manager;
        HashMap<String,String> userData;
        Activity act;

        public NotificationListAdapter(Activity a,ArrayList<HashMap> arrayList) {
            // Keeps a reference to the caller's list rather than a copy.
            this.arrayList=arrayList;
            userData=new HashMap<>();
            manager=new AppManager(a);
            act=a;

        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            CircleImageView row_proPic,rd_proPic;
            AmarText msg, rd_name, rd_token;
            String picUrl;
            RelativeLayout row,rd;
            TextView rd_decline, rd_accept;

            public MyViewHolder(View view) {
                super(view);
                row_proPic = (CircleImageView) view.findViewById(R.id.profile_image);
                // Both this field and row_proPic look up R.id.profile_image, so they refer to the
                // same view.
                rd_proPic = (CircleImageView) view.findViewById(R.id.profile_image);
                msg = (com.ralderio.android.amartools.AmarText) view.findViewById(R.id.row_noti_text);
                row=(RelativeLayout)view.findViewById(R.id.row_user_noti);
                rd_name=(com.ralderio.android.amartools.AmarText) view.findViewById(R.id.row_drink_name);
                rd_token=(com.ralderio.android.amartools.AmarText) view.findViewById(R.id.row_drink_token);
                rd=(RelativeLayout)view.findViewById(R.id.row_drink);
                rd_decline=(TextView)view.findViewById(R.id.declineBtn);
                rd_accept=(TextView)view.findViewById(R.id.acceptBtn);
                // Reset per holder and set again in each bind before the image URL is built.
                picUrl="";
            }
        }


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_notification, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            final HashMap<String,String> h=arrayList.get(position);
            String msg="";
            // matches takes a regex, so "3" only matches the exact string "3". Each branch sets
            // the visibility of both layouts, because recycled holders may come from the other
            // kind of row.
            if(h.get("action").matches("3")) {
                holder.rd.setVisibility(View.VISIBLE);
                holder.row.setVisibility(View.GONE);
                holder.rd_name.setText(h.get(AppManager.Cons_User));
                holder.rd_token.setText(h.get(AppManager.Cons_Token));
                holder.picUrl=AppManager.USER_PRO_PIC_T_URL;
                holder.rd_accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position is fixed when the row is bound and is stored before the
                        // request, so the response knows which row to remove.
                        selectedPosition=position;
                        // The drink id is passed as the chat id of the accept request.
                        acceptDrinkRequest(h.get(AppManager.Cons_User_Id).toString(),h.get(AppManager.Cons_User).toString(),h.get(AppManager.Cons_DRINK_ID).toString());
                    }
                });
                holder.rd_decline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedPosition=position;
                        sendDeclineRequest(h.get(AppManager.Cons_DRINK_ID).toString());
                    }
                });
                holder.rd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // bndl is shared by every row, so the clicked row fills it just before
                        // the request; it is later passed to Tab_Profile.
                        bndl.putString(AppManager.Cons_Token,h.get(AppManager.Cons_Token));
                        bndl.putString(AppManager.Cons_User,h.get(AppManager.Cons_User).toString());
                        bndl.putString(AppManager.Cons_User_Id,h.get(AppManager.Cons_User_Id).toString());
                        requestUserNetworkList(h.get(AppManager.Cons_User_Id));

                    }
                });

                try {
                    // URL is base + user id + "_0.png" + imageTLastUrl + todays_millis. For user
                    // id 42 the path part is "42_0.png", followed by the two AppManager values.
                    imgLoader.DisplayImage(holder.picUrl+h.get(AppManager.Cons_User_Id)+"_0.png"+ AppManager.imageTLastUrl+ AppManager.todays_millis,holder.rd_proPic);
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            else {

                holder.row.setVisibility(View.VISIBLE);
                holder.rd.setVisibility(View.GONE);
                // For an action other than "1", "2" or "4" msg stays "", so the row shows blank
                // text.
                if(h.get("action").matches("2")) msg =h.get(AppManager.Cons_User)+act.getString(R.string.has_configured)+h.get("network_name");
                if(h.get("action").matches("1")) msg=h.get(AppManager.Cons_User)+act.getString(R.string.has_begun_to_follow_you);
                if(h.get("action").matches("4")) msg=h.get(AppManager.Cons_User)+act.getString(R.string.has_accepted_drink_request);

                holder.msg.setText(msg);
                holder.picUrl=AppManager.USER_PRO_PIC_T_URL;

                holder.row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                       // The token is set to "" so a token left by an earlier invite-row click is
                       // not carried to Tab_Profile.
                       bndl.putString(AppManager.Cons_Token,"");
                       bndl.putString(AppManager.Cons_User,h.get(AppManager.Cons_User).toString());
                       bndl.putString(AppManager.Cons_User_Id,h.get(AppManager.Cons_User_Id).toString());
                       requestUserNetworkList(h.get(AppManager.Cons_User_Id).toString());

                    }
                });


                try {
                    imgLoader.DisplayImage(holder.picUrl+h.get(AppManager.Cons_User_Id)+"_0.png"+ AppManager.imageTLastUrl+ AppManager.todays_millis,holder.row_proPic);
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }


    }
    public String getUserIdInJSON()
    {
        JSONObject jobj=new JSONObject();
        String s="";

        try{

            jobj.put(AppManager.Cons_User_Id,mgr.getAppPrefeb(AppManager.Cons_User_Id));
            // "count" is fixed at 10 on every notification request.
            jobj.put("count",10);
            s=jobj.toString();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return s;
    }
    public void getLoacalNotification()
    {


        // Column 1 of each row is expected to hold the notification JSON written by
        // insertNotification.
        Cursor cur=dbHelper.getLocalNotifications();
        // moveToFirst returns false on an empty cursor, so no row is parsed and the cursor is
        // still closed.
        if(cur.moveToFirst())
        {
            do
            {
                parseNotificationObj(cur.getString(1));
            }while (cur.moveToNext());
        }
        cur.close();
        // Notified also without cached rows, as the list may have been emptied or hold only
        // drink invites.
        mAdapter.notifyDataSetChanged();

    }
    public void parseNotificationObj(String str)
    {
        // drinkCount is set back to zero on every call, whatever the row holds.
        AppManager.drinkCount=0;
        try{
            JSONObject object=new JSONObject(str);
            HashMap<String,String>hmap=new HashMap<>();
            // The user id, user name and "action" are required. If one is missing, getString
            // throws JSONException and the row is not added. The other fields are added only when
            // present.
            hmap.put(AppManager.Cons_User_Id,""+object.getString(AppManager.Cons_User_Id));
            hmap.put(AppManager.Cons_User,""+object.getString(AppManager.Cons_User));
            hmap.put("action",""+object.getString("action"));

            if(object.has(AppManager.Cons_Token))
            hmap.put(AppManager.Cons_Token,""+object.getString(AppManager.Cons_Token));
            if(object.has("network_name"))
                hmap.put("network_name",""+object.getString("network_name"));
            if(object.has(AppManager.Cons_DRINK_ID))
                hmap.put(AppManager.Cons_DRINK_ID,""+object.getString(AppManager.Cons_DRINK_ID));
            noti_list.add(hmap);
        }catch(JSONException je)
        {
            je.printStackTrace();
        }
    }


}
