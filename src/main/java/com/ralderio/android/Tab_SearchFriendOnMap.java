/*
 * Draws a radar of nearby users: it posts the user's id, a search distance and an interest to the
 * radar URL, and on a successful reply places one dot per user around the measured center of an
 * absolute layout and fills a horizontal list from the same entries. The seek bar picks the
 * distance, and a request is sent when the user lets go of it. A spinning image rotates
 * continuously, and each time its animation repeats, every dot's stored Handler and Runnable are
 * posted with a delay taken from that entry's random angle, so the dots pulse one after another.
 * radarUserList, handlerArrayList and runnableArrayList are shared state that each reply rebuilds,
 * and AppManager.radarUsers points at the same list.
 */
package com.ralderio.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralderio.android.amartools.AmarText;
import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.amartools.JSONPostRequest;
import com.ralderio.android.lazyimagedownload.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tab_SearchFriendOnMap extends Fragment implements JSONPostRequest.JSONPostResponseListner{

    /**
     * Each dot's container is pointDiameter pixels square.
     */
    final int pointDiameter=60;
    /**
     * numberOfPoints sets two caps: putPointOnCircumference places at most numberOfPoints*3+1 = 31
     * dots per reply, and onRequestSuccess reads at most numberOfPoints*5 = 50 entries.
     */
    final int numberOfPoints=10;
    /**
     * Counts dots placed since the last reply and is reset to 0 before each new batch.
     */
    int pointCounter=0;

    /**
     * Radius bounds in pixels: each placed dot is at least MIN_RADIOUS from the center, and
     * MAX_RADIOUS both scales distances and caps the radius.
     */
    int MIN_RADIOUS=50;
    float MAX_RADIOUS=150;

    String rawJSON;
    /**
     * Sends requests for this fragment, which gets the replies through onRequestSuccess and
     * onRequestFailed.
     */
    JSONPostRequest jpr;
    /**
     * Center of the dot layer, set by root's layout listener; it stays zero until the first layout
     * pass.
     */
    float centerX,centerY;
    /**
     * One entry per user in the latest reply, each a map holding id, name, formatted distance,
     * follower count and angle; the list adapter reads it directly.
     */
    ArrayList<HashMap> radarUserList;
    RecyclerView recyclerView;
    RadarListAdapter mAdapter;
    TextView _distanceLabel;
    SeekBar _distanceBar;
    AmarText _perCount;

    ImageLoader imgLoader;

    ArrayList<HashMap> radarData;
    LinearLayout scrollView;
    AppManager mgr;

    ArrayList<String> coList;

    AbsoluteLayout root;
    RelativeLayout mainLayout;

    int x,y;

    Random rand;
    Animation scaleUpAnim;

    RelativeLayout radarContainer;

    int time;

    Handler h;
    ImageView spinner;


    int topMargin=0;
    int leftMargin=0;

    /**
     * One Handler and the Runnable that pulses its dot, added in the same order as the
     * radarUserList entries so that onAnimationRepeat pairs them by index.
     */
    ArrayList<Handler> handlerArrayList;
    ArrayList<Runnable> runnableArrayList;

    Runnable pendingRunnable;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_search_friend_on_map, container, false);
        root = (AbsoluteLayout) view.findViewById(R.id.pointRoot);
        radarContainer=(RelativeLayout) view.findViewById(R.id.radar_container);
        // After every layout pass, records the radar container's position, resets MAX_RADIOUS to
        // 150 and logs the container's size.
        radarContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                leftMargin=(int)radarContainer.getX();
                topMargin=(int)radarContainer.getY();
                MAX_RADIOUS=150;

                Log.e("Relative",""+leftMargin+":"+topMargin+"width:"+radarContainer.getWidth()+" height:"+radarContainer.getHeight());
            }
        });


        ViewTreeObserver vto = root.getViewTreeObserver();


        handlerArrayList=new ArrayList<>();
        runnableArrayList=new ArrayList<>();



        // Recomputes the center on every layout pass; the pivot defaults to the view's middle, and
        // the fallback halves the measured size with integer division, so a width of 601 gives
        // 300.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                centerX = root.getPivotX() == 0 ? root.getMeasuredWidth() / 2 : root.getPivotX();
                centerY = root.getPivotY() == 0 ? root.getMeasuredHeight() / 2 : root.getPivotY();

            }
        });


        _perCount=(AmarText) view.findViewById(R.id.personCounts);
        imgLoader=new ImageLoader(getActivity());
        radarUserList = new ArrayList<>();

        recyclerView=(RecyclerView)view.findViewById(R.id.radarUserRListView);
        mAdapter = new RadarListAdapter(getActivity(),radarUserList);

        recyclerView.setHasFixedSize(true);
        // A single-row grid laid out horizontally, so users scroll sideways.
        LinearLayoutManager mLayoutManager = new GridLayoutManager(recyclerView.getContext(),1,LinearLayoutManager.HORIZONTAL,false);
        recyclerView.setLayoutManager(mLayoutManager);

        DefaultItemAnimator dim = new DefaultItemAnimator();
        recyclerView.setItemAnimator(dim);
        recyclerView.setAdapter(mAdapter);


        scaleUpAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up);


        scrollView=(LinearLayout)view.findViewById(R.id.userScrollPanel);


        mgr=new AppManager(getActivity());
        jpr = new JSONPostRequest(this);

        // The first search uses 5 km, which matches the seek bar's starting progress set below.
        sendRadarRequest(5);

        _distanceLabel=(TextView)view.findViewById(R.id.distanceLabel);

        _distanceBar=(SeekBar) view.findViewById(R.id.distanceSeekBar);
        _distanceBar.setProgress(5);
        _distanceLabel.setText(getString(R.string.distance)+" : "+_distanceBar.getProgress()+" km");
        // The label follows the drag live, but a request goes out only in onStopTrackingTouch, so
        // one drag sends one request.
        _distanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                _distanceLabel.setText(getString(R.string.distance)+" "+progress+" km");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                sendRadarRequest(seekBar.getProgress());


            }
        });

        mainLayout = (RelativeLayout) view.findViewById(R.id.radarPage);
        // Tapping the page background hides the user panel, and tapping a dot shows it again.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.setVisibility(View.GONE);
            }
        });

        coList=new ArrayList<>();

        spinner=(ImageView)view.findViewById(R.id.radar_spin);

        Animation rotate= AnimationUtils.loadAnimation(getActivity(),R.anim.rotate);
        // Pulses are scheduled only from the repeat callback below, so dots pulse only while this
        // animation keeps repeating.
        spinner.startAnimation(rotate);

        rotate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // An exception from parsing an angle or indexing the handler lists is printed and
                // ends this round of scheduling.
                try{
                    // schedule each point's pulse, delayed according to its angle
                    for(int i=0;i<radarUserList.size();i++){
                        // Angles run 0..359, so the delay runs from 1800 ms down to 5 ms; angle
                        // 100 fires after 1300 ms.
                        handlerArrayList.get(i).postDelayed(runnableArrayList.get(i),1800 - Integer.parseInt(""+radarUserList.get(i).get("angle"))*5);
                    }
                }catch (Exception e){e.printStackTrace();}


            }
        });

        return view;
    }


    /**
     * Binds radarUserList entries to horizontal rows; it holds the list by reference, so after
     * onRequestSuccess rebuilds the list it only needs notifyDataSetChanged.
     */
    public class RadarListAdapter extends RecyclerView.Adapter<RadarListAdapter.MyViewHolder>{

        ArrayList<HashMap> arrayList;
        HashMap<String,String> userData;
        AppManager manager;
        Activity act;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView row_proPic;
            AmarText userName, distance;
            LinearLayout row;
            /**
             * Base image URL, set at each bind; the full address appends the user id and suffixes.
             */
            String picUrl;
            public MyViewHolder(View view) {
                super(view);
                row_proPic=(ImageView)view.findViewById(R.id.row_radar_image);
                userName=(AmarText)view.findViewById(R.id.row_radar_username);
                distance=(AmarText)view.findViewById(R.id.row_radar_distance);
                row=(LinearLayout) view.findViewById(R.id.row_radar_container);
                picUrl="";
            }
        }

        public RadarListAdapter(Activity activity, ArrayList<HashMap> arrayList) {
            this.arrayList = arrayList;
            this.userData = new HashMap<>();
            this.manager = new AppManager(activity);
            this.act=activity;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_radar_data, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            HashMap<String,String> h = arrayList.get(position);
            holder.distance.setText(h.get("distance"));
            holder.userName.setText(h.get(AppManager.Cons_User));
            holder.picUrl=AppManager.USER_PRO_PIC_T_URL;

            // position is captured at bind time; a click moves that entry to the front, unless it
            // is the only entry, and then shows RadarUserStack in place of this fragment.
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(arrayList.size()!=1) {
                        putOnTop(position);
                    }

                    RadarUserStack rus = new RadarUserStack();
                    loadNextFragment(rus);
                }
            });

            try{

                // The image address is the base URL, the user id, "_0.png" and two AppManager
                // values; load errors are printed, not rethrown.
                imgLoader.DisplayImage(holder.picUrl + h.get(AppManager.Cons_User_Id) + "_0.png" + AppManager.imageTLastUrl + AppManager.todays_millis, holder.row_proPic);
            }catch (Exception ex){ex.printStackTrace();}
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }
    }

    /**
     * Converts polar coordinates to a layout position: radius 100, angle 90 and center (200, 300)
     * give cos 0 and sin 1, so the point is (200, 400). Screen y grows downward, so angles advance
     * clockwise. Calls past the cap are dropped, and a dropped point gets no handler entry.
     */
    public void putPointOnCircumference(int radious, int angle,int cx,int cy){
        Log.e("dimentions",""+radious+":"+angle+":"+cx+":"+cy);
        if(pointCounter<=numberOfPoints*3){
            pointCounter++;
            Point p = new Point();
            p.x= (int) (cx +radious * Math.cos(Math.toRadians(angle)));
            p.y=(int) (cy +radious * Math.sin(Math.toRadians(angle)));

            putPoint(p);
        }


    }

    /**
     * Adds a pointDiameter-square container whose top-left corner sits at point, holding a
     * 25-pixel dot inset by 10-pixel margins. A stored interest of "1" selects the male pointer
     * drawable, and any other value the female one.
     */
    public void putPoint(Point point){
        final LinearLayout ll=new LinearLayout(getActivity());
        final AbsoluteLayout.LayoutParams params =new AbsoluteLayout. LayoutParams(pointDiameter, pointDiameter, point.x, point.y);
        ll.setLayoutParams(params);

        final TextView tv=new TextView(getActivity());
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(25,25);
        lp.setMargins(10,10,10,10);

        tv.setLayoutParams(lp);


        ll.addView(tv);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.setVisibility(View.VISIBLE);
            }
        });

        if(mgr.getAppPrefeb(mgr.Cons_Intrest).equals("1")){
            tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.radar_pointer_male));
        }else{
            tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.radar_pointer_female));
        }
        root.addView(ll);






        // The Handler and Runnable are stored here but not posted; onAnimationRepeat posts them on
        // each sweep. The Runnable moves to the UI thread before starting the scale-up animation,
        // and its try prints any failure, such as having no attached activity.
        final Handler handler = new Handler();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try{
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            tv.startAnimation(scaleUpAnim);
                    }
                });
                }catch (Exception e){e.printStackTrace();}
            }
        };

        handlerArrayList.add(handler);
        runnableArrayList.add(runnable);

    }


    /**
     * Builds the request body; a stored interest of "null" is sent as "2", and any JSON failure
     * returns an empty string.
     */
    public String getData(int dist){

        try {
            JSONObject jobj = new JSONObject();
            jobj.put(mgr.Cons_User_Id, ""+mgr.getAppPrefeb(mgr.Cons_User_Id));
            jobj.put("distance",dist);
            jobj.put(mgr.Cons_Intrest,(mgr.getAppPrefeb(mgr.Cons_Intrest).equals("null")? "2":mgr.getAppPrefeb(mgr.Cons_Intrest)));
            return jobj.toString();
        }catch (Exception e){e.printStackTrace();}

     return "";
    }

    /**
     * The checks run in order: with no known location the GPS prompt opens, with an unset interest
     * ("null" or empty) the profile alert opens, and only otherwise is the body posted, tagged
     * "get_radar_user", which onRequestSuccess requires as the reply's type.
     */
    public void sendRadarRequest(int dist){

        if(AppManager.myLocation==null){
            displayPromptForEnablingGPS(getActivity());
        }else {
            if (mgr.getAppPrefeb(mgr.Cons_Intrest).equals("null")||mgr.getAppPrefeb(mgr.Cons_Intrest).equals("")) {

                showSettingAlertMsg(getString(R.string.intrest_set_alert));
            } else {
                jpr.sendPostRequest(AppManager.USER_RADAR_URL,getData(dist),"get_radar_user");
            }
        }



    }

    @Override
    public void onRequestSuccess(String result) {
        Log.e("profile_network",""+result);
        try{
            JSONObject jResp=new JSONObject(result);
            JSONObject jResult = new JSONObject(jResp.getString("result"));
            if(jResult.getInt("status_code")==200 && jResp.getString("type").equals("get_radar_user")){

                // Old dots, entries and pulse pairs are cleared together so the indices stay
                // aligned for the new batch.
                if(radarUserList.size()>0){
                    radarUserList.clear();
                    root.removeAllViews();
                    handlerArrayList.clear();
                    runnableArrayList.clear();
                }

                JSONArray jsonArray = jResult.getJSONArray("response");

                if(jsonArray.length()>0){

                    pointCounter=0;
                    for(int i=0;i<jsonArray.length();i++){

                        if(i<=(numberOfPoints*5)-1){
                            JSONObject object=jsonArray.getJSONObject(i);
                            HashMap<String,String> hmap=new HashMap<>();

                            hmap.put(AppManager.Cons_User_Id,object.getString(AppManager.Cons_User_Id));
                            hmap.put(AppManager.Cons_User,object.getString(AppManager.Cons_User));
                            // At most two decimal places, so 3.14159 shows as "3.14" and 2.0 as
                            // "2".
                            hmap.put("distance",new DecimalFormat("##.##").format(object.getDouble("distance")));
                            hmap.put("followers",object.getString("follower_count"));

                            // Distance as a share of the selected range, times MAX_RADIOUS: 2.5 km
                            // with progress 5 gives 0.5 * 150 = 75. Adding MIN_RADIOUS gives 125,
                            // which is under 150 and is used as is; 5 km gives 50 + 150 = 200,
                            // which is clamped to 150.
                            int radi=(int)((object.getDouble("distance")/_distanceBar.getProgress())*MAX_RADIOUS);
                            // nextInt(360) yields 0..359 degrees. The same value is stored as
                            // "angle" and later drives the pulse delay.
                            int direction=new Random().nextInt(360);
                            hmap.put("angle",""+direction);

                            // In both branches the center's x is shifted 5 pixels left.
                            if(MIN_RADIOUS+radi<MAX_RADIOUS){
                                putPointOnCircumference(MIN_RADIOUS + radi, direction, (int) centerX - 5, (int) centerY);
                            }else{
                                putPointOnCircumference((int)MAX_RADIOUS, direction, (int) centerX - 5, (int) centerY);
                            }

                            // The entry is added even when the dot cap drops its point, so the
                            // list can hold more users than there are dots.
                            radarUserList.add(hmap);

                        }
                    }
                }

                    // Publishes this list object, not a copy, so any reordering by putOnTop also
                    // shows through AppManager.radarUsers.
                    AppManager.radarUsers=radarUserList;

                    try {

                        mAdapter.notifyDataSetChanged();

                        // The count label and panel are updated on the UI thread; an empty reply
                        // also reaches this point and shows the "No" message.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(radarUserList.size()>0){
                                    _perCount.setText(radarUserList.size()+" "+getString(R.string.person_found));
                                }else{
                                    _perCount.setText("No "+getString(R.string.person_found));
                                }

                                scrollView.setVisibility(View.VISIBLE);
                            }
                        });

                    }catch (Exception e){e.printStackTrace();}

            }

        }catch (Exception e){e.printStackTrace();}

    }

    /**
     * A failed request changes nothing, and the previous dots and list stay on screen.
     */
    @Override
    public void onRequestFailed(String err) {

    }

    /**
     * Replaces whatever fills frag_container and adds the transaction to the back stack, so Back
     * returns to this screen.
     */
    public void loadNextFragment(Fragment frg){

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.frag_container, frg).commit();
    }

    /**
     * Swaps entry pos with entry 0 using removes and adds: [A,B,C] with pos 2 becomes [A,B], then
     * [A,B,A], then [B,A], then [C,B,A]. A pos of 0 is left alone, and an out-of-range pos is
     * caught and printed.
     */
    public void putOnTop(int pos){
        if(pos!=0){
            try {


            HashMap<String,String> h=radarUserList.get(pos);
            radarUserList.remove(pos);
            radarUserList.add(pos,radarUserList.get(0));
            radarUserList.remove(0);
            radarUserList.add(0,h);

            }catch (Exception e){e.printStackTrace();}

        }
    }


    /**
     * Static, so any Activity can show it; OK opens the system location settings, and Cancel only
     * closes the dialog.
     */
    public static void displayPromptForEnablingGPS(final Activity activity)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final String action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
        final String message = activity.getString(R.string.gps_alert);

        builder.setMessage(message)
                .setPositiveButton(activity.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int id) {
                                activity.startActivity(new Intent(action));
                                d.dismiss();
                            }
                        })
                .setNegativeButton(activity.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int id) {
                                d.cancel();
                            }
                        });
        builder.create().show();
    }

    /**
     * The dialog can't be dismissed with Back or an outside tap; OK opens the profile editor with
     * the stored email, username, gender and interest, and the ""+ turns a missing (null)
     * preference into the text "null".
     */
    public void showSettingAlertMsg(String msg){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(getString(R.string.alert));
        alertDialogBuilder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {

                        Setting_EditProfile sep = new Setting_EditProfile();
                        Bundle bndl=new Bundle();
                        bndl.putString("email",""+mgr.getAppPrefeb("email"));
                        bndl.putString("username",""+mgr.getAppPrefeb("username"));
                        bndl.putString("gender",""+mgr.getAppPrefeb("gender"));
                        bndl.putString("interest",""+mgr.getAppPrefeb("interest"));
                        sep.setArguments(bndl);

                        loadNextFragment(sep);

                    }
                })
                .setNegativeButton(getString(R.string.cancel_btn),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

}
