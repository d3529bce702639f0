/*
 * Shows the signed-in user's blocked users and lets a tap unblock one. On creation the list is
 * filled at once from the local Block_list table if it has rows, and a block_list request is sent
 * in every case. onRequestSuccess then replaces the table with the server's entries and rebuilds
 * the list from that table. Tapping a row copies that user into the shared bundle, posts an
 * unblock_user request and drops the row locally, and the 202 reply shows an alert.
 */
package com.ralderio.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralderio.android.amartools.AmarText;
import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.amartools.DBHelper;
import com.ralderio.android.amartools.JSONPostRequest;
import com.ralderio.android.lazyimagedownload.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockList extends Fragment implements JSONPostRequest.JSONPostResponseListner {

	AppManager mgr;
	JSONPostRequest jpr;
	ImageLoader imgLoader;
	/**
	 * Holds the last tapped row's user; sendUnBlockRequest reads the user id from here, so the
	 * bundle must be filled before that call.
	 */
	Bundle bndl;
	RecyclerView recyclerView;
	DBHelper dbHelper;
	/**
	 * Backing list for the adapter; each map holds one blocked user's id, user name and token, all
	 * as strings.
	 */
	ArrayList<HashMap> list;
	BlockListAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_block_list, container,false);
		LinearLayout uniBack=(LinearLayout)view.findViewById(R.id.universal_back);
		uniBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {goBack();}
		});
		mgr = new AppManager(getActivity());
		jpr = new JSONPostRequest(this);
		list = new ArrayList<>();
		imgLoader = new ImageLoader(getActivity());
		bndl = new Bundle();
		dbHelper = new DBHelper(getActivity());
		recyclerView = (RecyclerView) view.findViewById(R.id.block_user_rlist);
		// The adapter keeps a reference to this same list, so every add, clear or remove here
		// changes what it shows after notifyDataSetChanged.
		mAdapter = new BlockListAdapter(getActivity(), list);
		recyclerView.setHasFixedSize(true);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(mAdapter);
		getBlockedList();
		return view;
	}

	public void goBack() {
		getActivity().getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onRequestSuccess(String result) {
		Log.e("resultGet", "" + result);
		try {
			JSONObject jResp = new JSONObject(result);
			// The reply nests its status and payload as a JSON string under result, and type is
			// compared with the tag given to sendPostRequest to tell the two request kinds apart.
			JSONObject jResult = new JSONObject(jResp.getString("result"));
			if (jResult.getInt("status_code") == 200 && jResp.getString("type").equals("block_list")) {
				if(!jResult.has("response")) {
					if(list.size() > 0) {list.clear();mAdapter.notifyDataSetChanged();}
					dbHelper.delAllRecords("Block_list");
				}
				//***** Get blockListed User details *****//
				JSONArray jarrBL = jResult.getJSONArray("response");
				//***** Clear list before storing new data *****//
				if(list.size() > 0) {list.clear();mAdapter.notifyDataSetChanged();}

				//******* clear Block User local database for set up new data ********//
				if(dbHelper.numberRowsCount("Block_list") > 0) {dbHelper.delAllRecords("Block_list");}

				//*********** Store data in db for storing data with Token ***********//
				if (jarrBL.length() > 0) {
					// Each blocked user is stored as its raw JSON text in one row, so parseList
					// can rebuild the map later from the table alone.
					for (int i = 0; i < jarrBL.length(); i++) {
						JSONObject object = jarrBL.getJSONObject(i);
						dbHelper.insertBlockList(object.toString());
					}
					// The list was cleared above, so reloading from the table adds no duplicates;
					// if the array is empty, both the list and the table stay empty.
					getLocalBList();
				}
			}
			// The alert shows the fixed user_unlocked string and is posted with runOnUiThread so
			// that it is built on the main thread.
			if (jResult.getInt("status_code") == 202 && jResp.getString("type").equals("unblock_user")) {
				String msg = jResult.getString("msg");
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						showLoginAlertMsg(getString(R.string.user_unlocked));
					}
				});
			}
		} catch (Exception e1) {
			// Any parse failure stops the rest of the handling, so the list and the table keep
			// whatever state they had reached by then.
			e1.printStackTrace();
		}
	}
	/**
	 * Shows a modal alert that only its cancel button closes; here it reports a finished unblock.
	 */
	public void showLoginAlertMsg(String msg) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(getString(R.string.alert_title));
		alertDialogBuilder.setMessage(msg).setCancelable(false).setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Failures are ignored, so the list that is already showing, cached or not, stays on screen.
	 */
	@Override
	public void onRequestFailed(String type) {
	}
	/**
	 * Sends the signed-in user's id together with the id stored in bndl; because of the
	 * empty-string prefix, a missing id is sent as the text null.
	 */
	public void sendUnBlockRequest() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put(AppManager.Cons_User_Id, mgr.getAppPrefeb(AppManager.Cons_User_Id));
			jobj.put("block_user_id", "" + bndl.getString(AppManager.Cons_User_Id));
		} catch (Exception e) {
			e.printStackTrace();
		}
		jpr.sendPostRequest(AppManager.BLOCK_USER_URL, jobj.toString(), "unblock_user");
	}

	public void getBlockedList() {
		JSONObject obj = new JSONObject();
		try {
			obj.put(AppManager.Cons_User_Id, "" + mgr.getAppPrefeb(AppManager.Cons_User_Id));
		} catch (JSONException je) {
			je.printStackTrace();
		}

		// When rows are cached, the list is shown from the table first and the request then
		// refreshes it; the request is sent in both branches.
		if(dbHelper.numberRowsCount("Block_list") > 0) {
			getLocalBList();
			jpr.sendPostRequest(AppManager.USER_BLOCKLIST_URL, obj.toString(), "block_list");
		} else {
			jpr.sendPostRequest(AppManager.USER_BLOCKLIST_URL, obj.toString(), "block_list");
		}
	}

	// get all local Blocklist
	public void getLocalBList() {
		// Appends one map per row, read from column 0, without clearing the list first, so callers
		// must clear it beforehand; the adapter is notified only when at least one row was read.
		Cursor cur = dbHelper.getLocalBlockList();
		if (cur.moveToFirst()) {
			do {
				parseList(cur.getString(0));
			} while (cur.moveToNext());
			mAdapter.notifyDataSetChanged();
		}
		cur.close();
	}

	/**
	 * If the object lacks the user id, user name or token key, getString throws, and that entry is
	 * skipped instead of being added half filled.
	 */
	public void parseList(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			HashMap<String, String> h = new HashMap<>();
			h.put(AppManager.Cons_User_Id, "" + obj.getString(AppManager.Cons_User_Id));
			h.put(AppManager.Cons_User, "" + obj.getString(AppManager.Cons_User));
			h.put(AppManager.Cons_Token, "" + obj.getString(AppManager.Cons_Token));
			list.add(h);
		} catch (JSONException je) {
			je.printStackTrace();
		}
	}

	public class BlockListAdapter extends RecyclerView.Adapter<BlockListAdapter.MyViewHolder> {

		ArrayList<HashMap> arrayList;
		AppManager manager;
		HashMap<String, String> userData;
		Activity act;

		public BlockListAdapter(Activity activity, ArrayList<HashMap> arrayList) {
			this.arrayList = arrayList;
			userData = new HashMap<>();
			manager = new AppManager(activity);
			act = activity;
		}

		@Override
		public BlockListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user_search, parent, false);
			BlockListAdapter.MyViewHolder mvh = new BlockListAdapter.MyViewHolder(itemView);
			return mvh;
		}

		@Override
		public void onBindViewHolder(BlockListAdapter.MyViewHolder holder, final int position) {
			final HashMap<String, String> h = arrayList.get(position);
			holder.token_text.setText("" + h.get(AppManager.Cons_Token));
			holder.userName.setText(h.get(AppManager.Cons_User).toString());
			holder.picUrl = AppManager.USER_PRO_PIC_T_URL;
			holder.row.setTag(h.get(AppManager.Cons_User_Id));
			holder.row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					bndl.putString(AppManager.Cons_Token, h.get(AppManager.Cons_Token));
					bndl.putString(AppManager.Cons_User, h.get(AppManager.Cons_User));
					bndl.putString(AppManager.Cons_User_Id, h.get(AppManager.Cons_User_Id));

					//*************** Send Unblock User *************************//
					sendUnBlockRequest();
					// The row is removed right away, before the server answers, and the cached
					// table stays as it is until the next block_list reply replaces it.
					list.remove(position);
					mAdapter.notifyDataSetChanged();
				}
			});

			try {
				// The image address is built from the prefix, then the user id, then _0.png, then
				// the two suffix constants; for user id 42 the middle part reads 42_0.png.
				imgLoader.DisplayImage("" + holder.picUrl + h.get(AppManager.Cons_User_Id) + "_0.png" + AppManager.imageTLastUrl + AppManager.todays_millis, holder.row_proPic);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public int getItemCount() {
			return arrayList.size();
		}

		public class MyViewHolder extends RecyclerView.ViewHolder {

			CircleImageView row_proPic;
			AmarText userName, token_text;
			String picUrl;
			RelativeLayout row;

			public MyViewHolder(View view) {
				super(view);
				row_proPic = (CircleImageView) view.findViewById(R.id.profile_image);
				token_text = (AmarText) view.findViewById(R.id.row_user_token);
				userName = (AmarText) view.findViewById(R.id.row_user_name);
				row = (RelativeLayout) view.findViewById(R.id.row_user_search);
				picUrl = "";
			}
		}
	}
}
