/*
 * Shows a user profile in a fragment: a pull-to-zoom header with a pager of up to five profile
 * pictures and page dots, the user's name, token, follower count and bio, and a grid of social
 * network icons. The global AppManager.PROFILE_MODE chooses between the signed-in user's own
 * profile and another user's profile. On the own profile, pictures can be replaced by picking,
 * cropping and uploading. On another user's profile, the screen offers follow, block and report.
 * JSON requests go through JSONPostRequest, and each reply comes back to onRequestSuccess or
 * onRequestFailed tagged with the type string it was sent with; picture downloads and the upload
 * run in AsyncTasks that post view changes back to the activity. onCreateView must find every view
 * before the mode setup runs, and the shared counter field ties each social-grid builder to its
 * per-cell loader.
 */
package com.ralderio.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ecloud.pulltozoomview.PullToZoomScrollViewEx;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.ralderio.android.amartools.AmarText;
import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.amartools.DBHelper;
import com.ralderio.android.amartools.JSONPostRequest;
import com.ralderio.android.amartools.ProgressHUD;
import com.ralderio.android.lazyimagedownload.FileCache;
import com.ralderio.android.lazyimagedownload.ImageLoader;
import com.ralderio.android.lazyimagedownload.MemoryCache;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing the listener lets onCreateView pass this fragment to JSONPostRequest, so each reply
 * returns through onRequestSuccess or onRequestFailed with the type string given to
 * sendPostRequest, such as network_list, update_follow or block_user.
 */
public class Tab_Profile extends Fragment implements JSONPostRequest.JSONPostResponseListner {
    Bundle bndl;
    ImageView _moreBtn, _settingBtn, proBack, preview;
    AmarText aboutText;
    LinearLayout bioPanel;
    CropImageView civ;
    RelativeLayout cropLayout;
    LinearLayout cropBack;
    Button ciBtn;
    /**
     * The picture view of the pager page last tapped; the crop button writes the finished bitmap
     * into it before the upload starts, so the new picture shows at once.
     */
    ImageView selectedImageview;
    AmarText userName, userToken, followersText, title;
    TextView t0, t1, t2, t3, t4, followBtn, tokenBtn;
    AppManager manager;
    DBHelper dbHelper;
    JSONPostRequest jpr;
    ProgressHUD mProgressBar;
    CustomPagerAdapterOther mCustomPagerAdapterOther;
    /**
     * Slot of the tapped picture as a decimal string from "0" to "4", set by a pager tap and read
     * by the crop button; it stays null until a page has been tapped, and the crop overlay only
     * opens after such a tap.
     */
    String imageClicked;
    ScrollView scroll;
    View headView, zoomView, contentView;
    int hasImages = 0;
    String userId;
    ImageLoader imgLoader;
    LinearLayout uniBack;
    PullToZoomScrollViewEx scrollView;
    boolean followingClicked = false;

    FileCache fc;
    HashMap<String, String> pro_pic_url, imageDownStatus;
    HashMap<String, Bitmap> hBmp, otherUserBmp;
    /**
     * Filled by the download tasks with bitmaps keyed "pro_" plus the part of the picture URL
     * between its first "=" and first "&".
     */
    MemoryCache memoryCache;
    /**
     * The five page-dot views, indexed by pager position; switchNavigatorColor colours them, and
     * hideIndicator and showIndicator hide or show them according to the size of proPicList.
     */
    TextView[] mTxt;
    ViewPager mViewPager;
    /**
     * Cursor into the social list, reset to 0 by each grid builder and advanced by the per-cell
     * loaders, so cells fill in list order across rows.
     */
    int counter = 0, width, height;
    AppManager mgr;
    /**
     * Picture bitmaps for the pager; in self mode the adapter wraps this very list, and in other
     * mode it tracks the pictures found so the dots match the page count.
     */
    ArrayList<Bitmap> proPicList;
    /**
     * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
     */
    private int PICK_IMAGE_REQUEST = 1, REQUEST_CAMERA = 2;
    /**
     * Content Uri created by openCamera for the camera to write into; onActivityResult reads it
     * back and takes the capture from this Uri rather than from the returned Intent.
     */
    Uri imageUri;
    /**
     * Request code for the joint camera and storage permission request, matched in
     * onRequestPermissionsResult.
     */
    public static final int LOC_PER = 11;

    /**
     * Only RESULT_OK results go on, so a cancelled camera or gallery leaves the screen as it was.
     * Both sources end in launchImageCropping: the camera with the Uri saved by openCamera, the
     * gallery with the Uri carried in the reply. Any other request code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                Uri selectedImageUri = imageUri;
                launchImageCropping(selectedImageUri);
            } else if (requestCode == PICK_IMAGE_REQUEST) {
                Uri selectedImageUri = data.getData();
                launchImageCropping(selectedImageUri);
            }
        }


    }

    /**
     * Loads the picked image into the crop view off the UI thread and shows the crop overlay. The
     * crop button's handler in onCreateView finishes the change, while crop_back only hides the
     * overlay again.
     */
    public void launchImageCropping(Uri uri) {

        civ.setFixedAspectRatio(true);
        civ.setImageUriAsync(uri);
        cropLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates the header, zoom and content layouts into headView, zoomView and contentView and
     * installs them in the pull-to-zoom view. Every later lookup of header, pager and bio views in
     * onCreateView reads these fields, so this call must come before them.
     */
    private void loadViewForCode(View view) {
        PullToZoomScrollViewEx scrollView = (PullToZoomScrollViewEx) view.findViewById(R.id.pro_scroll_view);
        headView = LayoutInflater.from(getActivity()).inflate(R.layout.profile_head_view, null, false);
        zoomView = LayoutInflater.from(getActivity()).inflate(R.layout.profile_zoom_view, null, false);
        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.profile_content_view, null, false);

        scrollView.setHeaderView(headView);
        scrollView.setZoomView(zoomView);
        scrollView.setScrollContentView(contentView);
    }

