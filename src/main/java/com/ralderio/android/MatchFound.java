/*
 * Shows the user's own picture and name next to another user's picture, whose id comes from the
 * launching Intent. onCreate loads both pictures through the image loader and starts the entry
 * animation at once. startAnimation delays every effect by 1000 ms, bounces both buttons and both
 * pictures in over 800 ms, and then tilts each picture with a 200 ms rotation. The screen sets no
 * click handlers on its buttons.
 */
package com.ralderio.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.ralderio.android.amartools.AmarText;
import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.lazyimagedownload.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

public class MatchFound extends AppCompatActivity {

    /**
     * Used only in onCreate, to read the user's own id and name from stored preferences.
     */
    AppManager mgr;
    ImageLoader imgLoader;
    AmarText _user1_name, _user2_name;
    CircleImageView  _user1, _user2,pic;
    Button msg, ignor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_match_found);

        mgr = new AppManager(this);
        imgLoader = new ImageLoader(this);

        _user1_name = (AmarText) findViewById(R.id.user1_name);
        _user2_name = (AmarText) findViewById(R.id.user2_name);

        _user1 = (CircleImageView) findViewById(R.id.user1);
        _user2 = (CircleImageView) findViewById(R.id.user2);

        String user1 = mgr.getAppPrefeb(AppManager.Cons_User_Id);
        // The other user's id comes from an Intent extra keyed by the AppManager constant in
        // string form; it is null when the extra is missing.
        String user2 = getIntent().getStringExtra("" + AppManager.Cons_User_Id);

        _user1_name.setText(mgr.getAppPrefeb(AppManager.Cons_User));
        // The other user's name label is left empty; only the id arrives through the Intent.
        _user2_name.setText("");

        // Picture URL: static prefix, user id, "_0.png", static suffix and todays_millis; for id
        // 42 the middle part reads "42_0.png".
        imgLoader.DisplayImage(AppManager.USER_PRO_PIC_T_URL + user1 + "_" + 0 + ".png" + AppManager.imageTLastUrl + "" + AppManager.todays_millis, _user1);
        imgLoader.DisplayImage(AppManager.USER_PRO_PIC_T_URL + user2 + "_" + 0 + ".png" + AppManager.imageTLastUrl + "" + AppManager.todays_millis, _user2);

        // The buttons are looked up before startAnimation, which reads them right away.
        msg = (Button)  findViewById(R.id.button2);
        ignor = (Button)  findViewById(R.id.button3);

        startAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    Animation clockWise;
    Animation antiClockWise;

    AnimationSet leftAnimSet;
    AnimationSet rightAnimSet;

    Animation leftIn, rightIn;
    /**
     * Clears old view animations first so a replay restarts cleanly. Every YoYo effect waits 1000
     * ms, so all four begin together after onCreate, and nothing here changes view visibility.
     */
    public void startAnimation()
    {
        _user1.clearAnimation();
        _user2.clearAnimation();
        msg.clearAnimation();
        ignor.clearAnimation();

        YoYo.with(Techniques.BounceInLeft)
                .delay(1000)
                .duration(800)
                .playOn(msg);

        YoYo.with(Techniques.BounceInRight)
                .delay(1000)
                .duration(800)
                .playOn(ignor);


        YoYo.with(Techniques.BounceInRight)
                .delay(1000)
                .duration(800)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The picture is tilted to -30 degrees as its delayed bounce begins, so it
                        // enters already tilted.
                        _user1.setRotation(-30);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // After the 800 ms bounce, rotates 0 to +30 degrees about the view's
                        // centre on top of the -30 set at start. It takes 200 ms with
                        // deceleration, and fill-after keeps the end state drawn.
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
                .delay(1000)
                .duration(800)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Mirrors the first picture, tilting +30 degrees while entering from the
                        // other side.
                        _user2.setRotation(30);
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Rotates 0 to -30 degrees, countering the +30 set at start, with the same
                        // timing, pivot and fill-after.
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
