/*
 * Holds three kinds of data. There are server addresses built from one base URL, and key names
 * shared by request bodies, reply parsing, row maps and bundles. There is also mutable static
 * state that screens, listeners and services read and write directly. Instances wrap one private
 * preferences file, so separate instances see the same stored values. getDate and getTimeAgo turn
 * millisecond server times into relative text.
 */
package com.ralderio.android.amartools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;

import com.ralderio.android.ChatPage;
import com.ralderio.android.Main2Activity;
import com.ralderio.android.R;
import com.ralderio.android.SelectMaleFemale;
import com.ralderio.android.Tab_Chat;
import com.ralderio.android.gcm.PushNotificationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Stored preferences, server addresses, request keys and the state the screens share.
 */
public class AppManager {

    // The server's address is a setting: the "server.url" system property, else this machine.
    public static final String BASE_URL = System.getProperty("server.url", "http://localhost:8099/");

    public static final String LOGIN_URL = BASE_URL + "login";
    public static final String REGISTRATION_URL = BASE_URL + "registration";
    public static final String FORGET_PASS_URL = BASE_URL + "forget_password";
    public static final String UPDATE_LOCATION_URL = BASE_URL + "update_location";
    public static final String USER_RADAR_URL = BASE_URL + "radar";
    public static final String USER_SOCIAL_URL = BASE_URL + "user_networks";
    public static final String ADD_NETWORK_URL = BASE_URL + "add_network";
    public static final String UPDATE_USER_URL = BASE_URL + "update_user";
    public static final String UPDATE_PASSWORD_URL = BASE_URL + "update_password";
    public static final String UPDATE_FOLLOW_URL = BASE_URL + "update_follow";
    public static final String FAV_SEARCH_URL = BASE_URL + "fav_search";
    public static final String ADD_DRINK_URL = BASE_URL + "add_drink";
    public static final String USER_DISLIKE_URL = BASE_URL + "dislike";
    public static final String ACCEPT_DRINK_URL = BASE_URL + "accept_drink";
    public static final String CHAT_DECLINE_URL = BASE_URL + "chat_decline";
    public static final String CHAT_ACCEPT_URL = BASE_URL + "chat_accept";
    public static final String CHAT_CREATE_URL = BASE_URL + "chat_create";
    public static final String CHAT_LIST_URL = BASE_URL + "chat_list";
    public static final String USER_NOTIF_URL = BASE_URL + "notifications";
    public static final String CHAT_MSG_URL = BASE_URL + "chat_messages";
    public static final String CHAT_MSG_SEND_URL = BASE_URL + "chat_send";
    public static final String BLOCK_USER_URL = BASE_URL + "block_user";
    public static final String USER_BLOCKLIST_URL = BASE_URL + "block_list";
    public static final String REPORT_USER_URL = BASE_URL + "report_user";
    public static final String SEARCH_USER_URL = BASE_URL + "search_user";
    public static final String UPLOAD_PIC_URL = BASE_URL + "upload_picture";
    // Picture addresses end in "name=": the file name "<user id>_<slot>.png" follows, then
    // imageLastUrl or imageTLastUrl and a time.
    public static final String USER_PRO_PIC_URL = BASE_URL + "picture?name=";
    public static final String USER_PRO_PIC_T_URL = BASE_URL + "thumbnail?name=";
    /**
     * The query names added after a picture's file name. ImageLoader keys its caches on the text
     * before the first "&".
     */
    public static String imageLastUrl = "&v=";
    public static String imageTLastUrl = "&tv=";

    /**
     * Key names used in both directions, in server JSON and in local maps; a change here must
     * match the server.
     */
    public static final String Cons_User_Id = "user_id";
    public static final String Cons_User = "name";
    public static final String Cons_Email = "email";
    public static final String Cons_Pass = "password";
    public static final String Cons_Token = "token";
    public static final String Cons_DEVICE_ID = "device_id";
    public static final String Cons_DEVICE = "device";
    public static final String Cons_IsFB = "is_fb";
    public static final String Cons_Gender = "gender";
    public static final String Cons_Intrest = "interest";
    public static final String Cons_Followers = "follower";
    public static final String Cons_Following = "following";
    public static final String Cons_ABOUT = "about";
    public static final String Cons_isFollow = "is_follow";
    public static final String Cons_Chat_Id = "chat_id";
    public static final String Cons_Chat_Msg = "message";
    public static final String Cons_Chat_Time = "time";
    public static final String Cons_FRIEND_ID = "friend_id";
    public static final String Cons_DRINK_ID = "drink_id";

    public static final String NETWORK_NAME = "network_name";
    public static final String NETWORK_USER1 = "network_username1";
    public static final String NETWORK_USER2 = "network_username2";
    public static final String NETWORK_STATUS = "status";

