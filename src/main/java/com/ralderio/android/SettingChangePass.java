/*
 * Lets a logged-in user change their password using three fields. A button click runs isValid. If
 * it passes, a progress HUD is shown and getData's JSON is posted to the password URL tagged
 * "update_pass"; if it fails, a toast shows the length message. The reply comes back through
 * onRequestSuccess or onRequestFailed, which move to the UI thread and show a non-cancelable alert
 * chosen from the server's message.
 */
package com.ralderio.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralderio.android.amartools.AmarEditText;
import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.amartools.JSONPostRequest;
import com.ralderio.android.amartools.ProgressHUD;

import org.json.JSONObject;

public class SettingChangePass extends Fragment implements JSONPostRequest.JSONPostResponseListner {
    AmarEditText pass_old, pass_new, cpass;
    Button changePass;
    AppManager mgr;
    JSONPostRequest jpr;
    ProgressHUD mProgress;
    /**
     * Minimum length for both the old and the new password. It is also printed in the toast, which
     * reads "... 6 character".
     */
    int PASS_LENGTH = 6;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_change_pass, container, false);
        LinearLayout uniBack = (LinearLayout) view.findViewById(R.id.universal_back);
        uniBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        mgr = new AppManager(getActivity());
        jpr = new JSONPostRequest(this);
        pass_old = (AmarEditText) view.findViewById(R.id.set_pass_pass1);
        pass_new = (AmarEditText) view.findViewById(R.id.set_pass_pass2);
        cpass = (AmarEditText) view.findViewById(R.id.set_pass_pass3);
        changePass = (Button) view.findViewById(R.id.set_pass_btn);
        changePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any failing check, including a mismatch between the new password and its
                // confirmation, shows this same length message.
                if (isValid()) {
                    mProgress = ProgressHUD.show(getActivity(), "Saving...", true, true, null);
                    jpr.sendPostRequest(AppManager.UPDATE_PASSWORD_URL, getData(), "update_pass");
                } else {
                    display(getString(R.string.pass_length_error) + " " + PASS_LENGTH + " character");
                }
            }
        });
        return view;
    }

    public void display(String msg) {
        Toast.makeText(getActivity(), "" + msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The checks stop at the first failure: old password length, then new password length, then
     * new password against confirmation. For example, old "secret1" (7 characters) with new
     * "abc12" (5 characters) fails on the second check. The confirmation is compared only with the
     * new password.
     */
    public boolean isValid() {
        boolean valid = true;
        if (pass_old.getText().toString().equals("") || pass_old.length() < PASS_LENGTH) valid = false;
        else if (pass_new.getText().toString().equals("") || pass_new.length() < PASS_LENGTH) valid = false;
        else if (!pass_new.getText().toString().equals(cpass.getText().toString())) valid = false;
        return valid;
    }

    /**
     * Sends the new password as password and the current one as old_password, alongside the stored
     * user id. An exception while building yields the empty string.
     */
    public String getData() {
        String postData = "";
        try {
            JSONObject jsonPost = new JSONObject();
            jsonPost.put(AppManager.Cons_User_Id, "" + mgr.getAppPrefeb(AppManager.Cons_User_Id));
            jsonPost.put("password", pass_new.getText().toString());
            jsonPost.put("old_password", pass_old.getText().toString());
            postData = "" + jsonPost;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return postData;
    }
    public void goBack() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Swaps the content of frag_container for the given fragment and records the swap on the back
     * stack, so goBack or the system back button returns to this screen.
     */
    public void loadNextFragment(Fragment frg) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.frag_container, frg)
                .commit();

    }

    /**
     * The HUD is dismissed inside its own try block, so a failed dismissal still lets the reply be
     * parsed.
     */
    @Override
    public void onRequestSuccess(String result) {
        Log.e("profile_network", "" + result);

        try {
            if (mProgress != null) mProgress.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            JSONObject jResp = new JSONObject(result);
            // The result field is itself a JSON string and is parsed again to reach msg.
            JSONObject resp = new JSONObject(jResp.getString("result"));
            final String msg = resp.getString("msg");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The two substring checks are independent. A msg that matches neither shows
                    // no dialog, and one that matches both shows two.
                    if (msg.contains("Old Password not matched")) {
                        showLoginAlertMsg(getString(R.string.old_pass_not_match));
                    }

                    if (msg.contains("success")) {
                        showLoginAlertMsg(getString(R.string.password_changed));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(String type) {
        // getActivity() is null once the fragment is detached, and the catch absorbs the resulting
        // exception, as on the success path.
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

    /**
     * Builds a dialog that back presses and outside taps cannot cancel; only the negative button
     * closes it. The builder and the string lookups need an attached activity.
     */
    public void showLoginAlertMsg(String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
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

        alertDialog.show();
    }
}
