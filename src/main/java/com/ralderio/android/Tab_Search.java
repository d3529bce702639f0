/*
 * Searches users by the typed text and lists them. The keyboard's search action calls
 * performSearch. performSearch checks the box is not empty, shows one reused ProgressHUD and posts
 * getData's JSON. onRequestSuccess hides the dialog and refills searchedList in place;
 * UserRowAdapter reads that same object. A tapped row passes its fields to NearByContactFound.
 */
package com.ralderio.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.ralderio.android.amartools.AmarEditText;
import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.amartools.JSONPostRequest;
import com.ralderio.android.amartools.ProgressHUD;
import com.ralderio.android.lazyimagedownload.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home tab: finds users by name or token; a row opens the user's card (NearByContactFound).
 */
public class Tab_Search extends Fragment implements JSONPostRequest.JSONPostResponseListner, UserRowAdapter.RowListener {

    /**
     * Read by isValid and getData each time a search runs.
     */
    AmarEditText searchBox;
    JSONPostRequest jpr;
    AppManager mgr;
    /**
     * Created on the first search and shown again afterwards instead of being rebuilt.
     */
    ProgressHUD mProgressHUD;
    ImageLoader imgLoader;
    /**
     * Shared by reference with UserRowAdapter; only its contents are replaced.
     */
    ArrayList<HashMap> searchedList;
    UserRowAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab__search, container, false);
        jpr = new JSONPostRequest(this);
        mgr = new AppManager(getActivity());
        imgLoader = new ImageLoader(getActivity());
        searchedList = new ArrayList<>();

        searchBox = (AmarEditText) view.findViewById(R.id.search_name_text);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the keyboard's search action runs a search. Returning false for other
                // actions leaves them to the default handling.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.search_user_list);
        mAdapter = new UserRowAdapter(searchedList, imgLoader, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    public void performSearch() {
        // Empty text sends nothing and shows no dialog.
        if (!isValid())
            return;
        if (mProgressHUD == null)
            mProgressHUD = ProgressHUD.show(getActivity(), "Moment please..", true, true, null);
        else
            mProgressHUD.show();
        jpr.sendPostRequest(AppManager.SEARCH_USER_URL, getData(), "search_user");
    }

    public boolean isValid() {
        // Only exactly empty text fails; a single space passes, because the text is not trimmed.
        return !searchBox.getText().toString().equals("");
    }

    public String getData() {
        String data = "";
        try {
            JSONObject obj = new JSONObject();
            // Body example with the default AppManager slice: {"key": typed text, "to": 50,
            // "from": 0, "user_id": stored id}.
            obj.put("key", searchBox.getText().toString());
            obj.put("to", AppManager.to);
            obj.put("from", AppManager.from);
            obj.put(AppManager.Cons_User_Id, mgr.getAppPrefeb(AppManager.Cons_User_Id));
            data = obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public void onRequestSuccess(String result) {
        try {
            // Dismissed in a separate try, so a failed dismissal still lets the results be parsed.
            if (mProgressHUD != null)
                mProgressHUD.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONObject jResp = new JSONObject(result);
            JSONObject jResult = new JSONObject(jResp.getString("result"));
            // A reply with another status or another type leaves the current results on screen.
            if (jResult.getInt("status_code") == 200 && jResp.getString("type").equals("search_user")) {
                JSONArray users = jResult.getJSONArray("response");
                searchedList.clear();
                for (int i = 0; i < users.length(); i++) {
                    JSONObject u = users.getJSONObject(i);
                    HashMap<String, String> h = new HashMap<>();
                    h.put(AppManager.Cons_User_Id, u.getString(AppManager.Cons_User_Id));
                    h.put(AppManager.Cons_User, u.getString(AppManager.Cons_User));
                    h.put(AppManager.Cons_Token, u.getString(AppManager.Cons_Token));
                    // The response's "follower" value is stored under "followers", the key
                    // onRowClicked reads.
                    h.put("distance", u.getString("distance"));
                    h.put("followers", u.getString(AppManager.Cons_Followers));
                    searchedList.add(h);
                }
                // One full refresh after all rows are added.
                mAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(String type) {

    }

    public void loadNextFragment(Fragment frg) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.frag_container, frg).commit();
    }

    @Override
    public void onRowClicked(HashMap<String, String> h) {
        // The card gets the id, name, distance and followers; the token is not passed.
        Bundle bndl = new Bundle();
        bndl.putString(AppManager.Cons_User_Id, h.get(AppManager.Cons_User_Id));
        bndl.putString(AppManager.Cons_User, h.get(AppManager.Cons_User));
        bndl.putString("distance", h.get("distance"));
        bndl.putString("followers", h.get("followers"));
        NearByContactFound card = new NearByContactFound();
        card.setArguments(bndl);
        loadNextFragment(card);
    }
}
