/*
 * Shows a nearby user's profile from the fragment's arguments in a pull-to-zoom scroll view. It
 * offers three actions: send a drink offer, send a dislike, or open that user's profile. Each
 * action shows a progress HUD and posts a JSON body through JSONPostRequest with a type tag.
 * onRequestSuccess dismisses the HUD, unwraps the nested result object and branches on its
 * status_code. Depending on the code and type it opens a profile or chat fragment, or shows an
 * alert. Fragment changes go through loadNextFragment onto the back stack, so goBack returns here.
 */
package com.ralderio.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ecloud.pulltozoomview.PullToZoomScrollViewEx;
import com.ralderio.android.amartools.AmarText;
import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.amartools.JSONPostRequest;
import com.ralderio.android.amartools.ProgressHUD;
import com.ralderio.android.amartools.User;
import com.ralderio.android.lazyimagedownload.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearByContactFound extends Fragment implements JSONPostRequest.JSONPostResponseListner
{
    /**
     * headView, zoomView and contentView are inflated by loadViewForCode; the lookups in
     * onCreateView depend on them being set first.
     */
    PullToZoomScrollViewEx scrollView;
    View contentView, headView, zoomView;

    /**
     * Created on first use and reused by every request after that.
     */
    ProgressHUD mProgressHUD;
    JSONPostRequest jpr;
    AppManager mgr;
    RelativeLayout header;
    ImageLoader imgLoader;
    LinearLayout contrainer;
    AmarText _name, _token, _followers;
    /**
     * pro_pic is bound inside loadViewForCode, not in onCreateView.
     */
    ImageView pro_pic, offerBtn, profileBtn, dislikeBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_near_by_contact_found, container, false);

        mgr = new AppManager(getActivity());
        jpr = new JSONPostRequest(this);
        imgLoader=new ImageLoader(getActivity());
        // The arguments must be read before anything below uses bndl; they carry the other user's
        // id, name, distance and follower count.
        bndl = getArguments();

        // Must run before pro_pic gets its listener and before headView and contentView are
        // searched, or those references would still be null.
        loadViewForCode(view);

        scrollView = (PullToZoomScrollViewEx) view.findViewById(R.id.scroll_view);

        // Square header sized to the screen width
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int mScreenWidth = metrics.widthPixels;
        // Passing the screen width as both width and height makes the zoom header a square, e.g.
        // 1080 x 1080 pixels on a 1080-pixel-wide screen.
        scrollView.setHeaderLayoutParams(new LinearLayout.LayoutParams(mScreenWidth, mScreenWidth));

        LinearLayout uniBack = (LinearLayout) view.findViewById(R.id.universal_back);
        uniBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        _name = (AmarText) headView.findViewById(R.id.near_userName);
        _token = (AmarText) headView.findViewById(R.id.near_tokenText);
        _followers = (AmarText) headView.findViewById(R.id.near_followerCount);

        // Tapping the big picture opens the profile, just like the profile button.
        pro_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestUserNetworkList();
            }
        });

        offerBtn = (ImageView) contentView.findViewById(R.id.drinkOfferBtn);
        offerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendDrinkRequest();
            }
        });

        profileBtn = (ImageView) contentView.findViewById(R.id.drinkProfileBtn);
        profileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestUserNetworkList();
            }
        });

        dislikeBtn = (ImageView) contentView.findViewById(R.id.drinkDenieBtn);
        dislikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendDislikeRequest();
            }
        });

        // A null argument bundle or a missing view makes this throw; the catch only prints the
        // trace, so labels and picture may stay empty.
        try {
            _name.setText(bndl.getString(AppManager.Cons_User));
            _token.setText(bndl.getString("distance"));
            _followers.setText(bndl.getString("followers"));

            // For user id 42 the file part of the URL reads "42_0.png", followed by the static
            // suffix and todays_millis.
            String url = AppManager.USER_PRO_PIC_URL + bndl.getString(AppManager.Cons_User_Id) + "_0.png" + AppManager.imageLastUrl + "" + AppManager.todays_millis;
            imgLoader.DisplayImage(url, pro_pic);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return view;
    }


    /**
     * Inflates the three parts with no parent and attaches them through the scroll view's own
     * setters; this assigns the headView, zoomView, contentView and pro_pic fields.
     */
    private void loadViewForCode(View view) {
        PullToZoomScrollViewEx scrollView = (PullToZoomScrollViewEx) view.findViewById(R.id.scroll_view);
        headView = LayoutInflater.from(getActivity()).inflate(R.layout.drink_head_view, null, false);
        zoomView = LayoutInflater.from(getActivity()).inflate(R.layout.drink_zoom_view, null, false);
        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.drink_content_view, null, false);
        pro_pic = (ImageView) zoomView.findViewById(R.id.near_bannerImage);
        scrollView.setHeaderView(headView);
        scrollView.setZoomView(zoomView);
        scrollView.setScrollContentView(contentView);
    }

    Bundle bndl;

    public void sendDislikeRequest()
    {
        // Creates the HUD on the first request and re-shows the same one later; onRequestSuccess
        // dismisses it.
        if (mProgressHUD == null) {
            mProgressHUD = ProgressHUD.show(getActivity(), "Moment please..", true, true, null);
        } else {
            mProgressHUD.show();
        }

        // The type tag "dislike_request" is matched against the response's type field in
        // onRequestSuccess.
        jpr.sendPostRequest(AppManager.USER_DISLIKE_URL, getUserData(), "dislike_request");
    }

    public void sendDrinkRequest()
    {
        if (mProgressHUD == null) {
            mProgressHUD = ProgressHUD.show(getActivity(), "Moment please..", true, true, null);
        } else {
            mProgressHUD.show();
        }

        // Uses the same friend_id payload as the dislike request, tagged "drink_request".
        jpr.sendPostRequest(AppManager.ADD_DRINK_URL, getUserData(), "drink_request");
    }


    public void requestUserNetworkList()
    {
        if (mProgressHUD == null) {
            mProgressHUD = ProgressHUD.show(getActivity(), "Moment please..", true, true, null);
        } else {
            mProgressHUD.show();
        }

        // Uses the other payload, from getSelectedUserData, with keys in a different layout,
        // tagged "user_networks".
        jpr.sendPostRequest(AppManager.USER_SOCIAL_URL, getSelectedUserData(), "user_networks");
    }

    public void goBack()
    {
        // Pops the top back-stack entry, which loadNextFragment pushes for each screen it opens.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onRequestSuccess(String result) {

        try
        {
            // The HUD is dismissed before parsing, so it goes away whatever the status code turns
            // out to be.
            if (mProgressHUD != null) {
                mProgressHUD.dismiss();
            }

        } catch(Exception e)
        {
            e.printStackTrace();
        }

        try {
            JSONObject jResp    = new JSONObject(result);
            // The "result" field holds a JSON object encoded as a string, so it is parsed a second
            // time.
            JSONObject jResult  = new JSONObject(jResp.getString("result"));

            // 200 dispatches on type, 202 shows the server's msg text, 204 opens a chat, and any
            // other code shows a generic alert.
            if(jResult.getInt("status_code") == 200)
            {
                if (jResp.getString("type").equals("user_networks")) {
                    JSONArray jsonArray = jResult.getJSONArray("response");

                    // Only the first element of response is used: its user_info fills the personal
                    // details and its network_info fills the network list.
                    JSONObject userInfo = jsonArray.getJSONObject(0).getJSONObject("user_info");
                    JSONArray networkArray = jsonArray.getJSONObject(0).getJSONArray("network_info");

                    User userDetails = new User();
                    userDetails.parsePersonalDetails(userInfo);
                    userDetails.parseNetworkListResponse(networkArray);

                    // Stored in static AppManager fields, from which the next fragment can read
                    // them; PROFILE_OTHER marks the profile as another user's.
                    AppManager.userDetails = userDetails;
                    AppManager.PROFILE_MODE = AppManager.PROFILE_OTHER;

                    Tab_Profile tfp = new Tab_Profile();
                    // Reuses this fragment's own arguments, so the profile screen sees the same
                    // user id and name.
                    tfp.setArguments(bndl);

                    loadNextFragment(tfp);
                }

                if (jResp.getString("type").equals("drink_request")) {
                    try {
                        // runOnUiThread runs the dialog code at once on the UI thread or posts it
                        // there from any other thread. getActivity() is null once the fragment is
                        // detached, hence the NullPointerException catch.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoginAlertMsg("Drink request sent.");
                            }
                        });
                    } catch (NullPointerException ne) {
                        ne.printStackTrace();
                    }
                }

                if (jResp.getString("type").equals("dislike_request")) {

                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoginAlertMsg("Dislike request sent.");
                            }
                        });
                    } catch (NullPointerException ne) {
                        ne.printStackTrace();
                    }
                }
            }
            else if(jResult.getInt("status_code") == 202)
            {
                try
                {
                    // Declared final so the runnable below can capture it.
                    final String msg = jResult.getString("msg");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoginAlertMsg("" + msg);
                        }
                    });
                } catch(Exception ne) {
                    ne.printStackTrace();
                }
            }
            else if(jResult.getInt("status_code") == 204)
            {
                // Start Chat
                Bundle bndl1 = new Bundle();
                try {
                    JSONObject jsonObject = jResult.getJSONArray("response").getJSONObject(0);
                    // The chat arguments hold the other user's id from this fragment's arguments
                    // and the chat id taken from the first element of response.
                    bndl1.putString(AppManager.Cons_User_Id, bndl.getString(AppManager.Cons_User_Id));
                    bndl1.putString(AppManager.Cons_Chat_Id, "" + jsonObject.getString(AppManager.Cons_Chat_Id));

                    ChatPage cp = new ChatPage();
                    cp.setArguments(bndl1);

                    loadNextFragment(cp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            {
                try
                {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoginAlertMsg("Something went wrong.");
                        }
                    });
                } catch(NullPointerException ne) {
                    ne.printStackTrace();
                }
            }
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }

    public void showLoginAlertMsg(String msg)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Alert");
        // The dialog cannot be dismissed by back or an outside tap; the single negative button is
        // the only way to close it.
        alertDialogBuilder.setMessage(msg).setCancelable(false).setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    @Override
    public void onRequestFailed(String type) {

    }

    /**
     * Builds the body for the network request: the other user's id under the Cons_User_Id key and
     * the user's own id under "my_id". On any exception it returns the empty starting string.
     */
    public String getSelectedUserData()
    {
        String postCodeFin = "";
        try
        {
            JSONObject user = new JSONObject();
            user.put(AppManager.Cons_User_Id, "" + bndl.getString(AppManager.Cons_User_Id));
            user.put("my_id", "" + mgr.getAppPrefeb(AppManager.Cons_User_Id));

            postCodeFin = "" + user;

        } catch(Exception e)
        {
            e.printStackTrace();
        }

        return postCodeFin;
    }

    /**
     * Builds the body for drink and dislike requests with the keys reversed from
     * getSelectedUserData. The other user's id goes under "friend_id" and the user's own id under
     * Cons_User_Id; for other id 42 the body contains "friend_id":"42".
     */
    public String getUserData()
    {
        String postCodeFin = "";
        try
        {
            JSONObject user = new JSONObject();
            user.put("friend_id", "" + bndl.getString(AppManager.Cons_User_Id));
            user.put(AppManager.Cons_User_Id, "" + mgr.getAppPrefeb(AppManager.Cons_User_Id));

            postCodeFin = "" + user;

        } catch(Exception e)
        {
            e.printStackTrace();
        }

        return postCodeFin;
    }


    public void loadNextFragment(Fragment frg)
    {
        FragmentManager man = getActivity().getSupportFragmentManager();
        // addToBackStack(null) before replace makes the back button or goBack return to this
        // fragment in frag_container.
        man.beginTransaction().addToBackStack(null).replace(R.id.frag_container, frg).commit();
    }
}
