/*
 * A screen for editing one social network entry, chosen by the "tag" argument. It reads the saved
 * status and user names from DBHelper and shows either the app panel (two URL boxes) or the normal
 * panel (one user name) with a visibility switch. Saving builds a JSON body and posts it through
 * JSONPostRequest with a type string. onRequestSuccess matches that type and, only on status_code
 * 200, writes the values back to the database and shows an alert. The switchState field is shared
 * by the switch listeners, the JSON builders and the success handler, which reads it again when
 * the response arrives.
 */
package com.ralderio.android;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ralderio.android.amartools.AmarEditText;
import com.ralderio.android.amartools.AmarText;
import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.amartools.DBHelper;
import com.ralderio.android.amartools.JSONPostRequest;
import com.ralderio.android.amartools.ProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SocialNetworkSetting extends Fragment implements JSONPostRequest.JSONPostResponseListner{
    AppManager mgr;
    String title;
    AmarText titleText;
    /**
     * _username is found only in normalLayout and the two app boxes only in appLayout, so the
     * others stay null; every reader picks which to use from title.
     */
    AmarEditText _username,_appUser1,_appUser2;
    Switch showBtn;
    TextView verifyBtn,playVerify,storeVerify;
    /**
     * A stored status of "d" means the network is switched off; any other value, including "",
     * means on.
     */
    String status;
    boolean switchState;
    DBHelper dbHelper;
    String userName1,userName2;
    LinearLayout  btnPan,appPanel,normalPan;
    LinearLayout backBtn;
    AmarText saveBtn;
    JSONPostRequest jpr;
    /**
     * Created on the first save and shown again on later saves, so repeated saves reuse one
     * progress HUD.
     */
    ProgressHUD mProgress;
    String layoutType;

    /**
     * Names whose button panel normalLayout hides; contains is an exact, case-sensitive match
     * against title.
     */
    public static ArrayList<String> social_removeBtn_list= new ArrayList<String>(){{
        add("whatsapp");
        add("email");
        add("snapchat");
        add("vine");
    }};



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The helpers are built here because onCreateView reads dbHelper and the save handlers use
        // jpr.
        super.onCreate(savedInstanceState);
        mgr = new AppManager(getActivity());
        dbHelper = new DBHelper(getActivity());
        jpr=new JSONPostRequest(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_social_network_setting, container, false);
        // The arguments must hold a "tag"; title is the database row key, the network name sent to
        // the server, and the switch between the two layouts.
        title = getArguments().getString("tag");
        status = dbHelper.getColoumn(title,"status");
        if(status.equals("d")){
            switchState = false;
        }else{
            switchState = true;
        }


        // Both panels are looked up so that appLayout or normalLayout can show one and hide the
        // other.
        appPanel=(LinearLayout)view.findViewById(R.id.app_pan);
        normalPan=(LinearLayout)view.findViewById(R.id.normalPanel);

        saveBtn=(AmarText)view.findViewById(R.id.ns_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An "App" row saves if either URL box has text, so one filled box is enough;
                // other rows need a non-empty user name.
                if(title.equals("App")){
                        if (_appUser1.getText().toString().equals("") && _appUser2.getText().toString().equals("")) {
                            display(getString(R.string.app_url_blank_error));
                        } else {
                            sendAppData();
                        }
                }else{
                   if(!_username.getText().toString().equals("")){
                       sendData();
                   }else{
                       display(getString(R.string.blank_username_error));
                   }
                }
            }
        });
        titleText=(AmarText)view.findViewById(R.id.ns_title);
        // Upper-cases only the first character, so "twitter" becomes "Twitter"; an empty title
        // would make substring throw.
        titleText.setText(title.substring(0, 1).toUpperCase() + title.substring(1));
        backBtn = (LinearLayout) view.findViewById(R.id.ns_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // Both layout methods wire their panel's views and return the same inflated view.
        return title.equals("App")?appLayout(view):normalLayout(view);


    }


    /**
     * The "add_network" type is what onRequestSuccess checks to know that the single user name
     * field should be saved.
     */
    public void sendData(){
        if (mProgress == null) {
            mProgress = ProgressHUD.show(getActivity(), "Saving...", true,true, null);
        } else {
            mProgress.show();
        }
        jpr.sendPostRequest(mgr.ADD_NETWORK_URL,getData(),"add_network");
    }

    public void sendAppData(){
        if (mProgress == null) {
            mProgress = ProgressHUD.show(getActivity(), "Saving...", true,true, null);
        } else {
            mProgress.show();
        }
        // The "add_app_network" type makes onRequestSuccess save the two URL columns instead of
        // one user name.
        jpr.sendPostRequest(mgr.ADD_NETWORK_URL,getAppData(),"add_app_network");
    }

    /**
     * Sends the stored user id, network name, the one user name, an empty second user and status
     * "1" or "0" from switchState. The "" prefix turns each value into a String. If building
     * fails, the empty string is returned, so the request goes out with an empty body.
     */
    public String getData(){
        String param = "";
        try {
            JSONObject json = new JSONObject();
            json.put(mgr.Cons_User_Id,param+mgr.getAppPrefeb(mgr.Cons_User_Id));
            json.put(mgr.NETWORK_NAME,param+title);
            json.put(mgr.NETWORK_USER1,_username.getText().toString());
            json.put(mgr.NETWORK_USER2,"");
            json.put(mgr.NETWORK_STATUS,switchState?"1":"0");
            // Kept in userName1, which the verify button also sets.
            userName1 = param+_username.getText().toString();
            return  param+json;
        }catch (Exception e){

            e.printStackTrace();
        }
        return param;

    }

    /**
     * Same shape as getData, but both user fields come from the two URL boxes and userName1 is
     * left untouched.
     */
    public String getAppData(){
        String param = "";
        try {
            JSONObject json = new JSONObject();
            json.put(mgr.Cons_User_Id,param+mgr.getAppPrefeb(mgr.Cons_User_Id));
            json.put(mgr.NETWORK_NAME,param+title);
            json.put(mgr.NETWORK_USER1,_appUser1.getText().toString());
            json.put(mgr.NETWORK_USER2,_appUser2.getText().toString());
            json.put(mgr.NETWORK_STATUS,switchState?"1":"0");
            return  param+json;
        }catch (Exception e){

            e.printStackTrace();
        }
        return param;

    }

    public void display(String msg){
        Toast.makeText(getActivity(),""+ msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills each box from its database column, skipping both "" and the literal text "null". Each
     * verify button opens its own box's text in WebActivity and does nothing while that box is
     * empty.
     */
    public View appLayout(View v){
        appPanel.setVisibility(View.VISIBLE);
        normalPan.setVisibility(View.GONE);
        _appUser1=(AmarEditText)v.findViewById(R.id.app_set_ituneUrlBox);
        _appUser2=(AmarEditText)v.findViewById(R.id.app_set_playStoreUrlBox);
        String id1=dbHelper.getColoumn(title,"user_name1");
        if(!id1.equals("") && !id1.equals("null")){
            _appUser1.setText(""+id1);
        }

        String id2=dbHelper.getColoumn(title,"user_name2");
        if(!id2.equals("") && !id2.equals("null")){
            _appUser2.setText(""+id2);
        }

        showBtn=(Switch)v.findViewById(R.id.switch_app);
        showBtn.setChecked(switchState);

        playVerify=(TextView)v.findViewById(R.id.set_playstore_btn);
        playVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!_appUser2.getText().toString().equals("")){
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra(mgr.TOKEN_URL, ""+_appUser2.getText());
                    startActivity(intent);
                }
            }
        });

        storeVerify=(TextView)v.findViewById(R.id.set_itune_btn);
        storeVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!_appUser1.getText().toString().equals("")){
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra(mgr.TOKEN_URL, ""+_appUser1.getText());
                    startActivity(intent);
                }
            }
        });

        showBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only records the choice; nothing is saved until the save button is pressed.
                switchState = isChecked;
            }
        });
        return v;
    }

    public View normalLayout(View v){
        appPanel.setVisibility(View.GONE);
        normalPan.setVisibility(View.VISIBLE);
        _username=(AmarEditText)v.findViewById(R.id.social_set_user);
        showBtn=(Switch)v.findViewById(R.id.switch1);
        showBtn.setChecked(switchState);
        // The same "" and "null" check as in appLayout keeps placeholder values out of the box.
        String id=dbHelper.getColoumn(title,"user_name1");
        if(!id.equals("") && !id.equals("null")){
            _username.setText(""+id);
        }
        btnPan= (LinearLayout)v.findViewById(R.id.buttonPanel);
        if(social_removeBtn_list.contains(title)){
            btnPan.setVisibility(View.GONE);
        }

        showBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchState = isChecked;
            }
        });

        verifyBtn = (TextView)v.findViewById(R.id.net_set_verify);

        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // matches("") is true only for an empty string, so this is the same empty check
                // the save button uses.
                if(!_username.getText().toString().matches("")) {
                    HashMap h = new HashMap();
                    h.put("network_name", title);
                    h.put("user1", "" + _username.getText());
                    userName1 = ""+_username.getText();
                    onSocialMediaClicked(h);
                }
            }
        });

        return v;
    }

    public void goBack(){
        // Returns to the previous screen, assuming this fragment was added to the back stack.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public void loadNextFragment(Fragment frg){
        FragmentManager mFm =  getActivity().getSupportFragmentManager();

        // addToBackStack lets goBack or the system back button return here from the new fragment.
        mFm.beginTransaction().addToBackStack(null).replace(R.id.frag_container,frg).commit();

    }


    @Override
    public void onRequestSuccess(String result) {
        // The body holds a "result" field that is itself a JSON string, so it is parsed a second
        // time below.
        Log.e("profile_network",""+result);
        try{
            // The progress HUD is dismissed first, whatever the response holds.
            if(mProgress!=null){
                mProgress.dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        try{

            JSONObject jResp = new JSONObject(result);
            JSONObject jResult = new JSONObject(jResp.getString("result"));

            // Any non-200 code leaves the database unchanged and shows no alert.
            if(jResult.getInt("status_code") == 200) {
                if(jResp.getString("type").equals("add_network")){
                    // Stores "" for on and "d" for off, the values onCreateView reads back;
                    // switchState is read now, not when the request was sent.
                    dbHelper.updateDetails(title,"status",switchState?"":"d");
                    dbHelper.updateDetails(title,"user_name1",_username.getText().toString());
                    jResult.getString("msg");
                    try{
                        // The alert is posted with runOnUiThread so the dialog is built on the UI
                        // thread whichever thread delivers this callback.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                showLoginAlertMsg(getString(R.string.network_updated));
                            }
                        });

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                if(jResp.getString("type").equals("add_app_network")){
                    dbHelper.updateDetails(title,"status",switchState?"":"d");
                    // An empty box leaves its saved URL as it was, so a cleared box does not erase
                    // the stored value.
                    if(!_appUser1.getText().toString().equals(""))  {
                        dbHelper.updateDetails(title,"user_name1",_appUser1.getText().toString());
                    }
                    if(!_appUser2.getText().toString().equals("")) {
                        dbHelper.updateDetails(title, "user_name2", _appUser2.getText().toString());
                    }
                    jResult.getString("msg");
                    try{
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                showLoginAlertMsg(getString(R.string.network_updated));
                            }
                        });
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }catch (Exception e){
            // A parse error or a missing key ends up here; nothing is saved and no alert is shown.
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(String type) {
        // The alert and the dismiss share one try, so if anything throws, the trace is printed and
        // the rest is skipped.
        try{
            SocialNetworkSetting.this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    showLoginAlertMsg(getString(R.string.internet_connection_error));
                }
            });
            mProgress.dismiss();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a dialog that cannot be dismissed by tapping outside it; its one button closes it.
     */
    public void showLoginAlertMsg(String msg){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // set title
        alertDialogBuilder.setTitle(getString(R.string.alert));
        // set dialog message
        alertDialogBuilder
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.cancel();
                    }
                });

        // create alert dialog
        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();

    }


    /**
     * Chooses how to open a network from its name, matched case-sensitively against the
     * capitalized labels below. Any other name falls to default, which opens a web URL.
     */
    public void onSocialMediaClicked(HashMap h) {
        switch ("" + h.get("network_name")) {
            case "Email":
                showEmailList(h.get("user1").toString());
                break;
            case "Vine":
                // Tries the Vine app first; if starting it throws, the same URL opens with any app
                // that can view it.
                String vineUrl = "https://vine.co/u/" + h.get("user1").toString();

                Intent vineIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(vineUrl));
                vineIntent.setPackage("co.vine.android");
                try {
                    startActivity(vineIntent);
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(vineUrl)));
                }
                break;
            case "Tumblr":
                Intent intentT = new Intent(getActivity(), WebActivity.class);
                intentT.putExtra(AppManager.TOKEN_URL, "http://" + h.get("user1").toString() + ".tumblr.com");
                startActivity(intentT);
                break;
            case "Whatsapp":
                // Opens WhatsappView inside this activity with the number as its argument, added
                // to the back stack.
                WhatsappView wav = new WhatsappView();
                Bundle bndl = new Bundle();
                bndl.putString("number", h.get("user1").toString());
                wav.setArguments(bndl);
                loadNextFragment(wav);
                break;
            case "Snapchat":
                try {
                    // A chooser for ACTION_SEND limited to the Snapchat package. If that throws,
                    // it falls back to the store app link and then to the web store page.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("*/*");
                    intent.setPackage("com.snapchat.android");
                    startActivity(Intent.createChooser(intent, "Open Snapchat"));
                } catch (Exception e) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.snapchat.android")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.snapchat.android")));
                    }
                }
                break;
            case "Skype":
                try {
                    // Skype is started by its explicit component; if that fails, the same
                    // store-then-web fallback as Snapchat runs.
                    Uri skypeUri = Uri.parse("skype:" + h.get("user1") + "?chat");
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);
                    myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myIntent);

                }catch (Exception e){
                    try{
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skype.raider")));

                    } catch (ActivityNotFoundException e2) {
                        startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse("https://play.google.com/store/apps/details?id=com.skype.raider")));

                    }
                }
                break;
            default:

                Intent intent = new Intent(getActivity(), WebActivity.class);
                // The URL is the prefix stored in AppManager.server_social_urls under the network
                // name, followed by the user name.
                intent.putExtra(mgr.TOKEN_URL, AppManager.server_social_urls.get(h.get("network_name").toString()) + h.get("user1").toString());
                startActivity(intent);


        }
    }

    public void showEmailList(String email){
        // ACTION_SENDTO with a mailto: URI offers only apps that handle email, with the address
        // already filled in.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + email));
        startActivity(Intent.createChooser(emailIntent, "send mail"));
    }
}
