/*
 * Turns each map in a list into a user row: name, token and a thumbnail fetched through
 * ImageLoader. The caller owns the list, changes it and then notifies the adapter. A tap hands
 * that row's map to the RowListener.
 */
package com.ralderio.android;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralderio.android.amartools.AmarText;
import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.lazyimagedownload.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of users (row_user_search) with picture, name and token, for Tab_Search and Tab_Chat. A
 * tapped row's data goes to the listener.
 */
public class UserRowAdapter extends RecyclerView.Adapter<UserRowAdapter.MyViewHolder> {

    public interface RowListener {
        void onRowClicked(HashMap<String, String> row);
    }

    /**
     * The caller's list object itself, read on every bind and count.
     */
    ArrayList<HashMap> arrayList;
    ImageLoader imgLoader;
    RowListener listener;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        CircleImageView row_proPic;
        AmarText userName, token_text;
        RelativeLayout row;

        public MyViewHolder(View view) {
            super(view);
            row_proPic = (CircleImageView) view.findViewById(R.id.profile_image);
            token_text = (AmarText) view.findViewById(R.id.row_user_token);
            userName = (AmarText) view.findViewById(R.id.row_user_name);
            row = (RelativeLayout) view.findViewById(R.id.row_user_search);
        }
    }

    public UserRowAdapter(ArrayList<HashMap> arrayList, ImageLoader imgLoader, RowListener listener) {
        this.arrayList = arrayList;
        this.imgLoader = imgLoader;
        this.listener = listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user_search, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The click listener is set again on each bind, with this position's map captured. A
        // recycled row therefore reports the user it now shows.
        final HashMap<String, String> h = arrayList.get(position);
        holder.userName.setText(h.get(AppManager.Cons_User));
        holder.token_text.setText(h.get(AppManager.Cons_Token));
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRowClicked(h);
            }
        });
        // For user id 42 this builds the thumbnail address plus "42_0.png&tv=" and
        // AppManager.todays_millis. ImageLoader caches that picture under "thmb_42_0.png".
        imgLoader.DisplayImage(AppManager.USER_PRO_PIC_T_URL + h.get(AppManager.Cons_User_Id) + "_0.png" + AppManager.imageTLastUrl + AppManager.todays_millis, holder.row_proPic);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }
}
