/*
 * Edits the user's name, bio, gender and interest and sends them to the server. onCreateView
 * stores this fragment in AppManager.gl, reads the profile from preferences and fills the fields.
 * The gender and interest rows open SelectMaleFemale with a type argument, and the choice comes
 * back through onGenderChanged, which writes it to preferences and to the static
 * AppManager.userGender or userInterest. The update button posts getData's JSON tagged
 * "user_update", and a successful reply saves the sent values back to preferences.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderio.android.amartools.AmarEditText;
import com.ralderio.android.amartools.AmarText;
import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.amartools.JSONPostRequest;
import com.ralderio.android.amartools.ProgressHUD;

import org.json.JSONObject;

public class Setting_EditProfile extends Fragment implements SelectMaleFemale.GenderListner,JSONPostRequest.JSONPostResponseListner{

    View view;
    AppManager mgr;
    AmarText interestText;
    AmarText genderText;
    AmarEditText userEmail;
    TextView updateBtn;
    AmarEditText userName;
    AmarEditText userBio;
    JSONPostRequest jpr;
    /**
     * Working copies of the profile. Reading through "" + value turns a null preference into the
     * text "null", which onCreateView tests for before filling a field.
     */
    String userId = "";
    String email = "";
    String username ;
    String gender = "";
    String interest = "";
    String bio="";
    ProgressHUD mProgress;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         view =inflater.inflate(R.layout.fragment_setting__edit_profile, container, false);
        AppManager.gl = this;
        mgr=new AppManager(getActivity());
        jpr = new JSONPostRequest(this);
        try {
            userId = "" + mgr.getAppPrefeb(AppManager.Cons_User_Id);
            username = "" + mgr.getAppPrefeb(AppManager.Cons_User);
            gender = "" + mgr.getAppPrefeb(AppManager.Cons_Gender);
            interest = "" + mgr.getAppPrefeb(AppManager.Cons_Intrest);
            email = "" + mgr.getAppPrefeb(AppManager.Cons_Email);
            bio =""+mgr.getAppPrefeb(AppManager.Cons_ABOUT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinearLayout uniBack=(LinearLayout)view.findViewById(R.id.universal_back);
        uniBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        userName=(AmarEditText)view.findViewById(R.id.set_pro_name_text);
        // For example, a missing user name gives username "null", and the field is left unset
        // instead of showing that text.
        if(!username.equals("null"))
            userName.setText(mgr.getAppPrefeb(AppManager.Cons_User));

        userEmail=(AmarEditText)view.findViewById(R.id.set_pro_email_text);
        if(!email.equals("null"))
            userEmail.setText(mgr.getAppPrefeb(AppManager.Cons_Email));

        userBio=(AmarEditText)view.findViewById(R.id.set_pro_Bio);
        if(!bio.equals("null"))
            userBio.setText(mgr.getAppPrefeb(AppManager.Cons_ABOUT));

        genderText=(AmarText)view.findViewById(R.id.set_pro_gender_text);
        genderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectMaleFemale smf=new SelectMaleFemale();
                Bundle bndl=new Bundle();
                bndl.putString("type","gender");
                smf.setArguments(bndl);
                // loadNextFragment uses replace, so this view is destroyed and onCreateView runs
                // again on return. On that run it re-reads the choice that onGenderChanged saved
                // to preferences.
                loadNextFragment(smf);

            }
        });

        interestText=(AmarText)view.findViewById(R.id.set_pro_intrest_text);
        interestText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectMaleFemale smf=new SelectMaleFemale();
                Bundle bndl=new Bundle();
                bndl.putString("type","interest");
                smf.setArguments(bndl);
                loadNextFragment(smf);

            }
        });

        Log.e("View","invalidated");

        // A non-empty static choice takes precedence over the preference copy. getGender maps "1"
        // and "2" to the male and female strings and anything else to the empty string.
        if(!AppManager.userGender.equals("")) {
            genderText.setText("" + getGender(AppManager.userGender) );
        }
        else
            genderText.setText(""+getGender(gender));

        if(!AppManager.userInterest.equals("")) {
            interestText.setText("" + getGender(AppManager.userInterest));
        }
        else
            interestText.setText(""+getGender(interest));

        updateBtn=(TextView)view.findViewById(R.id.set_pro_updateBtn);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("updateBtn", "Clicked");
                mProgress = ProgressHUD.show(getActivity(), "Moment please..", true, true, null);
                jpr.sendPostRequest(AppManager.UPDATE_USER_URL,getData(),"user_update");
            }
        });

        return view;
    }

    /**
     * Copies the current field values into the members so that onRequestSuccess saves exactly what
     * was sent. Gender and interest are reloaded from preferences only when no static choice
     * exists; otherwise the values read in onCreateView are sent, and those already reflect a
     * saved choice. The email comes from preferences, not from the email field.
     */
    public String getData(){
        String postData="";
        bio =""+userBio.getText();
        if(AppManager.userGender.equals(""))
            gender=   mgr.getAppPrefeb(AppManager.Cons_Gender);
        if(AppManager.userInterest.equals(""))
            interest= mgr.getAppPrefeb(AppManager.Cons_Intrest);
        username=userName.getText().toString();
        try {
            JSONObject jsonPost = new JSONObject();
            jsonPost.put(AppManager.Cons_User_Id, "" + mgr.getAppPrefeb(AppManager.Cons_User_Id));
            jsonPost.put(AppManager.Cons_User, userName.getText().toString());
            jsonPost.put(AppManager.Cons_Gender, gender);
            jsonPost.put(AppManager.Cons_Intrest, interest);
            jsonPost.put(AppManager.Cons_Email, "" + mgr.getAppPrefeb(AppManager.Cons_Email));
            jsonPost.put(AppManager.Cons_ABOUT, bio);
            postData = "" + jsonPost;
        }catch (Exception e){
            e.printStackTrace();
        }

        return postData;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void goBack(){
        getActivity().getSupportFragmentManager().popBackStack();
    }
    public void loadNextFragment(Fragment frg){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.frag_container, frg)
                .commit();

    }
    /**
     * Receives the picked value and the type argument that was given to SelectMaleFemale. Type
     * "interest" updates interest and type "gender" updates gender; any other type changes
     * nothing. The label shows the raw value, whereas onCreateView passes it through getGender.
     */
    @Override
    public void onGenderChanged(String gender, String type) {

        if(type.equals("interest")){
            AppManager.userInterest = gender;
            mgr.saveAppPrfeb(AppManager.Cons_Intrest, gender);
            interestText.setText("" + gender);
        }
        if(type.equals("gender")){
            AppManager.userGender = gender;
            mgr.saveAppPrfeb(AppManager.Cons_Gender, gender);
            genderText.setText("" + gender);
        }
    }

    /**
     * The HUD is dismissed first, inside its own try block, so a dismissal error does not block
     * parsing.
     */
    @Override
    public void onRequestSuccess(String result) {
        Log.e("updateResponse", ""+result);

        try {
            if (mProgress != null) mProgress.dismiss();
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            JSONObject jResp = new JSONObject(result);
            JSONObject resp = new JSONObject(jResp.getString("result"));
            // The value is unused, but getString throws when msg is absent, which skips both the
            // alert and the preference saves.
            resp.getString("msg");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoginAlertMsg(getString(R.string.user_updated));
                    // These saves use the member values captured by getData at click time, not the
                    // current contents of the fields.
                    mgr.saveAppPrfeb(AppManager.Cons_Gender,gender);
                    mgr.saveAppPrfeb(AppManager.Cons_Intrest,interest);
                    mgr.saveAppPrfeb(AppManager.Cons_User,username);
                    mgr.saveAppPrfeb(AppManager.Cons_ABOUT,bio);

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Here the HUD is dismissed on the UI thread together with the error alert. On a detached
     * fragment getActivity returns null, and the catch absorbs the resulting exception.
     */
    @Override
    public void onRequestFailed(String type) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProgress != null) mProgress.dismiss();
                    showLoginAlertMsg(getString(R.string.internet_connection_error));
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Builds a single-button dialog that cannot be cancelled by back or outside taps; only the
     * negative button closes it.
     */
    public void showLoginAlertMsg(String msg){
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

    /**
     * Maps the stored code to a label: "1" gives the male string, "2" gives the female string, and
     * anything else gives the empty string. getString throws on a detached fragment, and the catch
     * then leaves the empty string.
     */
    public String getGender(String str){
       String gender="";
        try {
            if(str.equals("1"))
                gender=getString(R.string.male);
            if(str.equals("2"))
            gender=getString(R.string.female);
        }catch (Exception e){
            e.printStackTrace();
        }
      return  gender;
    }

}
