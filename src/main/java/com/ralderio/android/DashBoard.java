package com.ralderio.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.gcm.PushNotificationService;

public class DashBoard extends AppCompatActivity implements PushNotificationService.MessageListner {

    ChatPage chatRoom;
    TextView msg_tab_unread, noti_tab_unread;
    Tab_Chat tab_chatFrag;
    Tab_Favorities tab_favoritiesFrag;
    Tab_Profile tab_profile;
    Tab_Search tab_search;
    Tab_SearchFriendOnMap tab_searchFriendOnMap;
    AppManager mgr;
    LinearLayout tab1,tab2,tab3,tab4,tab5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dash_board);
        AppManager.msgDashListner = DashBoard.this;
        chatRoom = new ChatPage();
        mgr = new AppManager(DashBoard.this);
        tab_chatFrag = new Tab_Chat();
        tab_favoritiesFrag  = new Tab_Favorities();
        tab_profile  = new Tab_Profile();
        tab_search  = new Tab_Search();
        tab_searchFriendOnMap = new Tab_SearchFriendOnMap();
        // default image to show which is currently unable to load
        Bitmap bmp_default = BitmapFactory.decodeResource(getResources(), R.drawable.no_photo);
        AppManager.defaultImage=bmp_default;
        loadNextFragment(tab_search);
        msg_tab_unread = (TextView)findViewById(R.id.unread_counttext);
        noti_tab_unread = (TextView)findViewById(R.id.unread_countNotiTab);
        tab1 = (LinearLayout)findViewById(R.id.tab_search_btn);
        tab2 =(LinearLayout)findViewById(R.id.tab_fav_btn);
        tab3 = (LinearLayout)findViewById(R.id.tab_logo_btn);
        tab4 =(LinearLayout)findViewById(R.id.tab_chat_btn);
        tab5 =(LinearLayout)findViewById(R.id.tab_profile_btn);
        new SendLocation(DashBoard.this);


    }

    public void onTabSelected(View v){
        removeBackground();
        AppManager.chatPageOpen = false;
        if(!(v.getTag().equals("map")))
        v.setBackgroundResource(R.drawable.selected_tab_bg);
        Fragment frag = tab_search;
        switch((""+v.getTag())){
            case "logo":
                break;
            case "search":
                frag = tab_search;
                AppManager.currentFrag = "search";
                break;
            case "fav":
                frag = tab_favoritiesFrag;
                noti_tab_unread.setVisibility(View.GONE);
                AppManager.currentFrag = "fav";
                break;
            case "profile":
                frag = tab_profile;
                AppManager.currentFrag = "profile";
                AppManager.PROFILE_MODE = AppManager.PROFILE_SELF;

                if(!frag.isDetached() && frag.getArguments()!=null){

                    frag.getArguments().putString(AppManager.Cons_Token, mgr.getAppPrefeb(AppManager.Cons_Token).toString());
                    frag.getArguments().putString(AppManager.Cons_User, mgr.getAppPrefeb(AppManager.Cons_User).toString());
                    frag.getArguments().putString(AppManager.Cons_User_Id, mgr.getAppPrefeb(AppManager.Cons_User_Id).toString());

                }
                else {
                    Bundle bndl = new Bundle();
                    bndl.putString(AppManager.Cons_Token, mgr.getAppPrefeb(AppManager.Cons_Token).toString());
                    bndl.putString(AppManager.Cons_User, mgr.getAppPrefeb(AppManager.Cons_User).toString());
                    bndl.putString(AppManager.Cons_User_Id, mgr.getAppPrefeb(AppManager.Cons_User_Id).toString());
                    frag.setArguments(bndl);
                }
                break;
            case "chat":
                frag = tab_chatFrag;
                AppManager.currentFrag = "chat";
                AppManager.chatPageOpen = true;
                msg_tab_unread.setVisibility(View.GONE);
                AppManager.unreadMsgCount = 0;
                break;
            case "map":
                frag = tab_searchFriendOnMap;
                AppManager.currentFrag = "map";
                break;
        }
       if(frag!=null)
        loadNextFragment(frag);
    }

    public void removeBackground(){
        tab1.setBackgroundResource(R.drawable.unselected_tab_bg);
        tab2.setBackgroundResource(R.drawable.unselected_tab_bg);
        tab4.setBackgroundResource(R.drawable.unselected_tab_bg);
        tab5.setBackgroundResource(R.drawable.unselected_tab_bg);
    }

    public void loadNextFragment(Fragment frg){
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.frag_container, frg)
                .commit();
    }

    public void loadSearchFragment(Fragment frg){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.detach(frg);
        if (!frg.isDetached()) {
            ft.attach(frg).commit();
        } else {
            ft.attach(frg).replace(R.id.frag_container, frg).commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Pushes stop reaching a finished dashboard; a newer one keeps its own registration.
        if (AppManager.msgDashListner == this) AppManager.msgDashListner = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
        System.gc();
    }

    @Override
    public void onMessageRecieved(String msg) {
        Log.e("Inside","Dashboard on msg recieved:"+msg);
        if(msg.contains("type")){
            AppManager.drinkCount++;
            if(!AppManager.currentFrag.equals("fav")){
                try {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noti_tab_unread.setText(""+AppManager.drinkCount);
                            noti_tab_unread.setVisibility(View.VISIBLE);
                        }
                    });
                }
                catch (Exception e){e.printStackTrace();}
            }
        }
        else
        if(AppManager.currentFrag.equals("chat")){
            tab_chatFrag.requestMsgInfo();
        }
        else {
            AppManager.unreadMsgCount++;
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        msg_tab_unread.setText(""+AppManager.unreadMsgCount);
                        msg_tab_unread.setVisibility(View.VISIBLE);
                    }
                });
            }
            catch (Exception e){e.printStackTrace();}
        }
    }

    public void showMsgCounter(){
        try {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    msg_tab_unread.setText(""+AppManager.unreadMsgCount);
                    msg_tab_unread.setVisibility(View.VISIBLE);
                }
            });
        }
        catch (Exception e){e.printStackTrace();}
    }
    public void hideMsgCounter(){
        try {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    msg_tab_unread.setVisibility(View.GONE);
                }
            });
        }
        catch (Exception e){e.printStackTrace();}
    }
}
