/*
 * Holds one user's profile as public fields with getters and setters, filled from server JSON.
 * parsePersonalDetails copies the profile fields out of a JSON object using key names from
 * AppManager. parseNetworkListResponse appends the user's active social networks to userSocilaList
 * as string maps. Both methods catch every exception, so a missing key stops the parse partway and
 * leaves the remaining fields at their earlier values.
 */
package com.ralderio.android.amartools;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class User {
    public ArrayList<HashMap> userSocilaList = new ArrayList<>();
    /**
     * Numeric copy of followers, updated only when that string parses as an int.
     */
    public int noOfFollower = 0;
    public String user_id = "alex_fb_token";
    public String user_name = "Alex Doe";

    public String user_token = "USER_TOKEN_PLACEHOLDER";
    public String followers = "9999999999";
    public String followings = "0";
    public boolean Followed = false;
    public String email = "";
    public String gender = "";
    public String intrested_in = "";
    String biography = "My Name is Alex Doe And I am a Programmer at Example Corp, working on Android.";


    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_token() {
        return user_token;
    }

    public void setUser_token(String user_token) {
        this.user_token = user_token;
    }

    public String getFollowers() {
        return followers;
    }

    public void setFollowers(String followers) {
        this.followers = followers;
    }

    public String getFollowings() {
        return followings;
    }

    public void setFollowings(String followings) {
        this.followings = followings;
    }

    public String getBiography() {
        return biography;
    }

    public void setBiography(String biography) {
        this.biography = biography;
    }

    public boolean isFollowed() {
        return Followed;
    }

    public void setFollowed(boolean followed) {
        Followed = followed;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getIntrested_in() {
        return intrested_in;
    }

    public void setIntrested_in(String intrested_in) {
        this.intrested_in = intrested_in;
    }

    /**
     * Fields are set in order, so if the gender key is missing, user_id through token are already
     * updated and the rest keep their old values.
     */
    public void parsePersonalDetails(JSONObject userInfo) {
        try {
            user_id = userInfo.getString(AppManager.Cons_User_Id);
            user_name = userInfo.getString(AppManager.Cons_User);
            email = userInfo.getString(AppManager.Cons_Email);
            user_token = userInfo.getString(AppManager.Cons_Token);
            gender = userInfo.getString(AppManager.Cons_Gender);
            intrested_in = userInfo.getString(AppManager.Cons_Intrest);
            followers = userInfo.getString(AppManager.Cons_Followers);
            biography = userInfo.getString(AppManager.Cons_ABOUT);
            // A non-numeric followers string such as "1.2k" is still stored as text, but
            // noOfFollower keeps its previous number.
            try {
                noOfFollower = Integer.parseInt(followers);
            } catch (Exception e) {
                e.printStackTrace();
            }
            followings = userInfo.getString(AppManager.Cons_Following);
            // Only the exact string "0" means not followed; any other value sets followed to true.
            if (userInfo.getString(AppManager.Cons_isFollow).equals("0"))
                setFollowed(false);
            else
                setFollowed(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the existing list without clearing it, so calling this twice repeats entries.
     */
    public void parseNetworkListResponse(JSONArray networkArray) {

        try {
            for (int i = 0; i < networkArray.length(); i++) {
                JSONObject networkData = networkArray.getJSONObject(i);
                // Status "0" entries are skipped. Status "1" is stored as "" and any other status
                // as "d", the same marker insertSocialNetwork writes, so "2" becomes "d".
                if (!networkData.getString("status").equals("0")) {
                    HashMap<String, String> hMap = new HashMap<String, String>();
                    hMap.put("network_name", networkData.getString("network_name"));
                    hMap.put("status", networkData.getString("status").equals("1") ? "" : "d");
                    hMap.put("user1", networkData.getString("network_username1"));
                    hMap.put("user2", networkData.getString("network_username2"));
                    userSocilaList.add(hMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
