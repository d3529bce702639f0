/*
 * Lists pending chat requests held in the static AppManager.pendingListArray, which this fragment
 * reads and trims but does not fill. Each row's accept or decline button posts that row's chat id
 * and passes the row position, as text, as the request tag. onRequestSuccess parses the tag back
 * into an index and removes that row from the shared list when the server answers with status 200.
 */
package com.ralderio.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderio.android.amartools.AmarText;
import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.amartools.JSONPostRequest;
import com.ralderio.android.amartools.ProgressHUD;
import com.ralderio.android.lazyimagedownload.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONObject;

public class ChatPendingList extends Fragment implements JSONPostRequest.JSONPostResponseListner {

    JSONPostRequest jpr;
    ProgressHUD mProgress;
    AppManager mgr;
    ImageLoader imgLoader;
    RecyclerView recyclerView;
    PendingListAdapter mAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat_pending_list, container, false);
        jpr = new JSONPostRequest(this);
        mgr = new AppManager(getActivity());
        imgLoader = new ImageLoader(getActivity());

        LinearLayout uniBack = (LinearLayout) view.findViewById(R.id.universal_back);
        uniBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.pr_pendingListView);
        // The adapter wraps the static list itself, so removals in onRequestSuccess appear here
        // and in anything else holding that list.
        mAdapter = new PendingListAdapter(getActivity(), AppManager.pendingListArray);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
        recyclerView.setAdapter(mAdapter);


        return view;
    }

    /**
     * The position becomes the request tag; position 2 is sent as "2", which is how the reply
     * finds the row to remove.
     */
    public void sendAcceptrequest(String chatId, int position) {
        if (mProgress == null) {
            mProgress = ProgressHUD.show(getActivity(), "Moment please..", true, true, null);
        } else {
            mProgress.show();
        }
        jpr.sendPostRequest(AppManager.CHAT_ACCEPT_URL, getChatIdInJSON(chatId), "" + position);
    }

    /**
     * Same flow as sendAcceptrequest against the decline URL; a successful reply removes the row
     * in the same way.
     */
    public void sendDeclineRequest(String chatId, int position) {
        if (mProgress == null) {
            mProgress = ProgressHUD.show(getActivity(), "Moment please..", true, true, null);
        } else {
            mProgress.show();
        }
        jpr.sendPostRequest(AppManager.CHAT_DECLINE_URL, getChatIdInJSON(chatId), "" + position);
    }

    public void goBack() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Accept and decline replies share this handler, because the tag holds only the position and
     * not which action was taken.
     */
    @Override
    public void onRequestSuccess(String result) {
        try {
            if (mProgress != null) {
                mProgress.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONObject jResp = new JSONObject(result);
            JSONObject jResult = new JSONObject(jResp.getString("result"));
            if (jResult.getInt("status_code") == 200) {
                // The tag is turned back into an index: "2" removes index 2. A non-numeric tag or
                // an index out of range is swallowed by the empty catch.
                int pos = Integer.parseInt(jResp.getString("type"));
                // remove(int) removes by index, so later rows shift down by one.
                AppManager.pendingListArray.remove(pos);
                mAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onRequestFailed(String result) {

    }

    /**
     * The request body holds only the chat id; any failure yields "".
     */
    public String getChatIdInJSON(String chatID) {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put(AppManager.Cons_Chat_Id, chatID);
            return jobj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Binds pending-request rows and routes button taps back to the enclosing fragment's request
     * methods.
     */
    public class PendingListAdapter extends RecyclerView.Adapter<PendingListAdapter.MyViewHolder> {
        ArrayList<HashMap> arrayList;
        HashMap<String, String> userData;
        AppManager manager;
        Activity act;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            AmarText token_text, userName;
            TextView _acceptBtn, _declineBtn;
            CircleImageView row_proPic;
            String picUrl;

            public MyViewHolder(View view) {
                super(view);
                row_proPic = (CircleImageView) view.findViewById(R.id.profile_image);
                token_text = (AmarText) view.findViewById(R.id.row_chatlist_token);
                userName = (AmarText) view.findViewById(R.id.row_chatlist_name);
                _acceptBtn = (TextView) view.findViewById(R.id.acceptBtn);
                _declineBtn = (TextView) view.findViewById(R.id.declineBtn);

                picUrl = "";
            }
        }

        public PendingListAdapter(Activity activity, ArrayList<HashMap> arrayList) {
            this.arrayList = arrayList;
            this.userData = new HashMap<>();
            this.manager = new AppManager(activity);
            this.act = activity;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_chat_pendinglist, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            final HashMap<String, String> h = arrayList.get(position);
            holder.token_text.setText(h.get(AppManager.Cons_Token));
            holder.userName.setText(h.get(AppManager.Cons_User));
            holder.picUrl = AppManager.USER_PRO_PIC_T_URL;
            // The listeners are replaced on every bind and capture this row's map and the position
            // it had at bind time.
            holder._acceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendAcceptrequest(h.get(AppManager.Cons_Chat_Id), position);
                }
            });
            holder._declineBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendDeclineRequest(h.get(AppManager.Cons_Chat_Id), position);
                }
            });
            try {
                // Profile image URL for the requester, built the same way as in ChatPage.
                imgLoader.DisplayImage(holder.picUrl + h.get(AppManager.Cons_User_Id) + "_0.png" + AppManager.imageTLastUrl + AppManager.todays_millis, holder.row_proPic);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }
    }
}
