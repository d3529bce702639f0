/*
 * Uploads the device position to a server while the user is logged in, and runs a fixed tick that
 * calls onMinLoopCompleted on AppManager.tc and AppManager.cp when they are set. The constructor
 * starts minLoop and then registers for GPS and network fixes. Each fix is stored in
 * AppManager.myLocation, and the first fix that arrives while no upload loop is running starts
 * updateLocationOnServer. Both Handlers use the no-argument constructor, so this object must be
 * built on a thread that has a Looper.
 */
package com.ralderio.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.amartools.JSONPostRequest;

import org.json.JSONObject;

public class SendLocation implements LocationListener,JSONPostRequest.JSONPostResponseListner{

    public JSONPostRequest jpr;
    protected LocationManager locationManager;
    AppManager manager;
    /**
     * Keeps a second upload loop from starting. It is set when a loop starts, cleared when the
     * loop sees a logout, and checked on every fix.
     */
    boolean isUpdateLocationRunning;
    Runnable runnable;
    final String TAG="SendLocation";
    Context mContext;
    boolean isPopUpShown=false;
    Handler handler = new Handler();
    SendLocation(Context context){
        mContext = context;
        manager=new AppManager(context);
        jpr = new JSONPostRequest(this);
        isUpdateLocationRunning = false;
        minLoop();
        getBestLocation();
    }

    /**
     * Both providers feed this same listener at the same interval with a zero minimum distance, so
     * fixes arrive by time alone and the latest fix from either provider wins. Without location
     * permission the SecurityException is caught, no fix arrives and the upload loop never starts.
     */
    void getBestLocation(){
        try {
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, AppManager.timeBetweenTwoLocationFetch, 0, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, AppManager.timeBetweenTwoLocationFetch, 0, this);
            Log.e(TAG,"getBestLocation ");
        }catch (SecurityException se){
            se.printStackTrace();
        }
    }

    void updateLocationOnServer(){
        final Runnable updateLocation = new Runnable() {
            @Override
            public void run() {
                updateLocation();
                // The loop reposts itself only while the login status is LOGIN. After logout it
                // stops at the next tick, and the next fix after a login starts it again.
                if(manager.getAppPrefeb(AppManager.LOGIN_STATUS).equals(AppManager.LOGIN))
                handler.postDelayed(this, AppManager.timeBetweenTwoLocationFetch);
                else isUpdateLocationRunning = false;
            }
        };

        if(manager.getAppPrefeb(AppManager.LOGIN_STATUS).equals(AppManager.LOGIN)) {
            isUpdateLocationRunning = true;
            handler.postDelayed(updateLocation, 0);
        }
    }


    /**
     * Location callbacks and the handler both run on the constructing thread's looper. The
     * zero-delay upload posted here therefore runs only after this method returns, by which time
     * myLocation already holds this fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(!isUpdateLocationRunning) {
            updateLocationOnServer();
            Log.e(TAG,"Handler registerd");
        }
        AppManager.myLocation=location;
        Log.e(TAG,"onLocationChanged"+location.getLatitude()+":"+location.getLongitude());
    }

    /**
     * Builds the body from the stored user id and the latitude and longitude of
     * AppManager.myLocation. Any exception while building leaves the result as the empty string.
     */
    public String getData(){
        String postData="";
        try {
            JSONObject jsonPost = new JSONObject();
            jsonPost.put(AppManager.Cons_User_Id, "" + manager.getAppPrefeb(AppManager.Cons_User_Id));
            jsonPost.put("lat", AppManager.myLocation.getLatitude());
            jsonPost.put("log", AppManager.myLocation.getLongitude());
            postData=""+jsonPost;
        }catch (Exception e){
            e.printStackTrace();
        }
        return postData;
    }
    @Override
    public void onProviderDisabled(String provider) {
        Log.e("Latitude", "disable");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.e("Latitude", "enable");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.e("Latitude","status");
    }
    /**
     * The tag "update_loaction" travels with the request and is matched against the response's
     * type field in onRequestSuccess.
     */
    void updateLocation(){
        jpr.sendPostRequest(AppManager.UPDATE_LOCATION_URL,getData(),"update_loaction");
    }

    /**
     * The result field holds a JSON string that is parsed a second time to reach status_code. The
     * outcome is only logged, and parse errors are caught.
     */
    @Override
    public void onRequestSuccess(String result) {
        try {

            JSONObject jResp = new JSONObject(result);
            JSONObject resp = new JSONObject(jResp.getString("result"));
            int res_status = resp.getInt("status_code");

            if (res_status == 200 && jResp.getString("type").equals("update_loaction")) {
                Log.e("Location updated", "successfully");
            }

        }catch (Exception e){
            e.printStackTrace();

        }
    }

    /**
     * Failures are ignored. The upload runnable reposts itself whatever the request outcome, so
     * the next tick sends again.
     */
    @Override
    public void onRequestFailed(String type) {

    }

    /**
     * The runnable is kept in a field so it can repost itself by reference. It first fires after
     * 5000 ms and then every 30000 ms with no stop condition, on a local Handler that shadows the
     * field.
     */
    public void minLoop(){
        final Handler handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                if(AppManager.tc!=null)
                    AppManager.tc.onMinLoopCompleted();
                if(AppManager.cp!=null)
                    AppManager.cp.onMinLoopCompleted();
                handler.postDelayed(runnable,30000);
            }
        };
        handler.postDelayed(runnable,5000);
    }

    interface LoopCompleted{
        void onMinLoopCompleted();
    }
}
