/*
 * A fragment that lists the user's followers or followed users and starts a chat with the one
 * tapped. On creation it posts the stored user id to the favourites search endpoint.
 * onRequestSuccess then rewrites the local Social_Follow and Social_Following tables and fills
 * searchedList with followers. The Follow/Following toggle and every change to the search box
 * reload searchedList from the table named in tableSelected through showFavType. Tapping a row
 * posts a chat-create request, and its successful reply shows an alert and pops the back stack.
 * Both requests share one listener and are told apart by a "type" field in the reply.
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
import com.ralderio.android.lazyimagedownload.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.ralderio.android.amartools.AppManager.CHAT_CREATE_URL;
import static com.ralderio.android.amartools.AppManager.Cons_Email;
import static com.ralderio.android.amartools.AppManager.Cons_FRIEND_ID;
import static com.ralderio.android.amartools.AppManager.Cons_Token;
import static com.ralderio.android.amartools.AppManager.Cons_User;
import static com.ralderio.android.amartools.AppManager.Cons_User_Id;
import static com.ralderio.android.amartools.AppManager.FAV_SEARCH_URL;
import static com.ralderio.android.amartools.AppManager.USER_PRO_PIC_T_URL;

/**
 * Implementing the listener lets jpr report both the favourites and the chat-create replies back
 * into this fragment.
 */
public class CreateChat extends Fragment implements JSONPostRequest.JSONPostResponseListner{

