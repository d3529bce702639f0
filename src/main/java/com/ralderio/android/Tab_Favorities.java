/*
 * Shows the logged-in user's followers and followed users from two local tables, filters them by
 * the search text, and refreshes both tables from the server. onCreateView wires the views, shows
 * any cached rows and sends a fav_search request. Responses come back through onRequestSuccess,
 * which rewrites the tables and redraws the list through showFavType. Row taps and delete buttons
 * in SearchUserAdapter send their own requests through the same JSONPostRequest, so every screen
 * change ends up passing through onRequestSuccess. searchedList, tableSelected, editMode and bndl
 * are shared between the fragment and the adapter.
 */
package com.ralderio.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderio.android.amartools.AmarEditText;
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
import org.json.JSONObject;

/**
 * The fragment is the listener for its own JSONPostRequest, so the fav_search, user_networks and
 * update_follow responses all arrive in onRequestSuccess, which picks a branch by the type value
 * in the response.
 */
public class Tab_Favorities extends Fragment implements JSONPostRequest.JSONPostResponseListner{

    RecyclerView recyclerView;
    SearchUserAdapter mAdapter;
    AppManager mgr;
    AmarEditText searchBox;
    /**
     * Request body for fav_search. It is built once in onCreateView with the logged-in user id and
     * reused for every later refresh.
     */
    JSONObject jobj;
    JSONPostRequest jpr;
    RelativeLayout _cancelHolder;
    RelativeLayout _searchCombo;
    RelativeLayout _searchContainer;
    AmarText _followBtn,_followingBtn;
    AmarText _cancelBtn;
    /**
     * The search bar's layout params as inflated. They are restored before each slide and on
     * cancel, because the end of the animation swaps in new params.
     */
    ViewGroup.LayoutParams initParams;
    ProgressHUD mProgressHUD;
    /**
     * Backing list of the adapter. The same instance is passed to SearchUserAdapter, so it must be
     * cleared and refilled in place, not reassigned, or notifyDataSetChanged will show stale rows.
     */
    ArrayList<HashMap> searchedList;
    ArrayList<HashMap> favList;
    /**
     * Carries the tapped row's token, name and id from the row click to getSelectedUserData, and
     * then to Tab_Profile as its arguments.
     */
    Bundle bndl;
    TextView clearText;
    ImageLoader imgLoader;
    /**
     * Table the list shows, "Social_Follow" or "Social_Following". It also decides the id order in
     * requestFollowUnfollow.
     */
    String tableSelected;
    TextView drinkCounter;
    /**
     * Set when the search slide starts and cleared on cancel, so repeated taps don't restart the
     * slide.
     */
    boolean isAnimationOccures=false;
    TextView _edit;
    LinearLayout fav_notification;
    /**
     * While true, every bound row shows its delete button.
     */
    boolean editMode=false;
    DBHelper dbHelper;
    public Tab_Favorities() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_tab__favorities, container, false);
        jpr = new JSONPostRequest(this);
        mgr = new AppManager(getActivity());
        dbHelper = new DBHelper(getActivity());
        bndl=new Bundle();
        jobj = new JSONObject();
        try {
            // JSONObject.put declares a checked exception, hence the try. The "" + makes the id a
            // JSON string.
            jobj.put(mgr.Cons_User_Id, "" + mgr.getAppPrefeb(mgr.Cons_User_Id));
        }catch(Exception e){
            e.printStackTrace();
        }
        tableSelected="Social_Follow";
        searchedList=new ArrayList<>();
        imgLoader = new ImageLoader(getActivity());
        drinkCounter =(TextView)view.findViewById(R.id.unread_drinkCount);
        // The "" + matters: passing the int count directly would pick the setText overload that
        // reads it as a string resource id.
        drinkCounter.setText(""+ mgr.drinkCount);
        // The badge is hidden when the count is zero or negative.
        if(mgr.drinkCount>0) {
            drinkCounter.setVisibility(View.VISIBLE);
        }else {
            drinkCounter.setVisibility(View.GONE);
        }
        _cancelHolder=(RelativeLayout)view.findViewById(R.id.cancelPan);
        _searchContainer=(RelativeLayout) view.findViewById(R.id.searchContainer);
        _searchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchContainerClicked();
            }
        });
        _searchCombo=(RelativeLayout)view.findViewById(R.id.searchPan);
        initParams=_searchCombo.getLayoutParams();
        _cancelBtn=(AmarText)view.findViewById(R.id.cancelBtn);
        fav_notification =(LinearLayout) view.findViewById(R.id.fav_heart);
        fav_notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment np = new NotificationPage();
                loadNextFragment(np);
            }
        });
        clearText=(TextView)view.findViewById(R.id.clearTextBtn);
        clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText fires onTextChanged, which hides this button again and reruns the filter
                // with an empty keyword.
                searchBox.setText("");
                clearText.setVisibility(View.GONE);
            }
        });
        searchBox=(AmarEditText)view.findViewById(R.id.search_name_text);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled=false;
                // Only the Search action is consumed. Other actions return false and get default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    handled=true;

                }
                return handled;
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Every keystroke refilters the current tab's local table. No network call is
                    // made here.
                    if (s.length() > 0)
                        clearText.setVisibility(View.VISIBLE);
                    else
                        clearText.setVisibility(View.GONE);
                    performSearch();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        _followBtn=(AmarText)view.findViewById(R.id.fav_header_followBtn);
        // The initial styling marks Follow as active, matching the default tableSelected.
        _followBtn.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.fav_header_right_white_bg));
        _followBtn.setTextColor(getActivity().getResources().getColor(R.color.theme_color));
        _followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tableSelected is set before showFavType, so later keystrokes and fav_search
                // refreshes filter this same table.
                tableSelected="Social_Follow";
                showFavType("Social_Follow","");
                _followBtn.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.fav_header_right_white_bg));
                _followBtn.setTextColor(getActivity().getResources().getColor(R.color.theme_color));
                _followingBtn.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.fav_header_left_color_bg));
                _followingBtn.setTextColor(Color.WHITE);

            }
        });
        _followingBtn=(AmarText)view.findViewById(R.id.fav_header_followingBtn);
        _followingBtn.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.fav_header_left_color_bg));
        _followingBtn.setTextColor(Color.WHITE);
        _followingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same switch as the Follow button, with the active and inactive styles swapped.
                tableSelected="Social_Following";
                showFavType("Social_Following", "");
                _followBtn.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.fav_header_right_color_bg));
                _followBtn.setTextColor(Color.WHITE);
                _followingBtn.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.fav_header_left_white_bg));
                _followingBtn.setTextColor(getActivity().getResources().getColor(R.color.theme_color));
            }
        });
        _cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInitAnimation();
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.fav_user_list);
        mAdapter = new SearchUserAdapter(getActivity(), searchedList);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
        recyclerView.setAdapter(mAdapter);

        _edit=(TextView)view.findViewById(R.id.fav_edit);
        _edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notifyDataSetChanged rebinds every row, so onBindViewHolder reads the new
                // editMode and shows or hides the delete buttons.
                editMode=!editMode;
                if(editMode)
                    _edit.setText(R.string.done);
                else
                    _edit.setText(R.string.edit);
                mAdapter.notifyDataSetChanged();
            }
        });

        // With cached followers, the cache is shown at once and the refresh runs without the
        // progress HUD. With an empty cache the HUD covers the wait instead. In both cases
        // onRequestSuccess rewrites both tables.
        if(dbHelper.numberRowsCount("Social_Follow")>0){
            tableSelected="Social_Follow";
            showFavType("Social_Follow", "");
            jpr.sendPostRequest(mgr.FAV_SEARCH_URL, jobj.toString(), "fav_search");
        } else {
            // The HUD is created once and reused afterwards.
            if(mProgressHUD == null) {
                mProgressHUD = ProgressHUD.show(getActivity(), "Moment please..", true, true, null);
            } else {
                mProgressHUD.show();
            }
            jpr.sendPostRequest(mgr.FAV_SEARCH_URL, jobj.toString(), "fav_search");
        }

        return view;
    }
    public void showFavType(String table_name, String keyword) {
            // The cursor columns are read by position (0 id, 1 name, 2 email, 3 token) and stored
            // under the same keys the server response uses, so the adapter reads rows from either
            // source alike.
            Cursor cur=dbHelper.findFav(table_name,keyword);
            searchedList.clear();
            // An empty cursor leaves the list empty, and the notify below still runs, so old rows
            // disappear.
            if(cur.moveToFirst()){
                do{
                    String id=cur.getString(0);
                    String name=cur.getString(1);
                    String email=cur.getString(2);
                    String token=cur.getString(3);
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("" + mgr.Cons_User_Id, "" + id);
                    hashMap.put("" + mgr.Cons_User, "" + name);
                    hashMap.put("" + mgr.Cons_Email, "" + email);
                    hashMap.put("" + mgr.Cons_Token, "" + token);
                    searchedList.add(hashMap);
                }while(cur.moveToNext());
            }
            mAdapter.notifyDataSetChanged();
        cur.close();
    }
    public void onSearchContainerClicked(){

        // The guard stops a second slide while the bar is already moved out.
        if (!isAnimationOccures) {
            _searchCombo.setLayoutParams(initParams);
            // inFromRightAnimation sets isAnimationOccures as a side effect, which closes the
            // guard as soon as the first slide starts.
            _cancelHolder.setAnimation(inFromRightAnimation());
            // The shift is the container's x minus the bar's x, plus 40 px. For example, a
            // container at 300 and a bar at 20 give 280 + 40 = 320 px to the right.
            int movabledistance = (int)(_searchContainer.getX()-_searchCombo.getX());
            TranslateAnimation animation = new TranslateAnimation(0.0f, movabledistance+40,
                    0.0f, 0.0f);
            animation.setDuration(500);
            // Without fill-after the bar snaps back when the animation ends. MyAnimationListener
            // then gives it full width with margins.
            animation.setFillAfter(false);
            animation.setAnimationListener(new MyAnimationListener());
            _searchCombo.startAnimation(animation);
            _cancelHolder.setVisibility(View.VISIBLE);
        }
    }
    private Animation inFromRightAnimation() {
        isAnimationOccures=true;
        // The cancel panel starts one parent width to the right (+1.0) and ends in place, over 300
        // ms with acceleration.
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(300);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }
    public void performSearch(){
        Log.e("Perform Search","search:"+searchBox.getText().toString());
        // Filters whichever tab is active by the current text.
        showFavType(tableSelected, searchBox.getText().toString());
    }
    public boolean isValid(){
        // Only fully empty text is invalid. Whitespace-only text passes.
        boolean isValid=true;
        if(searchBox.getText().toString().equals("")){
            isValid=false;
        }
        return isValid;
    }
    public String getData(){
        // Builds a body with the search text, mgr.to, mgr.from and the user id. If JSON building
        // fails, it returns the empty string.
        String data="";
        try {
            JSONObject obj=new JSONObject();
            obj.put("key", searchBox.getText().toString());
            obj.put("to", mgr.to);
            obj.put("from",mgr.from);
            obj.put(mgr.Cons_User_Id, mgr.getAppPrefeb(mgr.Cons_User_Id));
            data=obj.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return data;
    }
    @Override
    public void onRequestSuccess(String result) {
        try{
            // The HUD is dismissed first, for every response, including non-200 or unparsable
            // ones.
            if(mProgressHUD != null){
                mProgressHUD.dismiss();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        try{
            JSONObject jResp = new JSONObject(result);
            // "result" holds JSON as a string and is parsed a second time. Its status_code gates
            // all handling, and any code other than 200 is dropped without notice.
            JSONObject jResult = new JSONObject(jResp.getString("result"));
            if(jResult.getInt("status_code") == 200){
                if(jResp.getString("type").equals("fav_search")){
                    // Both arrays come from the first element of "response". A missing key throws
                    // before the delete calls below, so the cached tables stay as they were.
                    JSONArray jsonArrayFollow =jResult.getJSONArray("response").getJSONObject(0).getJSONArray("follower");
                    JSONArray jsonArrayFollowing =jResult.getJSONArray("response").getJSONObject(0).getJSONArray("following");
                    // Both tables are wiped and refilled, so the local cache matches the server
                    // lists.
                    if(dbHelper.numberRowsCount("Social_Follow")>0){
                        dbHelper.delAllRecords("Social_Follow");
                    }
                    if(dbHelper.numberRowsCount("Social_Following")>0){
                        dbHelper.delAllRecords("Social_Following");
                    }
                        // If the follower array is empty, Social_Follow stays empty after the
                        // delete.
                        if(jsonArrayFollow.length() > 0){
                            // Followers are also added to searchedList here, but the showFavType
                            // call below clears the list and rebuilds it from the current tab's
                            // table, so the screen follows the tables.
                            searchedList.clear();
                            for(int i=0; i<jsonArrayFollow.length(); i++) {
                                JSONObject followObj=jsonArrayFollow.getJSONObject(i);
                                String id = followObj.getString("" + mgr.Cons_User_Id);
                                String name = followObj.getString("" + mgr.Cons_User);
                                String email = followObj.getString("" + mgr.Cons_Email);
                                String token = followObj.getString("" + mgr.Cons_Token);
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("" + mgr.Cons_User_Id, "" + id);
                                hashMap.put("" + mgr.Cons_User, "" + name);
                                hashMap.put("" + mgr.Cons_Email, "" + email);
                                hashMap.put("" + mgr.Cons_Token, "" + token);
                                searchedList.add(hashMap);
                                dbHelper.insertFollow(name, id, email, token);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                        if(jsonArrayFollowing.length() > 0){
                        // Following rows only go to the database.
                        for(int i=0; i<jsonArrayFollowing.length(); i++) {
                            JSONObject followObj=jsonArrayFollowing.getJSONObject(i);
                            String id = followObj.getString("" + mgr.Cons_User_Id);
                            String name = followObj.getString("" + mgr.Cons_User);
                            String email = followObj.getString("" + mgr.Cons_Email);
                            String token = followObj.getString("" + mgr.Cons_Token);
                            dbHelper.insertFollowing(name, id, email, token);
                        }
                    }
                    // The list shows the tab in use, as refreshed, also when it became empty.
                    showFavType(tableSelected, searchBox.getText().toString());
                }
                if(jResp.getString("type").equals("user_networks")){
                    JSONArray jsonArray = jResult.getJSONArray("response");
                    // user_info and network_info are read from the first response element. The
                    // parsed User is left on mgr.userDetails, and bndl, filled by the row click,
                    // becomes Tab_Profile's arguments.
                    JSONObject userInfo = jsonArray.getJSONObject(0).getJSONObject("user_info");
                    JSONArray networkArray = jsonArray.getJSONObject(0).getJSONArray("network_info");
                    User userDetails = new User();
                    userDetails.parsePersonalDetails(userInfo);
                    userDetails.parseNetworkListResponse(networkArray);
                    mgr.userDetails = userDetails;
                    Tab_Profile tab_profile = new Tab_Profile();
                    tab_profile.setArguments(bndl);
                    loadNextFragment(tab_profile);
                }
                if(jResp.getString("type").equals("update_follow")){
                    // After a follow change, the whole fav_search runs again, so both tabs reload
                    // from the server.
                    jpr.sendPostRequest(mgr.FAV_SEARCH_URL, jobj.toString(), "fav_search");
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onRequestFailed(String type) {

    }
    /***************** ANIMATION RELATED FUNCTIONS *************************************/
    public void searchInitAnimation(){
        // Clearing the flag lets the next tap on the search container slide again. clearAnimation
        // stops a slide still in progress.
        isAnimationOccures=false;
        _searchCombo.clearAnimation();
        _searchCombo.setLayoutParams(initParams);
        _cancelHolder.setVisibility(View.GONE);
    }
    /***************** ANIMATION CLASSES *************************************/
    private class MyAnimationListener implements Animation.AnimationListener{
        @Override
        public void onAnimationStart(Animation animation) {

        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // The new params use full width, keep the measured height, and add margins of 10 px
            // left and 20 px right.
            _searchCombo.clearAnimation();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    _searchCombo.getHeight() );
            lp.setMargins(10, 0, 20, 0);
            _searchCombo.setLayoutParams(lp);
        }
        @Override
        public void onAnimationRepeat(Animation animation) {}
    }
    public void requestFollowUnfollow(String friendID){
        // This local jobj shadows the field, so the fav_search body stays unchanged.
        JSONObject jobj = new JSONObject();
        try{
            // On the Follow tab the row is a follower, so that row's id is user_id and the own id
            // is friend_id. On the Following tab the roles are reversed. matches() treats the
            // argument as a regex against the whole string. This literal has no special
            // characters, so it acts as equality.
            if(tableSelected.matches("Social_Follow")){
                jobj.put("friend_id", ""+mgr.getAppPrefeb(mgr.Cons_User_Id));
                jobj.put("user_id", ""+friendID);
            }else{
                jobj.put("friend_id", ""+friendID);
                jobj.put("user_id", "" + mgr.getAppPrefeb(mgr.Cons_User_Id));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // The update_follow response triggers a full refresh in onRequestSuccess.
        jpr.sendPostRequest(mgr.UPDATE_FOLLOW_URL, jobj.toString(), "update_follow");
    }
    public void requestUserNetworkList(){
        // The HUD is shown here so that onRequestSuccess can dismiss it when the response arrives.
        if(mProgressHUD == null) {
            mProgressHUD = ProgressHUD.show(getActivity(), "Moment please..", true, true, null);
        } else {
            mProgressHUD.show();
        }
        jpr.sendPostRequest(mgr.USER_SOCIAL_URL, getSelectedUserData(), "user_networks");
    }
    public String getSelectedUserData(){
        String data = "";
        try{
            JSONObject jobject = new JSONObject();
            // Reads the id stored by the row click. If none was stored, getString gives null and
            // "" + turns it into "null".
            jobject.put(mgr.Cons_User_Id, ""+bndl.getString(mgr.Cons_User_Id));
            jobject.put("my_id", ""+mgr.getAppPrefeb(mgr.Cons_User_Id));
            data = ""+jobject;
        }catch(Exception e){
            e.printStackTrace();
        }
        return data;
    }
    public void loadNextFragment(final Fragment tab) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // The transaction is added to the back stack, so Back returns to this list. It replaces
        // the host activity's frag_container.
        fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.frag_container, tab).commit();
    }
    public void showLoginAlertMsg(String _msg){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.alert));
        // The dialog has only a cancel button and is not cancelable by Back or by touching
        // outside.
        alertDialogBuilder
                .setMessage(_msg)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    public void slideRight(View v){
        // Moves the view right by 20% of the parent width in 500 ms. Fill-after keeps it shown
        // there, while its layout position stays unchanged.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.2f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(500);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        v.startAnimation(animation);
    }
    /*************************** ADAPTER CLASS *****************************************/
    public class SearchUserAdapter extends RecyclerView.Adapter<SearchUserAdapter.MyViewHolder> {
        /**
         * The same instance as the fragment's searchedList.
         */
        ArrayList<HashMap> arrayList;
        HashMap<String,String> userData;
        Activity act;
        AppManager manager;
        public class MyViewHolder extends RecyclerView.ViewHolder {
            CircleImageView row_proPic;
            AmarText token_text,userName;
            TextView delFavBtn;
            RelativeLayout row;
            String picUrl="";
            public MyViewHolder(View view) {
                super(view);
                row_proPic=(CircleImageView)view.findViewById(R.id.profile_image);
                token_text = (AmarText) view.findViewById(R.id.row_user_token);
                userName = (AmarText) view.findViewById(R.id.row_user_name);
                delFavBtn=(TextView)view.findViewById(R.id.delBtn);
                row=(RelativeLayout)view.findViewById(R.id.row_user_search);
            }
        }
        public SearchUserAdapter(Activity a, ArrayList<HashMap> list) {
            this.arrayList = list;
            userData = new HashMap<String, String>();
            manager = new AppManager(a);
            act = a;
        }
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_user_search, parent, false);
            return new MyViewHolder(itemView);
        }
        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final HashMap<String,String> h = arrayList.get(position);
            // Each rebind reapplies edit mode. In edit mode the delete button sends a follow
            // change for this row's id, and its meaning depends on tableSelected.
            if(editMode){
                holder.delFavBtn.setVisibility(View.VISIBLE);
                holder.delFavBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestFollowUnfollow(h.get(mgr.Cons_User_Id));
                    }
                });
            }else {
                holder.delFavBtn.setVisibility(View.GONE);
            }
                holder.token_text.setText("" + h.get(mgr.Cons_Token));
                holder.userName.setText(h.get(mgr.Cons_User).toString());
                holder.picUrl = mgr.USER_PRO_PIC_T_URL;
                // Tapping a row marks the profile as another user's, stores the row details in
                // bndl, and requests the network list. The user_networks response then opens
                // Tab_Profile.
                holder.row.setTag(h.get(mgr.Cons_User_Id));
                holder.row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mgr.PROFILE_MODE = mgr.PROFILE_OTHER;
                        bndl.putString(mgr.Cons_Token, h.get(mgr.Cons_Token).toString());
                        bndl.putString(mgr.Cons_User, h.get(mgr.Cons_User).toString());
                        bndl.putString(mgr.Cons_User_Id, h.get(mgr.Cons_User_Id).toString());
                        requestUserNetworkList();
                    }
                });

            try {
                // URL is picUrl + id + "_0.png" + imageTLastUrl + todays_millis. For id 42, the
                // path part reads "42_0.png" followed by the two suffix values. Load errors are
                // only logged.
                imgLoader.DisplayImage(holder.picUrl + h.get(mgr.Cons_User_Id) + "" +
                        "_0.png" + mgr.imageTLastUrl + mgr.todays_millis, holder.row_proPic);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        @Override
        public int getItemCount() {
            // The count follows the shared list, so it changes whenever showFavType or
            // onRequestSuccess refills it.
            return arrayList.size();
        }
    }
}
