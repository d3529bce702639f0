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
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ralderio.android.amartools.AmarEditText;
import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.amartools.DBHelper;
import com.ralderio.android.amartools.JSONPostRequest;
import com.ralderio.android.amartools.ProgressHUD;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements JSONPostRequest.JSONPostResponseListner{

    AppManager mgr;
    ProgressHUD mProgress;
    AmarEditText emailAET, passAET;
    JSONPostRequest jpr;
    ViewFlipper viewFlipper;
    CallbackManager callbackManager;
    Bundle bundle;

    private boolean isStarted = false;
    int FLIP_TIME = 5000;
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if ( msg.what == 42 ) {
                viewFlipper.showNext();
                sendMessageDelayed(obtainMessage(42), FLIP_TIME);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance()
                .registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.e("Success", "Login");

                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {

                                        try {
                                            bundle = new Bundle();
                                            try {
                                                bundle.putString(AppManager.Cons_Email, "" + object.getString("email"));
                                            }
                                            catch (Exception e){e.printStackTrace();
                                                showLoginAlertMsg(getString(R.string.email_error));
                                                return;}
                                            bundle.putString(AppManager.Cons_User, "" +object.getString("name"));
                                            bundle.putString(AppManager.Cons_Pass,"" +object.getString("id"));
                                            onFbLoginSuccessFull();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            display(getString(R.string.fb_login_error));
                                        }
                                    }
                                });

                        // We set parameters to the GraphRequest using a Bundle.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,email");
                        request.setParameters(parameters);
                        request.executeAsync();

                    }

                    @Override
                    public void onCancel() {
                        display("Login Cancel");
                        Log.e("facebook ","Login Cancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                       Log.e("facebook exception",""+exception.getMessage());
                         if(AccessToken.getCurrentAccessToken()!=null){
                             LoginManager.getInstance().logOut();

                         }
                    }

                });
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mgr = new AppManager(LoginActivity.this);
        jpr =  new JSONPostRequest(LoginActivity.this);
        viewFlipper = ( ViewFlipper ) this.findViewById( R.id.viewflipper );
        emailAET = (AmarEditText)findViewById(R.id.login_name_text);
        passAET = (AmarEditText) findViewById(R.id.login_pass_text);

        DBHelper dbHandler  = new DBHelper(LoginActivity.this);
        if(dbHandler.numberOfRows()<=0)
        for(int i=0;i<AppManager.social_list.size();i++)
            dbHandler.insertSocialNetwork(AppManager.social_list.get(i));
    }

    //Facebook button click
    public void loginFB(View v) {

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile",
                "email"));
    }

    public void display(String msg){
        Toast.makeText(LoginActivity.this,""+msg, Toast.LENGTH_SHORT).show();
    }

    //Registration Button Click
    public void onRegisterClick(View v){
        Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
        startActivity(intent);
    }

    //Forget Button Click
    public void onForgetClick(View v){
        Intent intent = new Intent(LoginActivity.this, ForgetPassword.class);
        startActivity(intent);
    }

    public void onLoginClicked(View v){
        if(isValid()){
            showProgress();
            jpr.sendPostRequest(AppManager.LOGIN_URL,getData(),"login_normal");
        }
    }

    public void onFbLoginSuccessFull(){
        showProgress();
        jpr.sendPostRequest(AppManager.LOGIN_URL,getFbData(),"login_fb");
    }

    public boolean isValid(){
        boolean isValid = false   ;
        if(emailAET.getText().toString().equals(""))
            display(getString(R.string.email_auth_error));
        else if(passAET.getText().toString().equals(""))
            display(getString(R.string.pass_auth_error));
        else
            isValid = true;
        return isValid;
    }
    public String getData(){

        String jobj = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put(AppManager.Cons_Email, "" + emailAET.getText());
            jObj.put(AppManager.Cons_Pass, "" + passAET.getText());
            jObj.put(AppManager.Cons_DEVICE_ID, "" + AppManager.deviceId_GCM);
            jObj.put(AppManager.Cons_DEVICE, "android");
            jObj.put(AppManager.Cons_IsFB,"N");
            jobj =""+jObj;
        }
        catch (Exception e){e.printStackTrace();}
        return jobj;
    }

    public String getFbData(){
        String jobj = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put(AppManager.Cons_Email, "" + bundle.getString(AppManager.Cons_Email));
            jObj.put(AppManager.Cons_Pass, "" + bundle.getString(AppManager.Cons_Pass));
            jObj.put(AppManager.Cons_DEVICE_ID, "" + AppManager.deviceId_GCM);
            jObj.put(AppManager.Cons_DEVICE, "android");
            jObj.put(AppManager.Cons_IsFB,"Y");
            jobj =""+jObj;
        }
        catch (Exception e){e.printStackTrace();}
        return jobj;
    }

    public void onSuccessLogin() {
        Intent intent;
        mgr.saveAppPrfeb(AppManager.LOGIN_STATUS,AppManager.LOGIN);
        if(isFirstLogin())
            intent = new Intent(LoginActivity.this, TutorialScreen.class);
            else
            intent = new Intent(LoginActivity.this, DashBoard.class);
        startActivity(intent);
        finish();
    }

    public boolean isFirstLogin(){
        boolean isfirst_T=false;
        if((mgr.getAppPrefeb(AppManager.IS_FIRST_LOGIN).equals("null")))
        isfirst_T=true;
        return isfirst_T;
    }

    @Override
    public void onPause() {
        super.onPause();
        stopFlipper();
    }
    @Override
    public void onResume() {
        super.onResume();
        runFlipper();
    }
    private void runFlipper() {
        if ( !isStarted ) {
            Message msg = mHandler.obtainMessage(42);
            mHandler.sendMessageDelayed(msg, FLIP_TIME);
            isStarted = true;
        }
    }

    private void stopFlipper() {
        mHandler.removeMessages(42);
        isStarted = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestSuccess(String result) {
        hideProgress();
        try {
            JSONObject jResp = new JSONObject(result);
            JSONObject jResult = new JSONObject(jResp.getString("result"));
            if(jResult.getInt("status_code")==200){
                if(jResp.getString("type").equals("login_normal")||(jResp.getString("type").equals("login_fb"))){
                    JSONArray jsonArray =jResult.getJSONArray("response");
                    mgr.saveAppPrfeb(AppManager.Cons_User_Id,
                            ""+jsonArray.getJSONObject(0).getString(AppManager.Cons_User_Id));
                    mgr.saveAppPrfeb(AppManager.Cons_Token,
                            ""+jsonArray.getJSONObject(0).getString(AppManager.Cons_Token));
                    mgr.saveAppPrfeb(AppManager.Cons_Email,
                            ""+jsonArray.getJSONObject(0).getString(AppManager.Cons_Email));
                    mgr.saveAppPrfeb(AppManager.Cons_User,
                            ""+jsonArray.getJSONObject(0).getString("name"));
                    try {
                        mgr.saveAppPrfeb(AppManager.Cons_Gender,
                                "" + jsonArray.getJSONObject(0).getString(AppManager.Cons_Gender));
                        mgr.saveAppPrfeb(AppManager.Cons_Intrest,
                                "" + jsonArray.getJSONObject(0).getString(AppManager.Cons_Intrest));
                    }catch (Exception e){e.printStackTrace();}
                    onSuccessLogin();

                }
            }
            else if(jResult.getInt("status_code")==202){
               Intent fbIntent = new Intent(LoginActivity.this,SignUpActivity.class);
                fbIntent.putExtra("fbUser",bundle);
                startActivity(fbIntent);
            }
            else if(jResult.getInt("status_code")==201){
                final String msg = jResult.getString("msg");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(msg.contains("Wrong Password")){
                            showLoginAlertMsg(getString(R.string.wrong_password));
                        }
                        else {
                            showLoginAlertMsg(getString(R.string.email_id_not_registered));
                        }
                    }
                });
            }
        }
        catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void onRequestFailed(String type) {
        hideProgress();
    }

    public void showLoginAlertMsg(String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
        alertDialogBuilder.setTitle(getString(R.string.alert));
        alertDialogBuilder
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void showProgress(){
        if(mProgress != null) {
            mProgress.show();
        }
        else
            mProgress = ProgressHUD.show(LoginActivity.this, "", true, false, null);
    }

    public void hideProgress(){
       try{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mProgress!=null) {
                        mProgress.hide();

                    }
                }
            });
        }
        catch (Exception e){e.printStackTrace();}
    }
}
