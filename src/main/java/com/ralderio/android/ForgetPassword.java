package com.ralderio.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderio.android.amartools.AmarEditText;
import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.amartools.JSONPostRequest;
import com.ralderio.android.amartools.ProgressHUD;
import com.ralderio.android.lazyimagedownload.ImageLoader;

import org.json.JSONObject;

public class ForgetPassword extends AppCompatActivity implements JSONPostRequest.JSONPostResponseListner{

    LinearLayout uniBackBtn;
    AmarEditText mailBox;
    TextView tvSend;
    JSONPostRequest jpr;
    ProgressHUD mProgress;
    AppManager mgr;
    ImageLoader imgLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        mgr = new AppManager(ForgetPassword.this);
        imgLoader = new ImageLoader(ForgetPassword.this);// download image helper
        jpr = new JSONPostRequest(ForgetPassword.this);
        mailBox = (AmarEditText)findViewById(R.id.forget_email_text);
        tvSend = (TextView)findViewById(R.id.forget_SendBtn);
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mailBox.getText().toString().matches("")){
                    JSONObject jobj=new JSONObject();
                    try {
                        jobj.put(AppManager.Cons_Email,""+mailBox.getText().toString());

                       jpr.sendPostRequest(AppManager.FORGET_PASS_URL,jobj.toString(),"forget_pass");
                        if(mProgress == null)
                            mProgress = ProgressHUD.show(ForgetPassword.this, "Moment Please..", true, true, null);
                        else
                            mProgress.show();
                    }
                    catch (Exception e){}
                }

            }
        });
        uniBackBtn = (LinearLayout)findViewById(R.id.universal_back);
        uniBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForgetPassword.this.finish();
            }
        });
    }

    @Override
    public void onRequestSuccess(String result) {
        try{
            if(mProgress!=null) {
                mProgress.dismiss();
            }

        }
        catch (Exception e){e.printStackTrace();}
        try {
            JSONObject jResp = new JSONObject(result);
            JSONObject jResult = new JSONObject(jResp.getString("result"));
            if(jResult.getInt("status_code")==200){
                if(jResp.getString("type").equals("forget_pass")){
                    String show_msg = jResult.getString("msg");
                    showLoginAlertMsg(getString(R.string.pass_sent_to_email));
                }
            }
            if((jResult.getInt("status_code")==201)){
                if(jResp.getString("type").equals("forget_pass")){
                    String show_msg = getString(R.string.email_id_not_registered);
                    showLoginAlertMsg(show_msg);
                }

            }
        }
        catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void onRequestFailed(String type) {

    }

    public void showLoginAlertMsg(String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ForgetPassword.this);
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
}
