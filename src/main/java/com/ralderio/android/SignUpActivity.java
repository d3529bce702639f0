/*
 * Registration screen: it checks five text fields, posts them as a JSON string through
 * JSONPostRequest, and handles the reply in onRequestSuccess. A successful reply stores the
 * returned user id and token and moves on to DashBoard; a duplicate email or token shows an alert
 * instead. When the launching intent carries an "fbUser" bundle, the username, password and email
 * fields are filled in and hidden, and isFb becomes "Y". A Handler posts a delayed message to
 * itself to advance the ViewFlipper every FLIP_TIME milliseconds; onResume starts this loop and
 * onPause cancels it.
 */
package com.ralderio.android;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ralderio.android.amartools.AmarEditText;
import com.ralderio.android.amartools.AmarText;
import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.amartools.JSONPostRequest;
import com.ralderio.android.amartools.ProgressHUD;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own response listener, so the request it starts through jpr reports back to
 * onRequestSuccess or onRequestFailed below.
 */
public class SignUpActivity extends AppCompatActivity implements JSONPostRequest.JSONPostResponseListner {
    LinearLayout uniBackBtn;
    AmarText _termBtn, _policyBtn;
    Button registerBtn;
    JSONPostRequest jpr;
    ProgressHUD mProgress;
    AppManager mgr;
    ViewFlipper viewFlipper;
    /**
     * Guards runFlipper so that a second call before stopFlipper cannot queue a second, parallel
     * chain of flip messages.
     */
    private boolean isStarted = false;
    /**
     * Milliseconds, used both for the first delay and for every repeat of the flip message.
     */
    int FLIP_TIME = 5000;
    AmarEditText emailAET, passAET, cpassAET, usernameAET, tokenAET;
    RelativeLayout emailRl, passRl, cpassRl, userRl;

    /**
     * Sent as the Cons_IsFB field; it stays "N" unless every read from the "fbUser" bundle
     * succeeds.
     */
    String isFb = "N";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // The activity passes itself, which implements JSONPostResponseListner.
        jpr = new JSONPostRequest(this);
        mgr = new AppManager(this);

