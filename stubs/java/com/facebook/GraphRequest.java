/*
 * Stand-in for com.facebook.GraphRequest (Facebook Android SDK), part of the plain sign-in
 * stand-in (see com.facebook.login.LoginManager): the "me" request answers with the fields asked
 * for (id, name, email) of the account the access token stands for.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        mToken = token;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /** Answers on the main thread; without a token the object is null. */
    public void executeAsync() {
        final JSONObject object = mToken == null ? null : me();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) mCallback.onCompleted(object, new GraphResponse());
            }
        });
    }

    private JSONObject me() {
        String fields = mParameters.getString("fields", "id,name");
        JSONObject json = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                String name = field.trim();
                if (name.equals("id")) json.put("id", mToken.getUserId());
                else if (name.equals("name")) json.put("name", mToken.getName());
                else if (name.equals("email") && mToken.getEmail() != null) json.put("email", mToken.getEmail());
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return json;
    }
}