    public static final String LOGIN_STATUS = "login_status";
    public static final String LOGIN = "login";
    public static final String LOGOUT = "logout";
    public static final String IS_FIRST_LOGIN = "is_first_login";
    /**
     * Intent extra key read by WebActivity for the address to open.
     */
    public static final String TOKEN_URL = "token_url";
    public static final String PRO_PIC = "pro_pic";
    public static final String PROFILE_SELF = "self";
    public static final String PROFILE_OTHER = "other";

    /**
     * Shared mutable state read and written across screens. For example, Tab_Chat polls only while
     * currentFrag is "chat".
     */
    public static String PROFILE_MODE = PROFILE_SELF;
    public static String currentFrag = "search";
    public static boolean chatPageOpen = false;
    public static int unreadMsgCount = 0;
    public static int drinkCount = 0;
    public static Bitmap defaultImage;
    /**
     * Called by PushNotificationService when set; null means no listener.
     */
    public static PushNotificationService.MessageListner msgDashListner, messageListner;
    public static ChatPage cp;
    /**
     * Set by Tab_Chat.onCreateView to the newest chat tab.
     */
    public static Tab_Chat tc;
    public static Main2Activity.MatchFoundMessageBtnListner mfmbl;
    public static SelectMaleFemale.GenderListner gl;
    public static String userGender = "";
    public static String userInterest = "";
    public static User userDetails;
    public static ArrayList<HashMap> radarUsers = new ArrayList<>();
    /**
     * Rebuilt from each chat-list reply; its size drives the pending-request button.
     */
    public static ArrayList<HashMap> pendingListArray = new ArrayList<>();
    public static Location myLocation;
    /**
     * 60 000 ms, one minute.
     */
    public static long timeBetweenTwoLocationFetch = 60000;
    public static boolean isSynchedProfile = false;
    public static boolean isProfileDataChanged = false;
    // The slice of search results asked for.
    public static int from = 0;
    /**
     * Sent by Tab_Search.getData as "to" and "from".
     */
    public static int to = 50;
    /**
     * Set when the class loads and appended to picture addresses.
     */
    public static String todays_millis = "" + System.currentTimeMillis();
    public static String deviceId_GCM = "";

    // The networks a profile can show; each has drawables named after it (see Tab_Profile).
    public static ArrayList<String> social_list = new ArrayList<>(Arrays.asList(
            "Facebook", "Twitter", "Instagram", "Tumblr", "Vine", "Snapchat", "Skype", "Whatsapp", "Email", "App"));
    public static HashMap<String, String> social_list_status = new HashMap<>();
    public static HashMap<String, String> social_list_userName = new HashMap<>();
    public static HashMap<String, String> server_social_urls = new HashMap<>();

    static {
        // Only these three networks have a base address; a lookup for any other name returns null.
        server_social_urls.put("Facebook", "https://www.facebook.com/");
        server_social_urls.put("Twitter", "https://twitter.com/");
        server_social_urls.put("Instagram", "https://www.instagram.com/");
    }

    SharedPreferences prefs;

    public AppManager(Context context) {
        // Every instance opens "app_prefs", so values saved through one are visible through any
        // other.
        prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /** The stored text, or "null" when nothing is stored under key. */
    public String getAppPrefeb(String key) {
        return prefs.getString(key, "null");
    }

    public void saveAppPrfeb(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background.
        prefs.edit().putString(key, value).apply();
    }

    /** A server time (milliseconds as text) as the time since then; other text is shown as it is. */
    public String getDate(String time, Context context) {
        try {
            // The time is trimmed, then parsed. Text such as "yesterday" is returned unchanged,
            // and null also comes back as null through the catch.
            return getTimeAgo(Long.parseLong(time.trim()), context);
        } catch (Exception e) {
            return time;
        }
    }

    public static String getTimeAgo(long time, Context context) {
        long diff = System.currentTimeMillis() - time;
        // The time is compared with now, diff / minute rounds down. 90 000 ms gives the one-minute
        // text, and 179 999 gives 2 minutes. 5 400 000 gives the one-hour text. 10 800 000 gives 3
        // hours. A time in the future has a negative diff and shows as just now.
        long minute = 60 * 1000, hour = 60 * minute, day = 24 * hour;
        if (diff < minute) return context.getString(R.string.time_just_now);
        if (diff < 2 * minute) return context.getString(R.string.time_minute_ago);
        if (diff < hour) return context.getString(R.string.time_minutes_ago, diff / minute);
        if (diff < 2 * hour) return context.getString(R.string.time_hour_ago);
        if (diff < day) return context.getString(R.string.time_hours_ago, diff / hour);
        if (diff < 2 * day) return context.getString(R.string.time_yesterday);
        return context.getString(R.string.time_days_ago, diff / day);
    }
}
