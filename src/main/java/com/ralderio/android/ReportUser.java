/*
 * Lets the user pick one of four report reasons and posts a report about the user held in
 * AppManager.userDetails. Tapping a reason row copies that row's tag into selectedItem.
 * setVisibiltyGone then shows only the check image whose array index equals that tag. The report
 * button posts only once a reason is chosen, tagged "report_user". onRequestSuccess dismisses the
 * progress HUD and confirms a 200 reply with an alert.
 */
package com.ralderio.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralderio.android.amartools.AmarText;
import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.amartools.JSONPostRequest;
import com.ralderio.android.amartools.ProgressHUD;

import org.json.JSONObject;

public class ReportUser extends Fragment implements JSONPostRequest.JSONPostResponseListner{

    RelativeLayout _spam, _sensitive, _harmful, _intellectual;
    ImageView _spamCheck, _sensitiveCheck, _harmfulCheck, _intellectualCheck;
    AmarText _reportBtn;
    JSONPostRequest jpr;
    AppManager mgr;
    ProgressHUD mProgressBar;
    /**
     * Tag of the chosen reason row. It stays empty until a row is tapped, and while it is empty
     * the report button does nothing.
     */
    String selectedItem = "";
    /**
     * Check images in index order: spam, sensitive, harmful, intellectual. setVisibiltyGone
     * matches row tags against these indexes.
     */
    ImageView arrayImage[];

    public ReportUser() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
      View view = inflater.inflate(R.layout.fragment_report_user, container, false);

        mgr = new AppManager(getActivity());
        jpr = new JSONPostRequest(this);
        arrayImage = new ImageView[4] ;

        _reportBtn = (AmarText) view.findViewById(R.id.reportBtn);
        _reportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!selectedItem.equals("")) {
                    // A new HUD is created on each press. onRequestSuccess dismisses only the one
                    // last stored here.
                    mProgressBar = ProgressHUD.show(getActivity(), "Moment please..", true, true, null);
                    jpr.sendPostRequest(AppManager.REPORT_USER_URL, getData(), "report_user");
                }
            }
        });

        LinearLayout uniBack = (LinearLayout) view.findViewById(R.id.universal_back);
        uniBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });


        _spam = (RelativeLayout) view.findViewById(R.id.spam);
        _sensitive = (RelativeLayout) view.findViewById(R.id.sensitive);
        _harmful = (RelativeLayout) view.findViewById(R.id.harmful);
        _intellectual = (RelativeLayout) view.findViewById(R.id.intellectual);



        _spam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is read at click time from the row in the layout. A row with no tag
                // throws here when tapped.
                selectedItem = _spam.getTag().toString();
                setVisibiltyGone(selectedItem);
            }
        });

        _sensitive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = _sensitive.getTag().toString();
                setVisibiltyGone(selectedItem);
            }
        });

        _harmful.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = _harmful.getTag().toString();
                setVisibiltyGone(selectedItem);
            }
        });

        _intellectual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = _intellectual.getTag().toString();
                setVisibiltyGone(selectedItem);
            }
        });

        _spamCheck = (ImageView) view.findViewById(R.id.spamCheck);
        _sensitiveCheck = (ImageView) view.findViewById(R.id.sensitiveCheck);
        _harmfulCheck  = (ImageView) view.findViewById(R.id.harmfulCheck);
        _intellectualCheck = (ImageView) view.findViewById(R.id.intellectualCheck);

        arrayImage[0] = _spamCheck;
        arrayImage[1] = _sensitiveCheck;
        arrayImage[2] = _harmfulCheck;
        arrayImage[3] = _intellectualCheck;
        return view;
    }


    public String getData() {
        String data = "";
        try {
            JSONObject json = new JSONObject();
            json.put(AppManager.Cons_User_Id, mgr.getAppPrefeb(AppManager.Cons_User_Id));
            // The reported user comes from AppManager.userDetails, which RadarUserStack fills from
            // a user_networks reply. If it is null, the exception is printed and an empty body is
            // posted.
            json.put("report_user_id", AppManager.userDetails.getUser_id());
            // The reason is sent as the row's tag string, the same value setVisibiltyGone compares
            // with "0" to "3".
            json.put("report_reason_id", selectedItem);

            data = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }


    /**
     * Example: position "2" shows arrayImage[2], the harmful check, and hides the other three. A
     * tag outside "0" to "3" hides all four, yet it still counts as a selection.
     */
    public void setVisibiltyGone(String position)
    {

        for(int i = 0 ; i < 4 ;i++){

            if(position.equals(""+i))

            {
                arrayImage[i].setVisibility(View.VISIBLE);
            }
            else
                {
                    arrayImage[i].setVisibility(View.GONE);
            }
        }


    }


    public void goBack()
    {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStack();
    }

    @Override
    public void onRequestSuccess(String result) {

        // The HUD is dismissed before the reply is parsed, whatever the reply says.
        try
    {if (mProgressBar != null)
        mProgressBar.dismiss();
        } catch (Exception e) {
        e.printStackTrace();
    }
        try {
            JSONObject jResp = new JSONObject(result);
            JSONObject jResult = new JSONObject(jResp.getString("result"));
            // Only a 200 reply for report_user gets feedback. Other status codes and malformed
            // replies end without any message to the user.
            if (jResult.getInt("status_code") == 200) {




                if (jResp.getString("type").equals("report_user")) {

                   showLoginAlertMsg(getString(R.string.report_request_registered));
                    }
                }



        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(String result) {

    }


    //show Dialog allerts
    public void showLoginAlertMsg(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.alert));
        alertDialogBuilder
                .setMessage(message)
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