        registerBtn = (Button) findViewById(R.id.sign_registerBtn);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValid()) {
                    showProgress();
                    // onRequestSuccess acts on a status 200 reply only when the response's "type"
                    // is "registration", the same tag passed here.
                    jpr.sendPostRequest(AppManager.REGISTRATION_URL, getData(), "registration");
                }
            }
        });

        _termBtn = (AmarText) findViewById(R.id.link1);
        _termBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWebView("https://legal-pages.example/terminosen.html");
            }
        });

        _policyBtn = (AmarText) findViewById(R.id.link2);
        _policyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWebView("https://legal-pages.example/politicaen.html");
            }
        });

        uniBackBtn = (LinearLayout) findViewById(R.id.universal_back);
        uniBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);

        emailAET = (AmarEditText) findViewById(R.id.sign_email_text);
        passAET = (AmarEditText) findViewById(R.id.sign_pass_text);
        cpassAET = (AmarEditText) findViewById(R.id.sign_cpass_text);
        tokenAET = (AmarEditText) findViewById(R.id.sign_token_text);
        usernameAET = (AmarEditText) findViewById(R.id.sign_name_text);

        emailRl = (RelativeLayout) findViewById(R.id.emailPan);
        passRl = (RelativeLayout) findViewById(R.id.passPan);
        cpassRl = (RelativeLayout) findViewById(R.id.cpassPan);
        userRl = (RelativeLayout) findViewById(R.id.userPan);
        // Prefill and hide the credential fields when coming from a Facebook login
        try {
            // If the intent has no "fbUser" bundle, b is null and the next line throws; the catch
            // below swallows it, so isFb stays "N" and all fields stay visible.
            Bundle b = getIntent().getBundleExtra("fbUser");
            // The "" + prefix turns a missing key into the text "null" instead of throwing, which
            // still passes isValid's empty checks.
            usernameAET.setText("" + b.getString(AppManager.Cons_User));

            passAET.setText("" + b.getString(AppManager.Cons_Pass));
            cpassAET.setText("" + b.getString(AppManager.Cons_Pass));
            emailAET.setText("" + b.getString(AppManager.Cons_Email));
            isFb = "Y";
            // INVISIBLE keeps the panels' layout space. Their fields stay filled, so isValid
            // passes them, and the user only has to enter the token.
            emailRl.setVisibility(View.INVISIBLE);
            passRl.setVisibility(View.INVISIBLE);
            cpassRl.setVisibility(View.INVISIBLE);
            userRl.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showWebView(String url) {
        Intent i = new Intent(this, WebActivity.class);
        i.putExtra("" + AppManager.TOKEN_URL, "" + url);
        startActivity(i);
    }

    public void showProgress() {
        // The HUD is created once and reused on later taps rather than stacking new ones.
        if (mProgress == null) {
            mProgress = ProgressHUD.show(this, "moment please", true, false, null);
        } else {
            mProgress.show();
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is shown. With an empty email and
     * mismatched passwords, only the email error appears. The password match is an exact,
     * case-sensitive string comparison.
     */
    public boolean isValid() {
        boolean valid = false;
        if (emailAET.getText().toString().equals("")) {
            display(getString(R.string.email_auth_error));
        } else if (passAET.getText().toString().equals("") || cpassAET.getText().toString().equals("")) {
            display(getString(R.string.pass_blank_error));
        } else if (!passAET.getText().toString().equals(cpassAET.getText().toString())) {
            display(getString(R.string.pass_not_match_error));
        } else if (tokenAET.getText().toString().equals("")) {
            display(getString(R.string.uniqu_token_error));
        } else if (usernameAET.getText().toString().equals("")) {
            display(getString(R.string.blank_username_error));
        } else {
            valid = true;
        }
        return valid;
    }

    public void display(String msg) {
        Toast.makeText(SignUpActivity.this, "" + msg, Toast.LENGTH_SHORT).show();
    }

    public String getData() {
        String data = "";
        try {
            JSONObject jReq = new JSONObject();
            // Concatenating with "" turns each Editable into a String.
            jReq.put(AppManager.Cons_Email, "" + emailAET.getText());
            jReq.put(AppManager.Cons_Pass, "" + passAET.getText());
            jReq.put(AppManager.Cons_User, "" + usernameAET.getText());
            jReq.put(AppManager.Cons_Token, "" + tokenAET.getText());
            jReq.put(AppManager.Cons_IsFB, "" + isFb);
            data = jReq + "";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // If building the object throws, the empty string is returned and sent as the request
        // body.
        return data;
    }

    public void onSuccessRegistration() {
        try {
            mgr.saveAppPrfeb(AppManager.Cons_User, usernameAET.getText().toString());
            mgr.saveAppPrfeb(AppManager.Cons_Email, emailAET.getText().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // LOGIN_STATUS is written outside the try, so it is saved even if storing the username or
        // email failed.
        mgr.saveAppPrfeb(AppManager.LOGIN_STATUS, AppManager.LOGIN);
        Intent intent = new Intent(SignUpActivity.this, DashBoard.class);
        startActivity(intent);
        // finish removes this screen, so Back from DashBoard does not return to the sign-up form.
        finish();
    }

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 42 ties together runFlipper, this handler and stopFlipper. Each handled message
            // posts the next one, so removing pending 42 messages ends the chain.
            if (msg.what == 42) {
                viewFlipper.showNext();
                sendMessageDelayed(obtainMessage(42), FLIP_TIME);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here means no flip messages are pending while the activity is paused.
        stopFlipper();
    }

    @Override
    public void onResume() {
        super.onResume();
        runFlipper();
    }

    private void runFlipper() {
        if (!isStarted) {
            Message msg = mHandler.obtainMessage(42);
            // The first flip happens FLIP_TIME after resuming, not immediately.
            mHandler.sendMessageDelayed(msg, FLIP_TIME);
            isStarted = true;
        }
    }

    private void stopFlipper() {
        mHandler.removeMessages(42);
        // Resetting the flag lets the next onResume start the loop again.
        isStarted = false;
    }

    @Override
    public void onRequestSuccess(String result) {
        Log.e("LoginResp:", "" + result);
        try {
            // The HUD is dismissed before parsing, so it goes away whatever the reply contains.
            if (mProgress != null) {
                mProgress.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            JSONObject jResp = new JSONObject(result);
            // The "result" value is read as a string and parsed again as its own JSON object,
            // which holds status_code, response and msg.
            JSONObject jResult = new JSONObject(jResp.getString("result"));

            if (jResult.getInt("status_code") == 200) {
                if (jResp.getString("type").equals("registration")) {
                    JSONArray jsonArray = jResult.getJSONArray("response");
                    // Only the first element of the response array is read. Its user id and token
                    // are saved before onSuccessRegistration stores the remaining preferences.
                    mgr.saveAppPrfeb(AppManager.Cons_User_Id, "" + jsonArray.getJSONObject(0).getString(AppManager.Cons_User_Id));
                    mgr.saveAppPrfeb(AppManager.Cons_Token, "" + jsonArray.getJSONObject(0).getString(AppManager.Cons_Token));
                    onSuccessRegistration();
                }
            } else if (jResult.getInt("status_code") == 201) {
                // The message is matched by substring. A 201 reply whose msg has neither phrase,
                // or any other status code, shows nothing to the user.
                final String msg = jResult.getString("msg");
                try {
                    // The alert is posted to the UI thread, so it works whichever thread delivers
                    // this callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (msg.contains("Email already")) {
                                showLoginAlertMsg(getString(R.string.email_already_regisered));
                            } else if (msg.contains("Token already")) {
                                showLoginAlertMsg(getString(R.string.token_already_reg));
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            // Malformed JSON or missing keys end here with only a stack trace; the HUD has already
            // been dismissed above.
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(String reason) {
    }

    /**
     * The dialog cannot be dismissed by Back or an outside tap; only its cancel button closes it.
     */
    public void showLoginAlertMsg(String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SignUpActivity.this);
// set title
        alertDialogBuilder.setTitle(getString(R.string.alert));
// set dialog message
        alertDialogBuilder
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
// create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
// show it
        alertDialog.show();
    }
}
