/*
 * Shows the signed-in user and another user side by side, then lets the user either message that
 * user or close the screen. onCreate reads the user's own id and name from stored preferences, and
 * the other user's id, name and chat id from the launching Intent. It loads both profile pictures
 * and posts startAnimation to run 400 ms later. startAnimation bounces the two buttons and both
 * pictures in, and each picture's end callback reveals its name label and plays a short tilt. The
 * Message button hands the chat id and the other user's id to a static listener held in
 * AppManager, then finishes.
 */
package com.ralderio.android;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.ralderio.android.amartools.AmarText;
import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.lazyimagedownload.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

public class Main2Activity extends AppCompatActivity  {

    /**
     * Reads the user's own id and name through getAppPrefeb; the picture URL parts and the message
     * listener used below are static members of its class.
     */
    AppManager mgr;
    ImageLoader imgLoader;
    CircleImageView _user1, _user2;
    /**
     * user1 is the user's own id from preferences, while user2, userName2 and chatId come from
     * Intent extras.
     */
    String user1, user2, userName2, chatId;
    AmarText user1_name, user2_name, title;
    ImageView love;
    Button msg, ignor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main2);

        mgr = new AppManager(this);
        imgLoader = new ImageLoader(this);

        _user1 = (CircleImageView) findViewById(R.id.user1);
        _user2 = (CircleImageView) findViewById(R.id.user2);

        msg = (Button) findViewById(R.id.button2);
        ignor = (Button) findViewById(R.id.button3);

        user1 = mgr.getAppPrefeb(AppManager.Cons_User_Id);
        // Extras are looked up under the AppManager constants turned into strings by the "" +
        // prefix, so the caller must use the same keys; a missing extra leaves the field null.
        user2 = getIntent().getStringExtra("" + AppManager.Cons_User_Id);
        chatId = getIntent().getStringExtra("" + AppManager.Cons_Chat_Id);
        userName2 = getIntent().getStringExtra("" + AppManager.Cons_User);

        user1_name = (AmarText) findViewById(R.id.user1_name);
        user2_name = (AmarText) findViewById(R.id.user2_name);
        title = (AmarText) findViewById(R.id.page_title);

        // The user's own name comes from stored preferences, while the other name is the one the
        // Intent carried.
        user1_name.setText(mgr.getAppPrefeb(AppManager.Cons_User));
        user2_name.setText(userName2);

        love = (ImageView) findViewById(R.id.loveImage);

        msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is called before finish(), so it receives the chat id and the other
                // user's id while this activity still exists.
                AppManager.mfmbl.onMessageBtnClicked(chatId, user2);
                finish();
            }
        });

        ignor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the screen without notifying anyone.
                finish();
            }
        });

        // The URL is the static prefix, the user id, "_0.png", then the static suffix and the
        // todays_millis value; for user id 42 the middle reads "42_0.png".
        imgLoader.DisplayImage(AppManager.USER_PRO_PIC_T_URL + user1 + "_" + 0 + ".png" + AppManager.imageTLastUrl + "" + AppManager.todays_millis, _user1);
        imgLoader.DisplayImage(AppManager.USER_PRO_PIC_T_URL + user2 + "_" + 0 + ".png" + AppManager.imageTLastUrl + "" + AppManager.todays_millis, _user2);

        // The Handler is created in onCreate on the main thread, so the runnable runs there about
        // 400 ms after the layout is set.
        h = new Handler();
        r = new Runnable() {
            @Override
            public void run() {
                startAnimation();
            }
        };

        // The animation starts only after this delay, not in onCreate itself.
        h.postDelayed(r, 400);
    }
    /**
     * Kept as fields; the runnable is posted once and is not cancelled when the activity finishes.
     */
    Handler h;
    Runnable r;


    /**
     * Callback for the Message button: it receives the chat id first and the other user's id
     * second, matching the order used in the click handler above.
     */
    public interface MatchFoundMessageBtnListner
    {
        public void onMessageBtnClicked(String chatid, String userid);
    }

    /**
     * Clears any leftover view animations before replaying, so calling it again restarts every
     * effect. The buttons are made visible up front, and the pictures, title, heart and names are
     * made visible from the animation callbacks.
     */
    public void startAnimation()
    {
        _user1.clearAnimation();
        _user2.clearAnimation();
        msg.clearAnimation();
        ignor.clearAnimation();

        msg.setVisibility(View.VISIBLE);
        ignor.setVisibility(View.VISIBLE);

        // The four YoYo animations start together and each lasts 800 ms; the buttons and pictures
        // enter from opposite sides.
        YoYo.with(Techniques.BounceInLeft)
                .duration(800)
                .playOn(msg);

        YoYo.with(Techniques.BounceInRight)
                .duration(800)
                .playOn(ignor);

        YoYo.with(Techniques.BounceInRight)
                .duration(800)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The picture is shown and tilted to -30 degrees as soon as its bounce
                        // begins, so it slides in already tilted.
                        _user1.setVisibility(View.VISIBLE);
                        _user1.setRotation(-30);
                        title.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // Runs after the 800 ms bounce; the heart image and the name label appear
                        // only now, and the name fades in over 200 ms.
                        love.setVisibility(View.VISIBLE);
                        user1_name.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.FadeIn).duration(200).playOn(user1_name);

                        // Rotates from 0 to +30 degrees about the view's centre (0.5, 0.5 relative
                        // to itself) on top of the -30 degree rotation set at start. It runs for
                        // 200 ms with deceleration, and fill-after keeps the end state drawn.
                        Animation antiClockWise = new RotateAnimation(0, 30, Animation.RELATIVE_TO_SELF,
                                0.5f, Animation .RELATIVE_TO_SELF, 0.5f);
                        antiClockWise.setDuration(200);
                        antiClockWise.setFillAfter(true);
                        antiClockWise.setInterpolator(new DecelerateInterpolator());
                        _user1.startAnimation(antiClockWise);

                        antiClockWise.setAnimationListener(new Animation.AnimationListener(){
                            @Override
                            public void onAnimationEnd(Animation arg0) {
                            }
                            @Override
                            public void onAnimationRepeat(Animation arg0) {
                            }
                            @Override
                            public void onAnimationStart(Animation arg0) {
                            }
                        });
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                })
                .playOn(_user1);


        YoYo.with(Techniques.BounceInLeft)
                .duration(800)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        _user2.setVisibility(View.VISIBLE);
                        // Mirrors the first picture: a +30 degree tilt while bouncing in from the
                        // other side.
                        _user2.setRotation(30);

                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // The second name is revealed without the heart image; the heart is shown
                        // only by the first picture's callback.
                        user2_name.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.FadeIn).duration(200).playOn(user2_name);

                        // Rotates from 0 to -30 degrees, countering the +30 set at start, with the
                        // same 200 ms duration, centre pivot and fill-after as the first picture.
                        Animation clockWise = new RotateAnimation(0, -30, Animation.RELATIVE_TO_SELF,
                                0.5f, Animation .RELATIVE_TO_SELF, 0.5f);
                        clockWise.setDuration(200);
                        clockWise.setFillAfter(true);
                        clockWise.setInterpolator(new DecelerateInterpolator());
                        _user2.startAnimation(clockWise);
                        clockWise.setAnimationListener(new Animation.AnimationListener(){
                            @Override
                            public void onAnimationEnd(Animation arg0) {
                            }
                            @Override
                            public void onAnimationRepeat(Animation arg0) {
                            }
                            @Override
                            public void onAnimationStart(Animation arg0) {
                            }
                        });
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                })
                .playOn(findViewById(R.id.user2));
    }
}