    LinearLayout backBtn;
    Bundle bndl;
    AmarText _followBtn,_followingBtn,_cancelBtn;
    TextView clearText;
    RecyclerView recyclerView;
    RelativeLayout _searchCombo,_cancelHolder,_searchContainer;
    /**
     * The search bar's layout params as first inflated; onSearchContainerClicked and
     * searchInitAnimation restore them to undo the margins that MyAnimationListener sets.
     */
    ViewGroup.LayoutParams initParams;
    ProgressHUD mProgressHUD;
    /**
     * The adapter keeps a reference to searchedList, so showFavType and onRequestSuccess change
     * this list in place and then notify the adapter, rather than assigning a new list.
     */
    ArrayList<HashMap> searchedList,favList;
    ImageLoader imgLoader;
    AmarEditText searchBox;
    DBHelper dbHelper;
    /**
     * Holds "Social_Follow" or "Social_Following", the local table performSearch filters; the
     * Follow tab is selected first.
     */
    String tableSelected;
    JSONPostRequest jpr;
    AppManager mgr;
    SearchUserAdapter mAdapter;
    /**
     * Set true by inFromRightAnimation and cleared only by searchInitAnimation, so the search
     * slide cannot restart while the cancel pane is showing.
     */
    boolean isAnimationOccures = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_chat, container, false);

        jpr = new JSONPostRequest(this);
        mgr = new AppManager(getActivity());
        dbHelper = new DBHelper(getActivity());

        bndl = new Bundle();

        // The request body carries only the stored user id; if building it throws, the error is
        // logged and the request is still sent with whatever was put.
        JSONObject jobj = new JSONObject();
        try {
            jobj.put(Cons_User_Id, ""+mgr.getAppPrefeb(Cons_User_Id));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The HUD is reused if it already exists and is dismissed at the start of
        // onRequestSuccess.
        if(mProgressHUD==null) {
            mProgressHUD = ProgressHUD.show(getActivity(), "Moment please..", true, false, null);
        }else{
            mProgressHUD.show();
        }
        // onRequestSuccess branches on a "type" field of the reply, matching the tags "fav_search"
        // here and "chat_create" in requestCreateChat.
        jpr.sendPostRequest(FAV_SEARCH_URL,jobj.toString(),"fav_search");

        searchedList = new ArrayList<>();
        imgLoader = new ImageLoader(getActivity());

        _cancelHolder          = (RelativeLayout)view.findViewById(R.id.cc_cancelPan);
        _searchContainer       = (RelativeLayout)view.findViewById(R.id.cc_searchContainer);

        backBtn         = (LinearLayout)view.findViewById(R.id.cc_universal_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        _searchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchContainerClicked();
            }
        });

        _searchCombo       = (RelativeLayout)view.findViewById(R.id.cc_searchPan);
        // Captured before any animation runs, so it holds the untouched layout.
        initParams         = _searchCombo.getLayoutParams();
        _cancelBtn         = (AmarText)view.findViewById(R.id.cc_cancelBtn);
        clearText = (TextView)view.findViewById(R.id.cc_clearTextBtn);
        clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires onTextChanged, which hides this button again and
                // reloads the whole current table with an empty keyword.
                searchBox.setText("");
                clearText.setVisibility(View.GONE);
            }
        });

        searchBox          = (AmarEditText)view.findViewById(R.id.cc_search_name_text);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the search action is consumed; returning false for other actions leaves
                // them to the default handling.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    handled = true;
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
                // Runs on every edit, so the list is filtered live by the typed keyword through
                // performSearch.
                if(s.length()>0){
                    clearText.setVisibility(View.VISIBLE);
                }else{
                    clearText.setVisibility(View.GONE);
                }
                performSearch();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        _followBtn         = (AmarText)view.findViewById(R.id.cc_header_followBtn);
        tableSelected = "Social_Follow";
        _followBtn.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.fav_header_left_white_bg));
        _followBtn.setTextColor(getActivity().getResources().getColor(R.color.theme_color));
        _followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tableSelected = "Social_Follow";
                // Lists the whole table with an empty keyword; any text already in the search box
                // is not applied until it changes again.
                showFavType("Social_Follow","");

                //  TOUCH EFFECT FOR FOLLOW BUTTON
                _followBtn.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.fav_header_left_white_bg));
                _followBtn.setTextColor(getActivity().getResources().getColor(R.color.theme_color));
                _followingBtn.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.fav_header_right_color_bg));
                _followingBtn.setTextColor(Color.WHITE);
            }
        });

        _followingBtn      = (AmarText)view.findViewById(R.id.cc_header_followingBtn);
        _followingBtn.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.fav_header_right_color_bg));
        _followingBtn.setTextColor(Color.WHITE);
        _followingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tableSelected = "Social_Following";
                showFavType("Social_Following","");

                //  TOUCH EFFECT FOR FOLLOWING BUTTON
                _followBtn.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.fav_header_left_color_bg));
                _followBtn.setTextColor(Color.WHITE);
                _followingBtn.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.fav_header_right_white_bg));
                _followingBtn.setTextColor(getActivity().getResources().getColor(R.color.theme_color));
            }
        });
        _cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the search bar layout, hides the cancel pane and clears the animation
                // flag, so the container can be tapped to slide again.
                searchInitAnimation();
            }
        });

        recyclerView = (RecyclerView)view.findViewById(R.id.cc_fav_user_list);
        mAdapter     = new SearchUserAdapter(getActivity(),searchedList);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Adds an elastic over-scroll effect on vertical drag past either end of the list.
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    /**
     * Queries dbHelper.findFav and reads columns by index as id, name, email and token (0 to 3).
     * It turns each row into a map keyed by the same constants the server JSON uses, so the
     * adapter reads cached and fresh rows alike. The list is cleared before filling and the cursor
     * closed after notifying.
     */
    public void showFavType(String table_name,String keyword){
        Cursor cur = dbHelper.findFav(table_name,keyword);
        searchedList.clear();
        // moveToFirst is false for an empty result, so the loop is skipped and the list stays
        // empty.
        if (cur.moveToFirst()) {
            do {
                String id    = cur.getString(0);
                String name    = cur.getString(1);
                String email    = cur.getString(2);
                String token = cur.getString(3);
                HashMap<String,String> hashMap = new HashMap<>();
                // Concatenating with "" turns a NULL column, which Cursor.getString returns as
                // null, into the string "null" rather than storing null.
                hashMap.put(""+Cons_User_Id,""+id);
                hashMap.put(""+Cons_User,""+name);
                hashMap.put(""+Cons_Email,""+email);
                hashMap.put(""+Cons_Token,""+token);
                searchedList.add(hashMap);
            } while (cur.moveToNext());
        }
        mAdapter.notifyDataSetChanged();
        cur.close();
    }

    /**
     * Slides the cancel pane in from the right and moves the search bar sideways by the gap
     * between the container and the bar plus 40 px. With the container at x=200 and the bar at
     * x=50 the bar moves 150+40 = 190 px over 500 ms. The tap is ignored while isAnimationOccures
     * is true.
     */
    public void onSearchContainerClicked(){
        if(!isAnimationOccures){
            _searchCombo.setLayoutParams(initParams);
            // inFromRightAnimation also sets isAnimationOccures as a side effect, which is what
            // blocks a second tap.
            _cancelHolder.setAnimation(inFromRightAnimation());
            int movabledistance = (int)(_searchContainer.getX()-_searchCombo.getX());
            TranslateAnimation animation = new TranslateAnimation(0, movabledistance+40,
                    0, 0);
            animation.setDuration(500);
            // Without fill-after the bar snaps back when the translation ends; MyAnimationListener
            // then gives it its final size through new layout params.
            animation.setFillAfter(false);
            animation.setAnimationListener(new MyAnimationListener());
            _searchCombo.startAnimation(animation);
            _cancelHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts one full parent width to the right (1.0 relative to the parent) and ends at its own
     * place over 300 ms, speeding up as it goes.
     */
    private Animation inFromRightAnimation() {
        isAnimationOccures = true;
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0,     Animation.RELATIVE_TO_PARENT,  0.0f
        );
        inFromRight.setDuration(300);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    /**
     * Filters the currently selected table by the box text; called from both the search action and
     * every text change.
     */
    public void performSearch(){
        Log.e("Perform Search","search:"+searchBox.getText().toString());
        showFavType(tableSelected,""+searchBox.getText().toString());
    }

    /**
     * True for any non-empty text, including text made only of spaces.
     */
    public boolean isValid(){
        String key    = searchBox.getText().toString();
        if(!key.equals("")){
            return true;
        }
        return false;
    }

    /**
     * Builds a JSON body with the typed key, the static AppManager.to and from values and the
     * stored user id; returns "" if building fails.
     */
    public String getData(){
        String data  = "";
        try{
            JSONObject jobj = new JSONObject();
            jobj.put("key",searchBox.getText().toString());
            jobj.put("to",AppManager.to);
            jobj.put("from", AppManager.from);
            jobj.put(Cons_User_Id, mgr.getAppPrefeb(Cons_User_Id));
            data = jobj.toString();
        }catch (Exception e1){e1.printStackTrace();}
        return data;
    }


    @Override
    public void onRequestSuccess(String result) {
        try {
            // The dismissal has its own try so a failure here cannot stop the reply from being
            // parsed.
            if (mProgressHUD != null)
                mProgressHUD.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONObject jResp     = new JSONObject(result);
            // "result" holds JSON as a string, so it is parsed again to reach status_code; any
            // status other than 200 is ignored without notice.
            JSONObject jResult   = new JSONObject(jResp.getString("result"));
            int status_code      = jResult.getInt("status_code");
            if(status_code==200){
                if(jResp.getString("type").equals("fav_search")){
                    // Only the first element of the response array is read, and it must carry both
                    // a follower and a following array or the whole branch aborts into the catch.
                    JSONArray jsonArrayFollow    = jResult.getJSONArray("response").getJSONObject(0).getJSONArray("follower");
                    JSONArray jsonArrayFollowing = jResult.getJSONArray("response").getJSONObject(0).getJSONArray("following");
                    // Both tables are emptied before inserting, so after a successful reply they
                    // mirror the server lists exactly.
                    if (dbHelper.numberRowsCount("Social_Follow") > 0)
                        dbHelper.delAllRecords("Social_Follow");
                    if (dbHelper.numberRowsCount("Social_Following") > 0)
                        dbHelper.delAllRecords("Social_Following");
                    // Followers are appended to searchedList without clearing it; the list is
                    // empty when the fragment is created, so on first load it holds just the
                    // followers, matching the Follow tab shown first.
                    if(jsonArrayFollow.length()>0){
                        for(int i=0;i<jsonArrayFollow.length();i++){
                            JSONObject jObj   = jsonArrayFollow.getJSONObject(i);
                            String id           = jObj.getString(""+Cons_User_Id);
                            String name         = jObj.getString(""+Cons_User);
                            String email        = jObj.getString(""+Cons_Email);
                            String token        = jObj.getString(""+Cons_Token);
                            HashMap<String,String> hashMap = new HashMap<>();
                            hashMap.put(""+Cons_User_Id,""+id);
                            hashMap.put(""+Cons_User,""+name);
                            hashMap.put(""+Cons_Email,""+email);
                            hashMap.put(""+Cons_Token,""+token);
                            searchedList.add(hashMap);
                            dbHelper.insertFollow(name,id,email,token);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                    // Followed users go only into the database; they reach the screen when the
                    // Following tab calls showFavType.
                    if(jsonArrayFollowing.length()>0){
                        for(int i=0;i<jsonArrayFollowing.length();i++){
                            JSONObject jObj   = jsonArrayFollowing.getJSONObject(i);
                            String id           = jObj.getString(""+Cons_User_Id);
                            String name         = jObj.getString(""+Cons_User);
                            String email        = jObj.getString(""+Cons_Email);
                            String token        = jObj.getString(""+Cons_Token);
                            dbHelper.insertFollowing(name,id,email,token);
                        }
                    }
                }
                // The alert is built while the fragment is still attached, and then goBack pops
                // this fragment off the back stack.
                if(jResp.getString("type").equals("chat_create")){
                    showLoginAlertMsg(""+getString(R.string.create_chat_wait_for_response_msg));
                    goBack();
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(String failureResponse) {
        try{
            // The alert is posted through runOnUiThread so the dialog is shown on the UI thread.
            // An exception here, such as getActivity returning null after detach, is caught and
            // logged.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    showLoginAlertMsg(""+getString(R.string.internet_connection_error));
                }
            });
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Binds each user map to a row showing name, token and profile picture, and turns a tap into a
     * chat-create request through the enclosing fragment.
     */
    public class SearchUserAdapter extends RecyclerView.Adapter<SearchUserAdapter.MyViewHolder> {

        ArrayList<HashMap> arrayList;
        HashMap<String, String> userData;
        AppManager manager;
        Activity act;

        public class MyViewHolder extends RecyclerView.ViewHolder {

            CircleImageView row_proPic;
            RelativeLayout row;
            AmarText userName,token_text;
            String picUrl;

            public MyViewHolder(View view) {
                super(view);

                row_proPic         = (CircleImageView)view.findViewById(R.id.profile_image);
                token_text         = (AmarText)view.findViewById(R.id.row_user_token);
                userName           = (AmarText)view.findViewById(R.id.row_user_name);
                row                = (RelativeLayout)view.findViewById(R.id.row_user_search);

                picUrl = "";
            }

        }

        public SearchUserAdapter(Activity activity,ArrayList<HashMap> arrayList) {
            this.arrayList = arrayList;
            userData = new HashMap<>();
            manager  = new AppManager(activity);
            act = activity;
        }

        @Override
        public CreateChat.SearchUserAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user_search, parent, false);
            return new CreateChat.SearchUserAdapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final CreateChat.SearchUserAdapter.MyViewHolder holder, int position) {
            // Rows hold the same keys whether filled from the server reply or from showFavType.
            final HashMap<String, String> h = arrayList.get(position);
            holder.token_text.setText(h.get(Cons_Token));
            holder.userName.setText(h.get(Cons_User));
            holder.picUrl = USER_PRO_PIC_T_URL;
            holder.row.setTag(h.get(Cons_User_Id));
            // h is captured per bind, so a tap on a recycled row uses the user id bound to it most
            // recently.
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestCreateChat(h.get(Cons_User_Id));
                }
            });

            try{
                // Builds the picture URL as base + user id + "_0.png" + AppManager.imageTLastUrl +
                // AppManager.todays_millis. For id 42 that is USER_PRO_PIC_T_URL + "42_0.png"
                // followed by the two AppManager values. Load errors are logged and the row keeps
                // its current image.
                imgLoader.DisplayImage(holder.picUrl+h.get(Cons_User_Id)+"_0.png"+ AppManager.imageTLastUrl+AppManager.todays_millis,holder.row_proPic);
            }catch (Exception e){e.printStackTrace();}
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }
    }

    /**
     * When the slide ends, the bar is given full parent width at its current height, with a 10 px
     * left and 20 px right margin, replacing initParams until searchInitAnimation restores them.
     */
    private class MyAnimationListener implements Animation.AnimationListener {
        public void onAnimationEnd(Animation animation) {
            _searchCombo.clearAnimation();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    _searchCombo.getHeight());

            lp.setMargins(10,0, 20, 0);
            _searchCombo.setLayoutParams(lp);
        }
        public void onAnimationRepeat(Animation animation) {
        }
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Undoes onSearchContainerClicked: stops any running slide, restores the first layout and
     * hides the cancel pane.
     */
    public void searchInitAnimation(){
        isAnimationOccures = false;
        _searchCombo.clearAnimation();
        _searchCombo.setLayoutParams(initParams);
        _cancelHolder.setVisibility(View.GONE);
    }

    /**
     * Unlike the first load, a HUD created here can be cancelled by the user; the reply arrives in
     * onRequestSuccess under the "chat_create" tag.
     */
    public void requestCreateChat(String friend_id){
        if(mProgressHUD==null){
            mProgressHUD = ProgressHUD.show(getActivity(),"moment please",true,true,null);
        }else{
            mProgressHUD.show();
        }
        jpr.sendPostRequest(CHAT_CREATE_URL,getSelectedUserData(friend_id),"chat_create");
    }

    /**
     * Body with the stored user id and the chosen friend id; ""+jobj gives its JSON text, and ""
     * is returned if building fails, which requestCreateChat still sends.
     */
    public String getSelectedUserData(String friend_id){
        String strData = "";
        try{
            JSONObject jobj = new JSONObject();
            jobj.put(Cons_User_Id,mgr.getAppPrefeb(Cons_User_Id));
            jobj.put(Cons_FRIEND_ID,friend_id);
            strData =""+jobj;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return strData;
    }

    public void loadNextFragment(Fragment frg){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Replaces the contents of frag_container and records the step on the back stack, so Back
        // returns here.
        fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.frag_container,frg).commit();
    }

    /**
     * The dialog cannot be dismissed by touching outside or pressing Back; only its cancel button
     * closes it.
     */
    public void showLoginAlertMsg(String Message){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.alert_title));
        alertDialogBuilder
                .setMessage(Message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.cancel_btn),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Pops the top entry of the activity's fragment back stack, leaving this screen.
     */
    public void goBack(){
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