    /**
     * Creates the helpers, finds every view and sets its listener, then runs the self or other
     * profile setup. That setup changes the visibility of the token, follow, settings and more
     * buttons and fills the pager through mViewPager, so it comes after all of those views are
     * found.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tab__profile, container, false);
        imageDownStatus = new HashMap<>();
        dbHelper = new DBHelper(getActivity());
        imgLoader = new ImageLoader(getActivity());
        memoryCache = new MemoryCache();
        otherUserBmp = new HashMap<String, Bitmap>();
        proPicList = new ArrayList<>();
        jpr = new JSONPostRequest(this);
        bndl = getArguments();
        manager = new AppManager(getActivity());
        fc = new FileCache(getActivity());
        uniBack = (LinearLayout) view.findViewById(R.id.pro_universal_back);
        uniBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vc) {
                goBack();
            }
        });
        loadViewForCode(view);
        // The field refers to the same pull-to-zoom view that loadViewForCode configured through
        // its local variable.
        scrollView = (PullToZoomScrollViewEx) view.findViewById(R.id.pro_scroll_view);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // square header: screen width by screen width
        scrollView.setHeaderLayoutParams(new LinearLayout.LayoutParams(metrics.widthPixels, metrics.widthPixels));
        // The more button leads to the report and block choices; only onOtherProfileMode makes it
        // visible.
        _moreBtn = (ImageView) headView.findViewById(R.id.pro_moreBtn);
        _moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBlockReport();
            }
        });
        proBack = (ImageView) headView.findViewById(R.id.proBackImage);
        userName = (AmarText) headView.findViewById(R.id.profile_userName);
        userToken = (AmarText) headView.findViewById(R.id.profile_tokenText);
        followersText = (AmarText) headView.findViewById(R.id.profile_followersText);
        // Prefixing "" turns a missing argument into the text "null" rather than throwing;
        // updateUserDetails overwrites these texts later in both modes.
        userName.setText("" + bndl.get(AppManager.Cons_User));
        userToken.setText("" + bndl.get(AppManager.Cons_Token));
        aboutText = (AmarText) contentView.findViewById(R.id.pro_aboutText);
        bioPanel = (LinearLayout) contentView.findViewById(R.id.bioPan);
        userId = "" + bndl.get("" + AppManager.Cons_User_Id);
        title = (AmarText) view.findViewById(R.id.profile_title);
        followBtn = (TextView) headView.findViewById(R.id.pro_follow_btn);
        // The starting follow look comes from AppManager.userDetails when it is set; followBtn
        // itself is only made visible in other-profile mode.
        if (AppManager.userDetails != null)
            if (AppManager.userDetails.isFollowed()) {
                followBtn.setText(getString(R.string.unfollow));
                followBtn.setTextColor(Color.parseColor("#000000"));
                followBtn.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_following));
            } else {
                followBtn.setText(getString(R.string.follow));
                followBtn.setTextColor(Color.parseColor("#ffffff"));
                followBtn.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_follow));
            }

        // A tap acts locally first. It moves the follower count by one, swaps the text, colour and
        // background, flips the flag, shows the new count and then sends the request. With 10
        // followers and not following, a tap shows 11 and the unfollow look. onRequestSuccess has
        // no branch for the update_follow type, so the reply changes nothing further.
        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppManager.userDetails.isFollowed()) {
                    AppManager.userDetails.noOfFollower--;
                    followBtn.setText(getString(R.string.follow));
                    followBtn.setTextColor(Color.parseColor("#ffffff"));
                    followBtn.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_follow));

                } else {
                    AppManager.userDetails.noOfFollower++;
                    followBtn.setText(getString(R.string.unfollow));
                    followBtn.setTextColor(Color.parseColor("#000000"));
                    followBtn.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_following));
                }
                AppManager.userDetails.setFollowed(!AppManager.userDetails.isFollowed());
                followersText.setText("" + AppManager.userDetails.noOfFollower);
                requestFollowUnfollow();

            }
        });

        // A second AppManager, read by getData and sendBlockRequest for the signed-in user's id,
        // just as manager is read elsewhere.
        mgr = new AppManager(getActivity());
        mTxt = new TextView[5];
        pro_pic_url = new HashMap<>();
        t0 = (TextView) headView.findViewById(R.id.tut0_text);
        t1 = (TextView) headView.findViewById(R.id.tut1_text);
        t2 = (TextView) headView.findViewById(R.id.tut2_text);
        t3 = (TextView) headView.findViewById(R.id.tut3_text);
        t4 = (TextView) headView.findViewById(R.id.tut4_text);
        // The settings button opens SettingFragment through loadNextFragment; only self mode shows
        // it.
        _settingBtn = (ImageView) view.findViewById(R.id.settingBtn);
        _settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingFragment settingFragment = new SettingFragment();
                loadNextFragment(settingFragment);
            }
        });

        mTxt[0] = t0;
        mTxt[1] = t1;
        mTxt[2] = t2;
        mTxt[3] = t3;
        mTxt[4] = t4;
        // The pager sits in the zoom view, so it scales with the pull gesture; it must be found
        // before the mode setup calls setPagerAdapter.
        mViewPager = (ViewPager) zoomView.findViewById(R.id.viewPager);
        // Opens the MyToken activity; self mode shows this button, and other mode makes it
        // invisible.
        tokenBtn = (TextView) headView.findViewById(R.id.pro_token_btn);
        tokenBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent mdl = new Intent(getActivity(), MyToken.class);
                startActivity(mdl);
            }
        });


        // The crop overlay starts hidden; launchImageCropping shows it, and the crop and back
        // buttons hide it.
        cropLayout = (RelativeLayout) view.findViewById(R.id.cropView);
        cropLayout.setVisibility(View.GONE);
        civ = (CropImageView) view.findViewById(R.id.cropImageView);
        ciBtn = (Button) view.findViewById(R.id.cropBtn);
        // Finishes a picture change for slot imageClicked. It hides the overlay, takes the crop
        // and scales it to 300 by 300 pixels without filtering, and evicts old copies. It then
        // shows the new bitmap in the tapped view and uploads it named as the signed-in user's id,
        // an underscore, the slot and ".png". Finally it restarts the picture downloads.
        ciBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropLayout.setVisibility(View.GONE);
                Bitmap bmpT = civ.getCroppedImage();
                Bitmap bmp = Bitmap.createScaledBitmap(bmpT, 300, 300, false);
                // Slot 0 also has a thumbnail URL, the one onOtherProfileMode shows behind the
                // pager, so its "thmb_" entry is evicted too.
                if (imageClicked.equals("0")) {
                    // The millisecond count as text without its first three digits; a 13-digit
                    // value keeps its last 10 digits, which still change from call to call.
                    String milis = "" + System.currentTimeMillis();
                    String profileImageUrl = AppManager.USER_PRO_PIC_T_URL + manager.getAppPrefeb(AppManager.Cons_User_Id) + "_" + imageClicked + ".png" + AppManager.imageTLastUrl + milis.substring(3);
                    // The eviction key is the text strictly between the URL's first "=" and first
                    // "&". If "=" sits at index 40 and "&" at index 52, substring(41, 52) keeps
                    // the eleven characters between them.
                    imgLoader.removeId("thmb_" + profileImageUrl.substring(profileImageUrl.indexOf("=") + 1, profileImageUrl.indexOf("&")));
                }
                String milis = "" + System.currentTimeMillis();
                String profileImageUrl = AppManager.USER_PRO_PIC_URL + manager.getAppPrefeb(AppManager.Cons_User_Id) + "_" + imageClicked + ".png" + AppManager.imageLastUrl + milis.substring(3);
                // The same key, prefixed "pro_", is cleared from the loader and removed from the
                // file cache, so the next load of this slot can come from neither.
                imgLoader.removeId("pro_" + profileImageUrl.substring(profileImageUrl.indexOf("=") + 1, profileImageUrl.indexOf("&")));
                fc.removeFile("pro_" + profileImageUrl.substring(profileImageUrl.indexOf("=") + 1, profileImageUrl.indexOf("&")));
                // The view shows the local bitmap immediately, while the upload runs on its own
                // task and downloadProImage starts its fetches straight after, without waiting for
                // the upload to end.
                selectedImageview.setImageBitmap(bmp);
                UploadImageDetails uid = new UploadImageDetails();
                uid.bmp = bmp;
                uid.imageName = manager.getAppPrefeb(AppManager.Cons_User_Id) + "_" + imageClicked + ".png";
                new ImageUploadTask().execute(uid);
                downloadProImage();
            }
        });
        cropBack = (LinearLayout) view.findViewById(R.id.crop_back);
        cropBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropLayout.setVisibility(View.GONE);
            }
        });
        // In self mode, a profile synced before shows its saved preferences again; otherwise
        // loadUserData fetches it. The social grid is then built from the statuses prepareSelfData
        // loaded from the database, without waiting for that fetch. Other mode builds the grid
        // from AppManager.userDetails.
        if (AppManager.PROFILE_MODE.equals(AppManager.PROFILE_SELF)) {
            onSelfProfileMode();
            if (AppManager.isSynchedProfile)
                updateUserDetails(manager.getAppPrefeb(AppManager.Cons_User),
                        manager.getAppPrefeb(AppManager.Cons_Token),
                        manager.getAppPrefeb(AppManager.Cons_Followers),
                        manager.getAppPrefeb(AppManager.Cons_ABOUT));
            else {
                loadUserData();
            }
            createSocialTableSelf(view);
        } else {
            onOtherProfileMode();
            createSocialTable(view);
        }
        // Dot colours follow onPageScrolled, whose position is the page at the left edge during a
        // drag, so the lit dot changes as a swipe crosses to the next page.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                switchNavigatorColor(position);
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        return view;

    }

    /**
     * Pops the activity's support back stack; this returns to the previous screen because
     * loadNextFragment adds each replacement to that stack.
     */
    public void goBack() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Sends friend_id, the viewed user, and user_id, the signed-in user, as text under type
     * update_follow. A failed put is printed, and the request still goes with whatever was put.
     */
    public void requestFollowUnfollow() {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("friend_id", "" + AppManager.userDetails.getUser_id());
            jobj.put("user_id", "" + manager.getAppPrefeb(AppManager.Cons_User_Id));
        } catch (Exception e) {
            e.printStackTrace();
        }
        jpr.sendPostRequest(AppManager.UPDATE_FOLLOW_URL, jobj.toString(), "update_follow");
    }

    /**
     * Copies each network's stored status from the database into manager.social_list_status, keyed
     * by network name, so loadNextDrawable can pick the plain or "d" icon for it.
     */
    public void prepareSelfData() {
        for (int i = 0; i < AppManager.social_list.size(); i++) {
            manager.social_list_status.put(AppManager.social_list.get(i), dbHelper.getColoumn(AppManager.social_list.get(i), "status"));
        }
    }

    /**
     * Self mode seeds five copies of the default image so the pager has five pages at once;
     * instantiateItem then loads each page from its own picture URL. It shows the token and
     * settings buttons, hides back and follow, fills the header from saved preferences and loads
     * the network statuses from the database.
     */
    public void onSelfProfileMode() {
        title.setText("Profile");
        proPicList.add(0, AppManager.defaultImage);
        proPicList.add(1, AppManager.defaultImage);
        proPicList.add(2, AppManager.defaultImage);
        proPicList.add(3, AppManager.defaultImage);
        proPicList.add(4, AppManager.defaultImage);
        setPagerAdapter();
        downloadProImage();
        uniBack.setVisibility(View.GONE);
        tokenBtn.setVisibility(View.VISIBLE);
        followBtn.setVisibility(View.GONE);
        _settingBtn.setVisibility(View.VISIBLE);
        updateUserDetails(manager.getAppPrefeb(AppManager.Cons_User), manager.getAppPrefeb(AppManager.Cons_Token),
                manager.getAppPrefeb(AppManager.Cons_Followers), manager.getAppPrefeb(AppManager.Cons_ABOUT));
        prepareSelfData();

    }

    /**
     * Other mode shows the thumbnail of picture 0 behind the pager until a page is built. It hides
     * all five dots while proPicList is empty, installs an empty adapter and lets
     * DownloadProfileImageAsynch add pages as pictures arrive. The header comes from
     * AppManager.userDetails, which must be set before this fragment opens in other mode.
     */
    public void onOtherProfileMode() {
        title.setText("Token");
        imgLoader.DisplayImage(AppManager.USER_PRO_PIC_T_URL + userId + "_0.png" + AppManager.imageTLastUrl + AppManager.todays_millis, proBack);
        proBack.setVisibility(View.VISIBLE);
        hideIndicator();
        setPagerAdapter();
        downloadProImage();
        new DownloadProfileImageAsynch().execute();
        tokenBtn.setVisibility(View.INVISIBLE);
        followBtn.setVisibility(View.VISIBLE);
        _settingBtn.setVisibility(View.GONE);
        _moreBtn.setVisibility(View.VISIBLE);
        updateUserDetails(AppManager.userDetails.getUser_name(), AppManager.userDetails.getUser_token(), "" + AppManager.userDetails.noOfFollower, AppManager.userDetails.getBiography());

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Replaces the content of frag_container and adds the step to the back stack, so Back or
     * goBack returns to this profile.
     */
    public void loadNextFragment(Fragment frg) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.frag_container, frg)
                .commit();
    }

    /**
     * Shows the progress HUD, reusing the same one after the first call; onRequestSuccess or
     * setPagerAdapter dismisses it. A failure to show it is printed, and the request is still sent
     * under type network_list.
     */
    public void loadUserData() {
        try {
            if (mProgressBar == null) {
                mProgressBar = ProgressHUD.show(getActivity(), "Moment please...", true, true, null);
            } else {
                mProgressBar.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        jpr.sendPostRequest(AppManager.USER_SOCIAL_URL, getData(), "network_list");
    }

    /**
     * Builds the request body with the viewed user's id from the arguments, under the Cons_User_Id
     * key, and the signed-in user's id as my_id. If building fails, the empty string is sent.
     */
    public String getData() {
        String data = "";
        try {
            JSONObject jobj = new JSONObject();
            jobj.put(AppManager.Cons_User_Id, "" + bndl.getString(AppManager.Cons_User_Id));
            jobj.put("my_id", "" + mgr.getAppPrefeb(AppManager.Cons_User_Id));
            data = "" + jobj;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Dismisses the HUD first for every reply. A reply is an outer object holding a "type" and a
     * "result" string that itself holds JSON; only a status_code of 200 is acted on, and any parse
     * failure is printed and dropped.
     */
    @Override
    public void onRequestSuccess(final String result) {
        Log.e("profile_network", "" + result);
        try {
            if (mProgressBar != null)
                mProgressBar.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            final JSONObject jResp = new JSONObject(result);
            JSONObject jResult = new JSONObject(jResp.getString("result"));
            if (jResult.getInt("status_code") == 200) {
                // For network_list, the first element of "response" holds user_info and
                // network_info. Each network maps status "1" to "" and anything else to "d", the
                // suffix loadNextDrawable appends to the icon name; a status of "0", for example,
                // gives "d". In self mode the same values are written to the database so
                // prepareSelfData finds them next time.
                if (jResp.getString("type").equals("network_list")) {
                    final JSONArray jsonArray = jResult.getJSONArray("response");
                    final JSONObject userInfo = jsonArray.getJSONObject(0).getJSONObject("user_info");
                    JSONArray networkArray = jsonArray.getJSONObject(0).getJSONArray("network_info");
                    for (int i = 0; i < networkArray.length(); i++) {
                        JSONObject networkData = networkArray.getJSONObject(i);
                        manager.social_list_status.put(networkData.getString("network_name"), networkData.getString("status").equals("1") ? "" : "d");
                        manager.social_list_userName.put(networkData.getString("network_name"), networkData.getString("network_username1"));
                        if (AppManager.PROFILE_MODE.equals(AppManager.PROFILE_SELF)) {
                            dbHelper.updateDetails(networkData.getString("network_name"), "status", networkData.getString("status").equals("1") ? "" : "d");
                            dbHelper.updateDetails(networkData.getString("network_name"), "user_name1", networkData.getString("network_username1"));

                        }

                    }
                    AppManager.isProfileDataChanged = true;

                    // Preference and view updates run on the UI thread. In self mode the four
                    // fields are saved and isSynchedProfile is set, so the next self profile fills
                    // its header from preferences instead of fetching again. The social grid
                    // already on screen is not rebuilt here.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (AppManager.PROFILE_MODE.equals(AppManager.PROFILE_SELF)) {
                                    manager.saveAppPrfeb(AppManager.Cons_User, userInfo.getString("" + AppManager.Cons_User));
                                    manager.saveAppPrfeb(AppManager.Cons_Token, userInfo.getString("" + AppManager.Cons_Token));
                                    manager.saveAppPrfeb(AppManager.Cons_Followers, userInfo.getString("" + AppManager.Cons_Followers));
                                    manager.saveAppPrfeb(AppManager.Cons_ABOUT, userInfo.getString("" + AppManager.Cons_ABOUT));
                                    AppManager.isSynchedProfile = true;
                                }

                                updateUserDetails(userInfo.getString("" + AppManager.Cons_User), userInfo.getString("" + AppManager.Cons_Token), userInfo.getString("" + AppManager.Cons_Followers), userInfo.getString("" + AppManager.Cons_ABOUT));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
                // A block_user reply with status 200 shows the user-blocked alert, on the UI
                // thread like the other view changes.
                if (jResp.getString("type").equals("block_user")) {
                    final String msg = jResult.getString("msg");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoginAlertMsg(getString(R.string.user_blocked));
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the signed-in user's id and the viewed user's id, as block_user_id, under type
     * block_user; the confirming alert comes from onRequestSuccess.
     */
    public void sendBlockRequest() {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put(AppManager.Cons_User_Id, mgr.getAppPrefeb(AppManager.Cons_User_Id));
            jobj.put("block_user_id", AppManager.userDetails.getUser_id());
        } catch (Exception e) {
            e.printStackTrace();
        }
        jpr.sendPostRequest(AppManager.BLOCK_USER_URL, jobj.toString(), "block_user");
    }

    /**
     * The literal text "null" counts as a missing value, because some callers build strings with
     * "" + value, which turns null into "null". A missing follower count shows "...". A missing
     * bio hides the panel and leaves "Loading..." as its text.
     */
    public void updateUserDetails(String name, String token, String followers, String about) {
        userName.setText(name);
        userToken.setText(token);
        if (followers == null || followers.equals("null")) {
            followersText.setText("...");
        } else
            followersText.setText(followers);

        if (about == null || about.equals("null")) {
            bioPanel.setVisibility(View.GONE);
            aboutText.setText("Loading...");

        } else {
            // An empty bio hides the panel and any other shows it.
            bioPanel.setVisibility(about.equals("") ? View.GONE : View.VISIBLE);
            aboutText.setText(about);
        }
    }

    /**
     * Builds a non-cancellable alert whose only button, cancel, closes it, so Back and outside
     * taps do nothing. It serves both request failures and the block confirmation.
     */
    public void showLoginAlertMsg(String msg) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(
                getActivity());
        // set title
        alertDialogBuilder.setTitle(getString(R.string.alert));

        // set dialog message
        alertDialogBuilder
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    @Override
    public void onRequestFailed(String type) {
        // Every failed request, whatever its type, ends in the same connection-error alert. Once
        // the fragment has left, getActivity() is null and the catch absorbs that.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoginAlertMsg(getString(R.string.internet_connection_error));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //POINT NAVIGATOR COLOR CHANGING
    public void switchNavigatorColor(int position) {
        // Runs on every onPageScrolled callback, so it fires many times per swipe. A position past
        // 4 leaves every dot black. The dots' own resources serve, as a picture that arrives late
        // can change the pages after the fragment has left its activity.
        for (int i = 0; i < 5; i++) {
            if (i == position) mTxt[i].setBackgroundDrawable(mTxt[i].getResources().getDrawable(R.drawable.point_colored));
            else mTxt[i].setBackgroundDrawable(mTxt[i].getResources().getDrawable(R.drawable.point_black));
        }

    }

    /**
     * Hides dots from index 4 down to the list size. With two pictures, dots 4, 3 and 2 go; with
     * five or more, none go; with an empty list, all five go.
     */
    public void hideIndicator() {
        for (int i = 4; i >= proPicList.size(); i--) {
            mTxt[i].setVisibility(View.GONE);
        }
    }

    /**
     * Shows one dot per entry of proPicList, starting at index 0; three entries show dots 0 to 2.
     * It hides none, so the download task runs hideIndicator afterwards to trim the rest.
     */
    public void showIndicator() {
        for (int i = 0; i < proPicList.size(); i++) {
            mTxt[i].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Offers camera, gallery or cancel, and matches the tapped label's text against the string
     * resources. Camera goes through requestPerm; gallery starts an image picker whose result
     * returns with PICK_IMAGE_REQUEST.
     */
    private void selectImage() {
        final CharSequence[] items = {getString(R.string.take_pic), getString(R.string.chose_from_gallary),
                getString(R.string.cancel_btn)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.choose_picture));
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (items[item].equals(getString(R.string.take_pic))) {
                    requestPerm();
                } else if (items[item].equals(getString(R.string.chose_from_gallary))) {
                    Intent intent = new Intent(
                            Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(
                            Intent.createChooser(intent, getString(R.string.choose_image)),
                            PICK_IMAGE_REQUEST);
                } else if (items[item].equals(getString(R.string.cancel_btn))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Inserts a new MediaStore image entry to get a content Uri, keeps it in imageUri and asks the
     * camera app to write there. Any exception, including having no activity to take the capture,
     * ends in a toast about camera and storage permission.
     */
    public void openCamera() {
        try {
            String filename = "Camera_Example.jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, filename);
            values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");

            imageUri = getActivity().getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            startActivityForResult(cameraIntent, REQUEST_CAMERA);
        }
        catch(Exception e){
            Toast.makeText(getActivity(),getString(R.string.camera_storage_permission_text),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runtime permissions apply from API 23, hence SDK_INT > 22. If either the camera or the
     * storage permission is missing, both are requested under LOC_PER; otherwise the camera opens
     * at once. Older versions open it directly.
     */
    public void requestPerm() {
        if (Build.VERSION.SDK_INT > 22) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {


                requestPermissions(
                        new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        LOC_PER);
            } else {
                openCamera();
            }
        } else {
            openCamera();
        }
    }

    /**
     * A LOC_PER reply opens the camera without looking at grantResults; any exception that
     * openCamera then meets ends in its own toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case LOC_PER: {
                openCamera();

            }
        }
    }

    /**
     * Carries the cropped bitmap and its file name from the crop button to ImageUploadTask.
     */
    public class UploadImageDetails {
        Bitmap bmp;
        String uploadUrl;
        String imageName;

    }

    /**
     * Posts one picture as a multipart form in the background; onPostExecute reports a null result
     * as a failed request.
     */
    class ImageUploadTask extends AsyncTask<UploadImageDetails, Void, String> {

        protected String doInBackground(UploadImageDetails... uids) {
            try {
                UploadImageDetails uid = uids[0];
                Bitmap bitmap = uid.bmp;
                URL url = new URL(AppManager.UPLOAD_PIC_URL);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Connection", "Keep-Alive");

                // The bitmap goes as JPEG at quality 80, under the part name "img" with imageName
                // as its file name. The entity's length and content type, which carries the
                // multipart boundary, are copied to request headers before the body is written.
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                byte[] data = bos.toByteArray();
                ByteArrayBody bab = new ByteArrayBody(data, uid.imageName);
                entity.addPart("img", bab);
                conn.addRequestProperty("Content-length", "" + entity.getContentLength());
                conn.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
                OutputStream os = conn.getOutputStream();
                entity.writeTo(conn.getOutputStream());
                os.close();
                conn.connect();
                int code = conn.getResponseCode();
                // Only a 200 reply returns a body and refreshes todays_millis. Any other code or
                // any exception returns null, which onPostExecute reports as a failed request.
                if (code == 200) {
                    String responseString = null;
                    InputStream is = conn.getInputStream();
                    responseString = convertInputStreamToString(is);
                    Log.e("image upload resp:", "" + responseString);
                    AppManager.todays_millis = "" + System.currentTimeMillis();
                    return responseString;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        // convert InputStream to String
        private String convertInputStreamToString(InputStream inputStream)
                throws IOException {
            // Joins lines with no separator, so a reply of "a", a newline and "b" becomes "ab";
            // the stream is closed after reading.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    inputStream));
            String line = "";
            String result = "";
            while ((line = bufferedReader.readLine()) != null)
                result += line;

            inputStream.close();
            return result;
        }

        /**
         * A non-null reply is only logged, in doInBackground; a null one shows the
         * connection-error alert through onRequestFailed.
         */
        protected void onPostExecute(String response) {
            if (response == null) onRequestFailed("upload_picture");
        }

    }


    /**
     * Fetches one picture through imgLoader.getBitmap off the UI thread. When a bitmap comes back,
     * it is stored in memoryCache under "pro_" plus the URL text between the first "=" and the
     * first "&". Only the first argument is read.
     */
    class ImageDownloaderAsync extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... profileImageUrl) {
            Bitmap bmp = imgLoader.getBitmap(profileImageUrl[0]);
            if (bmp != null) {
                memoryCache.put("pro_" + profileImageUrl[0].substring(profileImageUrl[0].indexOf("=") + 1, profileImageUrl[0].indexOf("&")), bmp);
            }
            return null;
        }

    }

    /**
     * Rebuilds proPicList for the signed-in user from scratch with five fetches in slot order,
     * using the default image wherever a fetch returns null, so the list ends with five entries.
     * It then installs a fresh adapter on the UI thread; once the fragment has left, getActivity()
     * is null and the catch absorbs that.
     */
    public class DownloadSelfProfileImageAsynch extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            hasImages = 0;
            if (proPicList.size() > 0)
                proPicList.clear();
            for (int i = 0; i < 5; i++) {
                String milis = "" + System.currentTimeMillis();
                String profileImageUrl = AppManager.USER_PRO_PIC_URL + manager.getAppPrefeb(AppManager.Cons_User_Id) + "_" + i + ".png" + AppManager.imageLastUrl + milis.substring(3);
                Log.e("imageProUrl", "" + profileImageUrl);
                Bitmap bmp = imgLoader.getBitmap(profileImageUrl);
                if (bmp != null) {
                    memoryCache.put("pro_" + profileImageUrl.substring(profileImageUrl.indexOf("=") + 1, profileImageUrl.indexOf("&")), bmp);
                    proPicList.add(bmp);
                } else
                    proPicList.add(AppManager.defaultImage);
            }
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPagerAdapter();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Unlike the self variant, this appends the full millisecond value to each URL. Each picture
     * found becomes a new pager page on the UI thread and joins proPicList. Missing slots are
     * skipped, so pictures in slots 0 and 3 give two pages. When none is found, one default page
     * is added. The last step dismisses the HUD and hides the dots beyond the list size.
     */
    public class DownloadProfileImageAsynch extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            hasImages = 0;

            for (int i = 0; i < 5; i++) {
                String profileImageUrl = AppManager.USER_PRO_PIC_URL + AppManager.userDetails.getUser_id() + "_" + i + ".png" + AppManager.imageLastUrl + System.currentTimeMillis();
                Log.e("imageProUrl", "" + profileImageUrl);
                Bitmap bmp = imgLoader.getBitmap(profileImageUrl);
                if (bmp != null) {
                    memoryCache.put("pro_" + profileImageUrl.substring(profileImageUrl.indexOf("=") + 1, profileImageUrl.indexOf("&")), bmp);
                    final Bitmap b1 = bmp;
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCustomPagerAdapterOther.addViews(b1);
                                showIndicator();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    proPicList.add(bmp);
                }
            }
            if (proPicList.size() == 0) {
                proPicList.add(AppManager.defaultImage);
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCustomPagerAdapterOther.addViews(AppManager.defaultImage);
                            showIndicator();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgressBar != null) mProgressBar.dismiss();
                        hideIndicator();

                    }
                });
            } catch (NullPointerException ne) {
                ne.printStackTrace();
            }
            return null;
        }

    }

    /**
     * A pager of exactly five pages whose bitmaps come from hBmp, keyed by AppManager.PRO_PIC
     * followed by the page index; tapping a page records its index and view and opens the picture
     * chooser.
     */
    class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by identity, because instantiateItem returns the inflated page
            // view itself as the page object.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);
            final ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
            imageView.setImageBitmap(hBmp.get(AppManager.PRO_PIC + position));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageClicked = "" + position;
                    selectedImageview = imageView;
                    selectImage();
                }
            });
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }
    }

    /**
     * A pager whose pages come from a bitmap list. In self mode it wraps the list passed in, so
     * proPicList and the pager share entries; in other mode it starts empty and grows only through
     * addViews.
     */
    class CustomPagerAdapterOther extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;
        ArrayList<Bitmap> list;

        public CustomPagerAdapterOther(Context context, ArrayList<Bitmap> imageList) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (AppManager.PROFILE_MODE.equals(AppManager.PROFILE_SELF)) {
                list = imageList;
            } else {
                list = new ArrayList<Bitmap>();
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((RelativeLayout) object);
        }

        /**
         * Each page shows its bitmap and hides the proBack placeholder. In self mode it also loads
         * the current picture for its slot over that bitmap through imgLoader, with a fresh
         * millisecond suffix, and makes the page tappable to replace that slot. Other users' pages
         * cannot be tapped.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);
            final ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
            imageView.setImageBitmap(list.get(position));
            proBack.setVisibility(View.GONE);
            if (AppManager.PROFILE_MODE.equals(AppManager.PROFILE_SELF)) {
                String milis = "" + System.currentTimeMillis();
                String profileImageUrl = AppManager.USER_PRO_PIC_URL + manager.getAppPrefeb(AppManager.Cons_User_Id) + "_" + position + ".png" + AppManager.imageLastUrl + milis.substring(3);
                imgLoader.DisplayImage(profileImageUrl, imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageClicked = "" + position;
                        selectedImageview = imageView;
                        selectImage();
                    }
                });
            }
            container.addView(itemView);
            return itemView;
        }

        /**
         * Appends one bitmap and tells the pager its count changed, so a new last page appears;
         * the download task calls it from runOnUiThread.
         */
        public void addViews(Bitmap bmp) {
            list.add(bmp);
            notifyDataSetChanged();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }
    }

    /**
     * Lower-cases the first two characters to form a drawable name, so "Email" gives "email". A
     * name shorter than two characters throws StringIndexOutOfBoundsException, which the callers'
     * catch blocks absorb.
     */
    public String getSocialImageName(String name) {
        return name.substring(0, 2).toLowerCase() + name.substring(2);
    }


    /**
     * Dispatches on network_name, and every case reads user1, the account name on that network.
     * The first two cases start a view intent for the account. When that start throws, they fall
     * back to the store listing, first by the market: scheme and then by the web store address if
     * nothing handles that scheme. The App and Email cases and the one after them stay in this
     * app.
     */
    public void onSocialMediaClicked(HashMap hm) {
        switch ("" + hm.get("network_name")) {

            case "Snapchat": {
                try {
                    Intent nativeAppIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://snapchat.com/add/" + hm.get("user1").toString()));
                    startActivity(nativeAppIntent);
                } catch (Exception e) {


                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.snapchat.android")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.snapchat.android")));
                    }
                }
            }

            break;


            case "Skype": {
                try {

                    Uri skypeUri = Uri.parse("skype:" + hm.get("user1") + "?chat");
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);

                    // An explicit component allows only this one activity, so when that app is
                    // absent the start throws and the store fallback runs.
                    myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(myIntent);
                } catch (Exception e) {
                    try {

                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skype.raider")));

                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.skype.raider")));
                    }

                }

            }
            break;
            case "App":
                // The App case hands both account fields, user1 and user2, to AppViewer through
                // its arguments.
                AppViewer av = new AppViewer();
                Bundle bndl = new Bundle();
                bndl.putString("user1", hm.get("user1").toString());
                bndl.putString("user2", hm.get("user2").toString());
                av.setArguments(bndl);
                loadNextFragment(av);
                break;
            case "Email":
                showEmailList(hm.get("user1").toString());
                break;
            case "Whatsapp": {
                WhatsappView wav = new WhatsappView();
                Bundle bndl1 = new Bundle();
                bndl1.putString("number", "" + hm.get("user1").toString());
                wav.setArguments(bndl1);
                loadNextFragment(wav);
            }
            break;


            case "Vine": {
                String uri = "https://vine.co/u/" + hm.get("user1").toString();
                Uri tbmUri = Uri.parse(uri);
                Intent vineIntent = new Intent(Intent.ACTION_VIEW, tbmUri);
                // setPackage limits the intent to that one app; when it is not installed, the
                // start throws and the same Uri is offered to any handler.
                vineIntent.setPackage("co.vine.android");
                try {
                    startActivity(vineIntent);
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, tbmUri));

                }
            }
            break;
            case "Tumblr": {

                // user1 becomes the subdomain of the address that WebActivity opens.
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra(AppManager.TOKEN_URL, "http://" + hm.get("user1").toString() + ".tumblr.com");
                startActivity(intent);
            }
            break;

            default:

                // Any other network takes its base address from AppManager.server_social_urls and
                // appends user1; a network missing from that map yields an address starting with
                // "null".
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra(AppManager.TOKEN_URL, AppManager.server_social_urls.get(hm.get("network_name").toString()) + hm.get("user1").toString());
                startActivity(intent);
                break;
        }
    }


    /**
     * Wraps a mailto intent in a chooser, so the user picks which mail app sends to the given
     * address.
     */
    public void showEmailList(String email) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + email));
        startActivity(Intent.createChooser(emailIntent, "send mail"));
    }

    /**
     * Lays out the viewed user's networks three per row: n / 3 full rows, plus one more row when n
     * % 3 is not zero. With n = 7, that is two full rows and a third row whose first cell takes
     * entry 6; counter is then 7, so the second cell keeps its inflated look. Each cell advances
     * counter by exactly one.
     */
    public void createSocialTable(View vc) {
        counter = 0;
        int n = AppManager.userDetails.userSocilaList.size();
        final int t = n / 3;
        int o = n % 3;
        LinearLayout container = (LinearLayout) vc.findViewById(R.id.socialPan);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < t; i++) {
            View inflatedLayout = inflater.inflate(R.layout.row_three_items, null, false);

            ImageView img1 = (ImageView) inflatedLayout.findViewById(R.id.img1);
            ImageView img2 = (ImageView) inflatedLayout.findViewById(R.id.img2);
            ImageView img3 = (ImageView) inflatedLayout.findViewById(R.id.img3);
            if (counter < n) {
                loadNextDrawableOther(img1);
            }
            if (counter < n) {
                loadNextDrawableOther(img2);
            }
            if (counter < n) {
                loadNextDrawableOther(img3);
            }
            container.addView(inflatedLayout);

        }
        if (o != 0) {
            View inflatedLayout = inflater.inflate(R.layout.row_three_items, null, false);
            if (counter < n) {
                ImageView img1 = (ImageView) inflatedLayout.findViewById(R.id.img1);
                loadNextDrawableOther(img1);

            }
            if (counter < n) {
                ImageView img2 = (ImageView) inflatedLayout.findViewById(R.id.img2);
                loadNextDrawableOther(img2);

            }
            container.addView(inflatedLayout);
        }
    }

    /**
     * Builds the same layout over the full AppManager.social_list for the signed-in user. In self
     * mode each loadNextDrawable call takes the entry at counter and advances it by one, so cells
     * follow list order. With 8 networks, that gives two full rows and a last row with two cells.
     */
    public void createSocialTableSelf(View vc) {
        Log.e("Table", "Regenrated");
        counter = 0;
        final int t = AppManager.social_list.size() / 3;
        int o = AppManager.social_list.size() % 3;
        LinearLayout container = (LinearLayout) vc.findViewById(R.id.socialPan);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < t; i++) {
            View inflatedLayout = inflater.inflate(R.layout.row_three_items, null, false);

            ImageView img1 = (ImageView) inflatedLayout.findViewById(R.id.img1);
            ImageView img2 = (ImageView) inflatedLayout.findViewById(R.id.img2);
            ImageView img3 = (ImageView) inflatedLayout.findViewById(R.id.img3);
            if (counter < AppManager.social_list.size()) {
                loadNextDrawable(img1);
            }
            if (counter < AppManager.social_list.size()) {
                loadNextDrawable(img2);
            }
            if (counter < AppManager.social_list.size()) {
                loadNextDrawable(img3);
            }
            container.addView(inflatedLayout);

        }
        if (o != 0) {
            View inflatedLayout = inflater.inflate(R.layout.row_three_items, null, false);
            if (counter < AppManager.social_list.size()) {
                ImageView img1 = (ImageView) inflatedLayout.findViewById(R.id.img1);
                loadNextDrawable(img1);

            }
            if (counter < AppManager.social_list.size()) {
                ImageView img2 = (ImageView) inflatedLayout.findViewById(R.id.img2);
                loadNextDrawable(img2);
            }

            container.addView(inflatedLayout);
        }
    }

    /**
     * Picks the icon for the entry at counter: getSocialImageName plus its status suffix, "" or
     * "d", so "Email" with status "d" asks for the drawable "emaild". In self mode it fills this
     * cell, advances counter by one, and a tap opens that network's settings through
     * loadSocialSetting. A missing drawable is printed and the cell keeps its inflated look,
     * though counter still moves on.
     */
    public void loadNextDrawable(ImageView iv) {
        final String tag = AppManager.social_list.get(counter);
        while (counter < AppManager.social_list.size()) {
            if (AppManager.PROFILE_MODE.equals(AppManager.PROFILE_OTHER)) {
                if (!manager.social_list_status.get(tag).equals("d")) {
                    try {
                        iv.setImageDrawable(getLocalDrawable(getSocialImageName("" + tag) + manager.social_list_status.get(tag)));
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadSocialSetting(tag);
                            }
                        });
                        iv.setVisibility(View.VISIBLE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    counter++;
                    break;
                } else {
                    counter++;
                }
            } else if (AppManager.PROFILE_MODE.equals(AppManager.PROFILE_SELF)) {
                try {

                    iv.setImageDrawable(getLocalDrawable(getSocialImageName("" + tag) + manager.social_list_status.get(tag)));
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadSocialSetting(tag);
                        }
                    });

                    iv.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                counter++;
                break;
            } else {
                counter++;
            }

        }
    }

    /**
     * Fills one cell from the viewed user's list at counter, using the plain icon name with no
     * suffix; a tap hands the whole entry map to onSocialMediaClicked. Counter advances even when
     * the drawable lookup fails.
     */
    public void loadNextDrawableOther(ImageView iv) {
        final HashMap<String, String> hmap = AppManager.userDetails.userSocilaList.get(counter);
        final String tag = hmap.get(AppManager.NETWORK_NAME);
        try {
            iv.setImageDrawable(getLocalDrawable(getSocialImageName("" + tag)));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSocialMediaClicked(hmap);
                }
            });
            iv.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        counter++;
    }

    /**
     * Resolves a drawable by name at run time. getIdentifier returns 0 for an unknown name, and
     * getDrawable(0) then throws Resources.NotFoundException, which reaches the caller's catch.
     */
    public Drawable getLocalDrawable(String name) {
        Log.e("social:", "" + name);
        int id = getActivity().getResources().getIdentifier(name, "drawable", getActivity().getPackageName());
        return getActivity().getResources().getDrawable(id);
    }

    /**
     * In self mode, opens SocialNetworkSetting for the tapped network with the same
     * replace-and-back-stack steps as loadNextFragment; otherwise it opens WebActivity with an
     * empty address.
     */
    public void loadSocialSetting(String tag) {
        if (AppManager.PROFILE_MODE.equals(AppManager.PROFILE_SELF)) {
            SocialNetworkSetting sns = new SocialNetworkSetting();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            Bundle bndl = new Bundle();
            bndl.putString("tag", "" + tag);
            sns.setArguments(bndl);
            fragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.frag_container, sns)
                    .commit();
        } else {
            Intent intent = new Intent(getActivity(), WebActivity.class);
            intent.putExtra("" + AppManager.TOKEN_URL, "");
            startActivity(intent);
        }
    }

    /**
     * Starts five fetches, one per slot, for the signed-in or the viewed user according to the
     * mode. Each URL ends with the trimmed millisecond text, so its suffix differs from earlier
     * calls. From Honeycomb on, execute runs tasks one after another, so executeOnExecutor with
     * the thread pool lets the five run side by side.
     */
    public void downloadProImage() {
        for (int i = 0; i < 5; i++) {
            String milis = "" + System.currentTimeMillis();
            String profileImageUrl;
            if (AppManager.PROFILE_MODE.equals(AppManager.PROFILE_SELF)) {
                profileImageUrl = AppManager.USER_PRO_PIC_URL + manager.getAppPrefeb(AppManager.Cons_User_Id) + "_" + i + ".png" + AppManager.imageLastUrl + milis.substring(3);
            } else {
                profileImageUrl = AppManager.USER_PRO_PIC_URL + AppManager.userDetails.getUser_id() + "_" + i + ".png" + AppManager.imageLastUrl + milis.substring(3);

            }
            Log.e("imageProUrl", "" + profileImageUrl);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                new ImageDownloaderAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, profileImageUrl, "" + i);
            else
                new ImageDownloaderAsync().execute(profileImageUrl, "" + i);
        }
    }

    /**
     * Returns true only when all five slot keys, "0" to "4", hold "1" in imageDownStatus.
     */
    public boolean checkImageDownloading() {
        for (int i = 0; i < 5; i++) {
            if (!imageDownStatus.get("" + i).equals("1")) return false;
        }
        return true;
    }

    /**
     * Dismisses the HUD and installs a new adapter over proPicList on each call, so the pager is
     * rebuilt from the list's current content.
     */
    public void setPagerAdapter() {
        try {
            if (mProgressBar != null)
                mProgressBar.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mCustomPagerAdapterOther = new CustomPagerAdapterOther(getActivity(), proPicList);
        mViewPager.setAdapter(mCustomPagerAdapterOther);
    }

    /**
     * Offers report, block or cancel on another user's profile. Report opens the ReportUser
     * fragment, block sends the block request and cancel closes the dialog. Labels are matched by
     * their text, as in selectImage.
     */
    private void selectBlockReport() {
        final CharSequence[] items = {getString(R.string.report_user), getString(R.string.block_user),
                getString(R.string.cancel_btn)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.more_options_title));
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (items[item].equals(getString(R.string.report_user))) {
                    ReportUser ru = new ReportUser();
                    loadNextFragment(ru);
                } else if (items[item].equals(getString(R.string.block_user))) {
                    sendBlockRequest();

                } else if (items[item].equals(getString(R.string.cancel_btn))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }
}
