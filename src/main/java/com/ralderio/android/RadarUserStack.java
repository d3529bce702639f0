/*
 * Shows the users in AppManager.radarUsers as a swipeable card stack, and posts a dislike or drink
 * request for a card that is swiped away or acted on with the buttons. Both the swipes and the
 * offer and dislike buttons record the card's index in currentCardIndex, and getUserData reads
 * that index to build the request body. Each post is tagged with its kind and that index, and
 * onRequestSuccess uses the tag to decide what to do with the reply. Tapping the top card or the
 * profile button fetches that user's details and networks and opens Tab_Profile. A 204 reply to an
 * indexed request opens ChatPage. After the request for the last card, the fragment pops itself
 * off the back stack.
 */
package com.ralderio.android;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.ralderio.android.amartools.AmarText;
import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.amartools.JSONPostRequest;
import com.ralderio.android.amartools.ProgressHUD;
import com.ralderio.android.amartools.User;
import com.ralderio.android.lazyimagedownload.ImageLoader;
import com.wenchao.cardstack.CardStack;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadarUserStack extends Fragment implements JSONPostRequest.JSONPostResponseListner {

    CardStack mCardStack;
    ImageView profileBtn,dislikeBtn,offerBtn;
    CardsDataAdapter mCardAdapter;
    ProgressHUD mProgess;

    ImageView pro_pic;
    AmarText _name,_token;
    ImageLoader imgLoader;
    JSONPostRequest jpr;
    AppManager mgr;
    /**
     * Card that the next drink or dislike request is about. Both buttons and swipeContinue set it
     * from getCurrIndex, and getUserData reads it.
     */
    int currentCardIndex;
    /**
     * Swipe flags. swipeContinue sets both. sendDislikeRequest clears only decRect and
     * sendDrinkRequest clears only dRequestSent. discarded sends a request only while the flag for
     * its direction is still set.
     */
    boolean dRequestSent = false,decRect = false;
    /**
     * Wish type now shown on the top card: 0 hidden, 1 the close image, 2 the drink image.
     * showUserWish acts only when it is asked for a type different from this one.
     */
    int dir = 0;

    public RadarUserStack() {
        // Required empty public constructor
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_radar_user_stack, container, false);

        mgr = new AppManager(getActivity());
        // Replies to every post from this fragment arrive in onRequestSuccess, which tells them
        // apart by the tag string passed with each request.
        jpr = new JSONPostRequest(this);
        imgLoader = new ImageLoader(getActivity());


        offerBtn = (ImageView) view.findViewById(R.id.stackdrinkOfferBtn);
        offerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is captured before discardTop, because getUserData reads radarUsers at
                // currentCardIndex.
                currentCardIndex = mCardStack.getCurrIndex();
                sendDrinkRequest();
                // Direction 1 falls on the side that discarded treats as a drink, and the dislike
                // button's direction 0 falls on the dislike side.
                mCardStack.discardTop(1);
            }
        });



        profileBtn = (ImageView) view.findViewById(R.id.stackdrinkResetBtn);
        profileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppManager.PROFILE_MODE = AppManager.PROFILE_OTHER;
                requestUserNetworkList();
            }
        });
        dislikeBtn = (ImageView) view.findViewById(R.id.stackdrinkDenieBtn);
        dislikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentCardIndex = mCardStack.getCurrIndex();
                sendDislikeRequest();
                mCardStack.discardTop(0);
            }
        });



        mCardStack = (CardStack) view.findViewById(R.id.container);
        mCardStack.setGravity(10);
        mCardStack.setContentResource(R.layout.row_cards);

        mCardStack.setStackMargin(20);
        mCardStack.setListener(new CardStack.CardEventListener() {
            @Override
            public boolean swipeEnd(int section, float distance) {
                // Hides the wish image (type 0) before dir is reset. If no wish was shown, dir is
                // already 0 and showUserWish does nothing.
                mCardAdapter.showUserWish(mCardStack.getCurrIndex(),0,View.GONE);
                dir = 0;
                // Only a swipe longer than 300 counts; at exactly 300 or less this returns false.
                return distance > 300 ;

            }

            @Override
            public boolean swipeStart(int section, float distance) {
                return true;
            }

            @Override
            public boolean swipeContinue(int section, float distanceX, float distanceY) {

                // Sections 0 and 2 show the close image and sections 1 and 3 the drink image. This
                // is the same pairing that discarded uses for dislike and drink.
                if(section == 0 || section == 2 )
                {
                    mCardAdapter.showUserWish(mCardStack.getCurrIndex(),1,View.VISIBLE);
                }
                if(section == 1 || section == 3 ){

                    mCardAdapter.showUserWish(mCardStack.getCurrIndex(),2,View.VISIBLE);
                }

                // Both flags are armed on any move because the final direction is known only in
                // discarded. The index is captured here because discarded ignores its own index
                // argument.
                decRect = true;
                dRequestSent = true; currentCardIndex = mCardStack.getCurrIndex();
                return true;
            }

            @Override
            public void discarded(int index, int direction) {

                // The direction picks the request, and the flag check means that a discard with no
                // earlier swipeContinue sends nothing from here.
                if((direction == 0 || direction == 2 ) && decRect ){
                    sendDislikeRequest();
                }
                else if((direction == 1 || direction == 3) && dRequestSent){
                    sendDrinkRequest();
                }
            }

            @Override
            public void topCardTapped() {

                AppManager.PROFILE_MODE = AppManager.PROFILE_OTHER;
                requestUserNetworkList();
            }
        });

        mCardAdapter = new CardsDataAdapter(getActivity());

        // Add User data to adapter
        for (HashMap h : AppManager.radarUsers) {
            // Cards keep the order of AppManager.radarUsers, so a card index is also an index into
            // that list. getUserData, getSelectedUserData and the 204 branch all rely on this.
            mCardAdapter.add(h);
        }

        mCardStack.setAdapter(mCardAdapter);

        if (mCardStack.getAdapter() != null) {
            Log.e("MyActivity", "Card Stack size: " + mCardStack.getAdapter().getCount());
        }


        //Universal back support button
        LinearLayout uniBack = (LinearLayout) view.findViewById(R.id.universal_back);
        uniBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        return view;
    }




    //Request dislike api
    public void sendDislikeRequest() {
        // The tag carries the card's index, for the chat a 204 reply opens.
        jpr.sendPostRequest(AppManager.USER_DISLIKE_URL, getUserData(), "dislike_request " + currentCardIndex);
        // After the last card the fragment pops itself. With 5 cards, the card at index 4 gives 5.
        if ((currentCardIndex + 1) >= mCardStack.getAdapter().getCount()) {
            
            goBack();
        }
        // Cleared so that a later discard to the dislike side sends nothing until swipeContinue
        // arms it again.
        decRect = false;
    }

    //Request drink

    public void sendDrinkRequest() {

        // Tagged "drink_request" plus the index. A 200 reply shows the sent alert, and a 204 reply
        // opens a chat with that card's user.
        jpr.sendPostRequest(AppManager.ADD_DRINK_URL, getUserData(), "drink_request " + currentCardIndex);
        if ((currentCardIndex + 1) >= mCardStack.getAdapter().getCount()) {
            goBack();
        }
        // Cleared so that a later discard to the drink side sends nothing until swipeContinue sets
        // it again.
        dRequestSent = false;
    }



    //Request Social links
    public void requestUserNetworkList() {
        // The HUD is created once and shown again on later calls. onRequestSuccess dismisses it
        // when any reply arrives.
        if (mProgess == null)
            mProgess = ProgressHUD.show(getActivity(), "moment please..", true, true, null);
        else mProgess.show();
        jpr.sendPostRequest(AppManager.USER_SOCIAL_URL, getSelectedUserData(), "user_networks");
    }

    /* Get Seleceted User id and pass into api */

    public String getSelectedUserData() {
        String data = "";
        try {
            JSONObject json = new JSONObject();
            // Reads the top card at call time rather than currentCardIndex, so the profile fetched
            // is the one on top when the tap or button press happened.
            json.put(AppManager.Cons_User_Id, "" + AppManager.radarUsers.get(mCardStack.getCurrIndex()).get(AppManager.Cons_User_Id));
            // The caller's own id comes from app preferences. Here it goes under my_id, while
            // getUserData puts it under Cons_User_Id.
            json.put("my_id", "" + mgr.getAppPrefeb(AppManager.Cons_User_Id));
            data = "" + json;

        } catch (Exception e) {
            // On any error the empty string is returned, and requestUserNetworkList still posts
            // it.
            e.printStackTrace();
        }
        return data;
    }



    public String getUserData() {
        String data = "";
        try {
            JSONObject json = new JSONObject();
            // friend_id comes from the card captured in currentCardIndex. On any exception an
            // empty string is returned and still posted.
            json.put("friend_id", "" + AppManager.radarUsers.get(currentCardIndex).get(AppManager.Cons_User_Id));
            json.put(AppManager.Cons_User_Id, "" + mgr.getAppPrefeb(AppManager.Cons_User_Id));

            data = "" + json;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }





    //Adding Card Cells
    public class CardsDataAdapter extends ArrayAdapter<HashMap> {

        /**
         * One image is appended on each getView call, in call order. showUserWish looks images up
         * here by the stack's current index.
         */
        public ArrayList<ImageView> wishImages = new ArrayList<>();
        public CardsDataAdapter(Context context) {
            super(context, R.layout.row_cards);
        }


        @Override
        public View getView(int position, View contentView, ViewGroup parent) {

            HashMap<String,String> hmap = getItem(position);
            ImageView wish  ,
                    img = (ImageView) contentView.findViewById(R.id.card_image);
            AmarText
                    name = (AmarText) contentView.findViewById(R.id.stack_userName),
                    dist  =(AmarText) contentView.findViewById(R.id.stack_disText),
                    followers = (AmarText) contentView.findViewById(R.id.stack_followerCount);

            wish = (ImageView) contentView.findViewById(R.id.userWish);

            // The millisecond time loses its first three digits and is appended to the URL, so
            // each call builds a different URL. For example, a 13-digit value leaves a 10-digit
            // suffix.
            String milis = System.currentTimeMillis()+"";
            imgLoader.DisplayImage(AppManager.USER_PRO_PIC_URL + hmap.get(AppManager.Cons_User_Id) + "_"+ "0"+".png" + AppManager.imageTLastUrl + milis.substring(3), img);

            name.setText(hmap.get(AppManager.Cons_User));
            dist.setText(hmap.get("distance"  ));
            followers.setText(hmap.get("followers"));
            imgLoader.DisplayImage(AppManager.USER_PRO_PIC_URL + hmap.get(AppManager.Cons_User_Id) + "_"+ "0"+".png" + AppManager.imageLastUrl + milis.substring(3), img);

            // Recorded even when the same content view is bound again, so the list can grow past
            // the card count.
            wishImages.add(wish);


            return contentView;
        }


        public void showUserWish(int index, int type, int visble){

            // Example: the first swipeContinue in section 1 finds dir 0, shows the drink image and
            // sets dir to 2. Later calls in that section skip this block, so the fade plays only
            // once per wish.
            if(dir != type) {
                wishImages.get(index).setVisibility(visble);

                YoYo.with(Techniques.FadeIn).duration(100).playOn(wishImages.get(index));

                if (type == 1) {
                    try {

                        dir = type;
                        wishImages.get(index).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.close));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (type == 2) {
                    try {
                        dir = type;
                        wishImages.get(index).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.drink));

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }

        }
    }






    /* Overriden  methods */
    //JSON response  networks data
    @Override
    public void onRequestSuccess(String result) {
        try
        {
            // The HUD is dismissed before parsing, whatever the outcome; a dismiss error is
            // only printed.
            if(mProgess != null)
            mProgess.dismiss();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try {
            JSONObject jResp = new JSONObject(result);
            // The result field holds JSON as a string, so it is parsed a second time. The type
            // field carries back the tag given to sendPostRequest.
            JSONObject jResult = new JSONObject(jResp.getString("result"));

            if (jResult.getInt("status_code") == 200) {

                if (jResp.getString("type").equals("user_networks")) {

                    JSONArray jsonArray = jResult.getJSONArray("response");
                    // Only the first response element is used. Its user_info and network_info fill
                    // a User stored in AppManager.userDetails, and three user_info fields become
                    // the arguments for Tab_Profile.
                    JSONObject jsonObject = jsonArray.getJSONObject(0).getJSONObject("user_info");
                    JSONArray jsonArrayNetwork = jsonArray.getJSONObject(0).getJSONArray("network_info");
                    User userDetails = new User();

                    userDetails.parsePersonalDetails(jsonObject);
                    userDetails.parseNetworkListResponse(jsonArrayNetwork);
                    AppManager.userDetails = userDetails;

                    Tab_Profile frg = new Tab_Profile();
                    Bundle bndl = new Bundle();
                    bndl.putString(AppManager.Cons_User_Id, "" + jsonObject.getString(AppManager.Cons_User_Id));
                    bndl.putString(AppManager.Cons_User, "" + jsonObject.getString(AppManager.Cons_User));
                    bndl.putString("follower", "" + jsonObject.getString("follower"));
                    frg.setArguments(bndl);
                    loadNextFragment(frg);
                }



                // startsWith matches an indexed tag such as "drink_request 3". A 200 reply to a
                // dislike request shows nothing.
                if (jResp.getString("type").startsWith("drink_request")) {

                    try {
                        // getActivity returns null once the fragment is detached, so the catch
                        // below covers a reply that arrives after the user has left.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoginAlertMsg(getString(R.string.drink_request_sent));
                            }
                        });
                    }
                    catch (NullPointerException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else if (jResult.getInt("status_code") == 204 )
            {
                /* Chat Id available ------ Start chat*/
                Bundle bndl = new Bundle();

                try {

                    // Example: the tag "drink_request 2" gives card 2 below. A user_networks tag
                    // has no second token, so the split throws inside this try and no chat opens.
                    JSONObject json = jResult.getJSONArray("response").getJSONObject(0);

                    // The chat partner is the card the request was sent for, whose index follows
                    // the request's tag.
                    int card = Integer.parseInt(jResp.getString("type").split(" ")[1]);
                    bndl.putString(AppManager.Cons_User_Id,""+ AppManager.radarUsers.get(card).get(AppManager.Cons_User_Id));
                    bndl.putString(AppManager.Cons_Chat_Id,""+ json.getString(AppManager.Cons_Chat_Id));
                    ChatPage cp = new ChatPage();
                    cp.setArguments(bndl);
                    loadNextFragment(cp);

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }



            }

            else {
                // Any status code other than 200 or 204 shows the generic error alert.
                try
                {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoginAlertMsg(getString(R.string.Error_occured));
                        }
                    });
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(String result) {

    }

    public void loadNextFragment(Fragment frg) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // The replacement is added to the back stack, so popping it returns to this card stack.
        fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.frag_container, frg).commit();

    }

    public void showLoginAlertMsg(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.alert));
        // The dialog is not cancelable, so only the cancel button closes it.
        alertDialogBuilder.setMessage(message).setCancelable(false).setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.create().show();
    }


    //Back Button Action

    public void goBack() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Pops the newest back-stack entry. The back link and the two send methods, after the last
        // card, all use this.
        fm.popBackStack();
    }



}
