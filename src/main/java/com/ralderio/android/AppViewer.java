/*
 * Shows the two URLs passed in as the "user1" and "user2" fragment arguments, and opens either one
 * in WebActivity when its button is tapped. onCreateView copies the arguments into fields, and the
 * click listeners read those fields later. The shared back control pops this fragment off the back
 * stack.
 */
package com.ralderio.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralderio.android.amartools.AmarText;
import com.ralderio.android.amartools.AppManager;

public class AppViewer extends Fragment{

	AmarText _aStoreText, _playText;
	Button _aStoreBtn, _playBtn;
	/**
	 * An empty string means there is no URL, and the matching button does nothing while its field
	 * stays empty.
	 */
	String user1= "", user2 = "";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_app_viewer, container,false);
		LinearLayout uniBack=(LinearLayout)view.findViewById(R.id.universal_back);
		uniBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {goBack();}
		});

		_playText = (AmarText)view.findViewById(R.id.av_playStoreUrlBox);
		_aStoreText = (AmarText)view.findViewById(R.id.av_ituneUrlBox);

		// Both keys must be present in the arguments, because equals is called on the returned
		// value; an empty value leaves the field at its empty default.
		if(!getArguments().getString("user1").equals("")) user1 = getArguments().getString("user1");
		if(!getArguments().getString("user2").equals("")) user2 = getArguments().getString("user2");

		_aStoreText.setText(user1);
		_playText.setText(user2);

		_aStoreBtn = (Button)view.findViewById(R.id.av_itune_btn);
		_aStoreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!user1.equals("")) {
					Intent i1 = new Intent(getActivity(), WebActivity.class);
					// The key constant is turned into its String form, so WebActivity must read
					// the extra under that same text.
					i1.putExtra(AppManager.TOKEN_URL + "", user1);
					startActivity(i1);
				}

			}
		});
		_playBtn = (Button)view.findViewById(R.id.av_playstore_btn);
		_playBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!user2.equals("")) {
					Intent i1 = new Intent(getActivity(), WebActivity.class);
					i1.putExtra(AppManager.TOKEN_URL + "", user2);
					startActivity(i1);
				}
			}
		});

		return view;
	}
	public void goBack() {
		getActivity().getSupportFragmentManager().popBackStack();
	}

}
