/*
 * Exercises the profile screens reached from DashBoard: the user's own profile, picture slots
 * filled from the camera or the gallery and then cropped and uploaded, network settings, and
 * another user's profile with follow, report and block. Tests seed the server with call and with a
 * hand-built multipart upload, click views, and use Robolectric shadows to capture started
 * activities, answer permission requests and deliver activity results. Network icons are found by
 * the drawable resource they were created from, so a network's plain or "d" look can be told
 * apart. NotificationJobsTest also imports back, following and tapRow.
 */
package com.ralderio.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import com.ralderio.android.amartools.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends AppTestBase {

    /**
     * Set before each test by users().
     */
    String me, ann;

    @Before
    public void users() {
        me = signIn("me@x.org", "Me", "MYTOKEN", "1", "2");
        ann = server.addUser("ann@x.org", "pw", "Ann", "ANNTOKEN", "2", "1");
    }

    @Test
    public void ownProfileShowsServerDetailsAndOpensItsScreens() throws Exception {
        // About text, a follower (Ann) and a visible Twitter network are stored before the
        // dashboard opens, so the first profile load already sees them.
        call("update_user", "user_id", me, "about", "I like tea");
        call("update_follow", "user_id", ann, "friend_id", me);
        call("add_network", "user_id", me, "network_name", "Twitter", "network_username1", "metweets", "status", "1");
        DashBoard d = dashboard();
        tab(d, R.id.tab_profile_btn);
        // Waiting until the follower count reads "1" means the server reply has been applied
        // before the other fields are read.
        waitFor(() -> "1".equals(text(d, R.id.profile_followersText)));
        assertEquals("Me", text(d, R.id.profile_userName));
        assertEquals("MYTOKEN", text(d, R.id.profile_tokenText));
        assertEquals("I like tea", text(d, R.id.pro_aboutText));
        assertEquals(View.VISIBLE, d.findViewById(R.id.bioPan).getVisibility());
        // The token button starts MyToken as its own activity instead of swapping in a fragment.
        d.findViewById(R.id.pro_token_btn).performClick();
        assertEquals(MyToken.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        back(d, R.id.settingBtn);
        assertTrue(shown(d) instanceof SettingFragment);
        back(d, R.id.universal_back);
        // Shown again, the grid has the networks the server sent: hidden ones in their "d" look.
        View p = shown(d).getView();
        assertNotNull(icon(p, R.drawable.facebookd));
        // Twitter was stored with status "1", so it shows the plain twitter icon; tapping it opens
        // its settings with the stored user name.
        icon(p, R.drawable.twitter).performClick();
        idle();
        assertEquals("Twitter", text(d, R.id.ns_title));
        assertEquals("metweets", text(d, R.id.social_set_user));
    }

    @Test
    public void pictureSlotTakesCameraOrGalleryPictureCropsUploadsAndIsServedBack() throws Exception {
        // The picture is 400 x 200, wider than tall, so the 300 x 300 check at the end shows that
        // the crop changed its shape.
        File png = png(400, 200);
        DashBoard d = dashboard();
        View p = tab(d, R.id.tab_profile_btn);
        ViewPager pager = p.findViewById(R.id.viewPager);
        // Camera: the permission prompt first, then the camera writes to the address it was given.
        pager.getChildAt(0).findViewById(R.id.imageView).performClick();
        pick("Take picture");
        // The request is read before the grant, because onRequestPermissionsResult below has to be
        // given its request code and permissions.
        ShadowActivity.PermissionsRequest asked = shadowOf(d).getLastRequestedPermission();
        shadowOf(d.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(d).getNextStartedActivityForResult(); // the permission prompt
        // Both results are 0, which is PackageManager.PERMISSION_GRANTED.
        d.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        Intent camera = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Reading the EXTRA_OUTPUT uri now yields the PNG, as if the camera had written its
        // picture there.
        shadowOf(d.getContentResolver()).registerInputStreamSupplier(photo, () -> open(png));
        // The data intent is null because the camera puts its picture at EXTRA_OUTPUT and returns
        // nothing in the intent.
        shadowOf(d).receiveResult(camera, Activity.RESULT_OK, null);
        // Slot 0 is uploaded as me + "_0.png": the slot index becomes the file name suffix.
        cropAndWaitForUpload(d, me + "_0.png");
        // Gallery: the picked picture comes back as the result's data.
        pager.getChildAt(1).findViewById(R.id.imageView).performClick();
        pick("Choose from gallery");
        Intent gallery = shadowOf(d).getNextStartedActivityForResult().intent;
        // A gallery pick comes back as a file uri of the same PNG, set as the result's data.
        shadowOf(d).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        cropAndWaitForUpload(d, me + "_1.png");
        // Shown again, the profile loads both slots from the server: 300 x 300 crops.
        tab(d, R.id.tab_search_btn);
        ViewPager again = tab(d, R.id.tab_profile_btn).findViewById(R.id.viewPager);
        for (int slot = 0; slot < 2; slot++) {
            ImageView page = again.getChildAt(slot).findViewById(R.id.imageView);
            // Both served pictures have to be 300 wide, which is neither the 400 wide original nor
            // the 30 x 30 test upload.
            waitFor(() -> ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() == 300);
        }
        // An upload the server never gets is told.
        serverDown();
        again.getChildAt(1).findViewById(R.id.imageView).performClick();
        pick("Choose from gallery");
        gallery = shadowOf(d).getNextStartedActivityForResult().intent;
        shadowOf(d).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        // The crop is tapped without waiting for an upload, since none can reach the server; only
        // the alert from resources shows the failure.
        d.findViewById(R.id.cropBtn).performClick();
        waitForAlert(d.getString(R.string.internet_connection_error));
    }

    @Test
    public void failureAfterTheProfileWasLeftGoesNowhere() throws Exception {
        DashBoard d = dashboard();
        serverDown();
        d.findViewById(R.id.tab_profile_btn).performClick();
        // The fragment transaction is run now so that shown(d) returns the Tab_Profile before it
        // is popped.
        d.getSupportFragmentManager().executePendingTransactions();
        Tab_Profile left = (Tab_Profile) shown(d);
        d.getSupportFragmentManager().popBackStackImmediate();
        // left still refers to the popped fragment; its progress bar must close when the failed
        // request returns, even though the screen is gone.
        waitFor(() -> !left.mProgressBar.isShowing());
    }

    @Test
    public void networkSettingsAreSavedAndComeBack() throws Exception {
        DashBoard d = dashboard();
        // An unset Twitter shows the twitterd icon, and tapping it opens its settings.
        icon(tab(d, R.id.tab_profile_btn), R.drawable.twitterd).performClick();
        idle();
        // Saving with an empty user name is refused with a toast.
        click(d, "Save");
        assertEquals("Please enter a user name.", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.social_set_user)).setText("metweets");
        // switch1 turns visibility on, which the server stores as status "1".
        d.findViewById(R.id.switch1).performClick();
        click(d, "Save");
        waitForAlert("Network updated.");
        JSONObject tw = network(me, "Twitter");
        assertEquals("1", tw.getString("status"));
        assertEquals("metweets", tw.getString("network_username1"));
        back(d, R.id.ns_back);
        // The network is now visible, so the grid shows the plain twitter icon, and reopening it
        // shows the saved name and switch.
        icon(shown(d).getView(), R.drawable.twitter).performClick();
        idle();
        assertEquals("metweets", text(d, R.id.social_set_user));
        assertTrue(((Switch) d.findViewById(R.id.switch1)).isChecked());
        back(d, R.id.ns_back);
        // "App" keeps two store addresses and stays hidden unless switched on.
        icon(shown(d).getView(), R.drawable.appd).performClick();
        idle();
        click(d, "Save");
        assertEquals("Please enter both store addresses.", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.app_set_ituneUrlBox)).setText("https://apps.example/me");
        ((EditText) d.findViewById(R.id.app_set_playStoreUrlBox)).setText("https://play.example/me");
        click(d, "Save");
        waitForAlert("Network updated.");
        JSONObject app = network(me, "App");
        // The switch was left alone, so status stays "0"; network_username2 holds the Play store
        // address, and the iTunes one comes back in its own box on reopening.
        assertEquals("0", app.getString("status"));
        assertEquals("https://play.example/me", app.getString("network_username2"));
        back(d, R.id.ns_back);
        // Still appd, because status is "0".
        icon(shown(d).getView(), R.drawable.appd).performClick();
        idle();
        assertEquals("https://apps.example/me", text(d, R.id.app_set_ituneUrlBox));
        assertEquals("https://play.example/me", text(d, R.id.app_set_playStoreUrlBox));
    }

    @Test
    public void otherProfileShowsItsPicturesFollowsOpensNetworksReportsAndBlocks() throws Exception {
        // Pictures in slots 0 and 3 only, so the pager should end up with 2 pages, one for each
        // uploaded slot.
        upload(ann + "_0.png");
        upload(ann + "_3.png");
        call("add_network", "user_id", ann, "network_name", "Twitter", "network_username1", "anntweets", "status", "1");
        call("add_network", "user_id", ann, "network_name", "Whatsapp", "network_username1", "+4912345", "status", "1");
        call("update_follow", "user_id", ann, "friend_id", me);
        DashBoard d = dashboard();
        tab(d, R.id.tab_fav_btn);
        View p = tapRow(d, "Ann");
        ViewPager pager = p.findViewById(R.id.viewPager);
        waitFor(() -> pager.getAdapter().getCount() == 2);
        assertEquals("Follow", text(d, R.id.pro_follow_btn));
        // The count turns "1" straight after the click, without waiting; the server catches up
        // afterwards, which waitFor checks.
        d.findViewById(R.id.pro_follow_btn).performClick();
        assertEquals("1", text(d, R.id.profile_followersText));
        waitFor(() -> following(me, ann));
        icon(p, R.drawable.twitter).performClick();
        // Twitter opens a web screen, with the address built from the user name and passed in
        // TOKEN_URL.
        assertEquals("https://twitter.com/anntweets", shadowOf(d).getNextStartedActivity().getStringExtra(AppManager.TOKEN_URL));
        // Whatsapp opens an in-app screen showing the number.
        icon(p, R.drawable.whatsapp).performClick();
        idle();
        assertEquals("+4912345", text(d, R.id.whats_number));
        back(d, R.id.universal_back);
        d.findViewById(R.id.pro_moreBtn).performClick();
        pick("Report user");
        // The harmful choice reaches the server as reason "2".
        d.findViewById(R.id.harmful).performClick();
        d.findViewById(R.id.reportBtn).performClick();
        waitForAlert("Your report has been registered.");
        assertEquals(Arrays.asList("2"), server.reportReasons(ann));
        back(d, R.id.universal_back);
        d.findViewById(R.id.pro_moreBtn).performClick();
        // Picking Block user blocks at once, with no confirming dialog, and the server's block
        // list then holds Ann.
        pick("Block user");
        waitForAlert("User blocked.");
        assertEquals(ann, call("block_list", "user_id", me).getJSONArray("response").getJSONObject(0).getString("user_id"));
    }

    @Test
    public void followButtonStartsFromTheServerAndToggles() throws Exception {
        call("update_follow", "user_id", me, "friend_id", ann);
        DashBoard d = dashboard();
        tab(d, R.id.tab_fav_btn);
        d.findViewById(R.id.fav_header_followingBtn).performClick();
        tapRow(d, "Ann");
        assertEquals("Unfollow", text(d, R.id.pro_follow_btn));
        assertEquals("1", text(d, R.id.profile_followersText));
        // Each tap flips the label and the count on screen first; waitFor then checks that the
        // server followed.
        d.findViewById(R.id.pro_follow_btn).performClick();
        assertEquals("Follow", text(d, R.id.pro_follow_btn));
        assertEquals("0", text(d, R.id.profile_followersText));
        waitFor(() -> !following(me, ann));
        d.findViewById(R.id.pro_follow_btn).performClick();
        assertEquals("1", text(d, R.id.profile_followersText));
        waitFor(() -> following(me, ann));
    }

    @Test
    public void onlyVisibleNetworksShowAndEachOpensAsItsKindSays() throws Exception {
        call("add_network", "user_id", ann, "network_name", "App", "network_username1", "https://apps.example/ann",
                "network_username2", "https://play.example/ann", "status", "1");
        // Six more networks, with only Instagram hidden (status "0"); each of the other five opens
        // in its own way.
        String[][] nets = {{"Email", "ann@x.org"}, {"Tumblr", "anntb"}, {"Snapchat", "annsnap"}, {"Skype", "annsk"},
                {"Vine", "annvine"}, {"Instagram", "annig"}};
        for (String[] n : nets)
            call("add_network", "user_id", ann, "network_name", n[0], "network_username1", n[1],
                    "status", n[0].equals("Instagram") ? "0" : "1");
        call("update_follow", "user_id", ann, "friend_id", me);
        DashBoard d = dashboard();
        tab(d, R.id.tab_fav_btn);
        View p = tapRow(d, "Ann");
        // On another user's profile a hidden network has no icon at all, neither plain nor in its
        // "d" look.
        assertNull(icon(p, R.drawable.instagram));
        assertNull(icon(p, R.drawable.instagramd));
        // Email starts an intent that carries the mailto intent in EXTRA_INTENT.
        assertEquals("mailto:ann@x.org", opened(d, p, R.drawable.email).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());
        // Tumblr goes through TOKEN_URL as an http subdomain address, while Snapchat and Skype are
        // started with a data uri.
        assertEquals("http://anntb.tumblr.com", opened(d, p, R.drawable.tumblr).getStringExtra(AppManager.TOKEN_URL));
        assertEquals("https://snapchat.com/add/annsnap", opened(d, p, R.drawable.snapchat).getDataString());
        assertEquals("skype:annsk?chat", opened(d, p, R.drawable.skype).getDataString());
        Intent vine = opened(d, p, R.drawable.vine);
        // Vine is aimed at its app package, with the web profile address as data.
        assertEquals("co.vine.android", vine.getPackage());
        assertEquals("https://vine.co/u/annvine", vine.getDataString());
        // App opens an in-app page showing both store addresses.
        icon(p, R.drawable.app).performClick();
        idle();
        assertEquals("https://apps.example/ann", text(d, R.id.av_ituneUrlBox));
        assertEquals("https://play.example/ann", text(d, R.id.av_playStoreUrlBox));
    }

    // ---------------------------------------------------------------- helpers

    static Intent opened(DashBoard d, View profile, int icon) {
        icon(profile, icon).performClick();
        return shadowOf(d).getNextStartedActivity();
    }

    /**
     * Clicks any view by id and lets the main looper run; the tests also use it to move forward,
     * for example to settingBtn or fav_heart.
     */
    static void back(DashBoard d, int id) {
        d.findViewById(id).performClick();
        idle();
    }

    /** Taps the list row showing this text once it is there; returns the screen it opens. */
    static View tapRow(DashBoard d, String text) throws Exception {
        // Waits for the text to appear, then climbs from that text view to the first ancestor with
        // a click listener, which is the row itself.
        waitFor(() -> withText(d.getWindow().getDecorView(), text) != null);
        View v = withText(d.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        // The fragment shown before the tap is kept so the wait can detect that a different one
        // took its place.
        Object before = shown(d);
        v.performClick();
        waitFor(() -> shown(d) != before);
        return shown(d).getView();
    }

    /**
     * Asks the server for b's info as seen by a; is_follow "1" means a follows b.
     */
    static boolean following(String a, String b) throws Exception {
        return call("user_networks", "user_id", b, "my_id", a).getJSONArray("response").getJSONObject(0)
                .getJSONObject("user_info").getString("is_follow").equals("1");
    }

    /**
     * Builds a multipart body by hand with boundary b0: opening boundary, a part named img whose
     * file name gives the user and slot, a blank line, a 30 x 30 PNG, then the closing boundary
     * marked with "--".
     */
    static void upload(String name) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppManager.UPLOAD_PIC_URL).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        OutputStream o = c.getOutputStream();
        o.write(("--b0\r\nContent-Disposition: form-data; name=\"img\"; filename=\"" + name + "\"\r\n\r\n").getBytes());
        o.write(Files.readAllBytes(png(30, 30).toPath()));
        o.write("\r\n--b0--\r\n".getBytes());
        assertEquals(200, c.getResponseCode());
    }

    /** The user's network as the server keeps it. */
    static JSONObject network(String user, String name) throws Exception {
        // user_id and my_id are the same, so this is the user's own view, which also lists hidden
        // networks; the result is null when the name is absent.
        JSONArray a = call("user_networks", "user_id", user, "my_id", user).getJSONArray("response")
                .getJSONObject(0).getJSONArray("network_info");
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).getString("network_name").equals(name))
                return a.getJSONObject(i);
        return null;
    }

    /**
     * A blank RGB image of the given size; its pixels are all zero, which is black.
     */
    static File png(int w, int h) throws Exception {
        File f = File.createTempFile("pic", ".png");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /**
     * registerInputStreamSupplier takes a Supplier, which cannot throw checked exceptions, so
     * FileNotFoundException is wrapped.
     */
    static FileInputStream open(File f) {
        try {
            return new FileInputStream(f);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The crop view has to be visible first; after the tap, the served picture address is polled
     * until it answers 200.
     */
    static void cropAndWaitForUpload(Activity a, String name) throws Exception {
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.cropView).getVisibility());
        a.findViewById(R.id.cropBtn).performClick();
        URL picture = new URL(AppManager.USER_PRO_PIC_URL + name);
        waitFor(() -> ((HttpURLConnection) picture.openConnection()).getResponseCode() == 200);
    }

    /** Picks an entry of the newest list dialog. */
    static void pick(String item) {
        // Finds the entry by its label and clicks it by position, with id equal to position; if no
        // label matches, nothing is clicked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            if (item.equals(dialog.getListView().getItemAtPosition(i).toString()))
                dialog.getListView().performItemClick(null, i, i);
        idle();
    }

    /** The network icon in the profile's grid showing this drawable, or null. */
    static ImageView icon(View root, int drawable) {
        return find((ViewGroup) root.findViewById(R.id.socialPan), drawable);
    }

    /**
     * Depth-first search in child order that returns the first visible ImageView whose drawable
     * was created from that resource id, or null.
     */
    static ImageView find(ViewGroup g, int drawable) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            ImageView found = null;
            if (v instanceof ImageView) {
                Drawable dr = ((ImageView) v).getDrawable();
                if (v.getVisibility() == View.VISIBLE && dr != null && shadowOf(dr).getCreatedFromResId() == drawable)
                    found = (ImageView) v;
            } else if (v instanceof ViewGroup)
                found = find((ViewGroup) v, drawable);
            if (found != null)
                return found;
        }
        return null;
    }
}
