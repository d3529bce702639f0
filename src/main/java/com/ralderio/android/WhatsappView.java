/*
 * Shows the phone number passed in as the "number" argument, with a button that opens the contacts
 * app to add it and a back control that pops the fragment back stack.
 */
package com.ralderio.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralderio.android.amartools.AmarText;

public class WhatsappView extends Fragment {

    AmarText nmberText;
    String number;
    Button addBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_whatsapp_view, container, false);
        LinearLayout uniBack=(LinearLayout)view.findViewById(R.id.universal_back);
        uniBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        // The fragment must be created with an arguments Bundle; if "number" is absent, the ""+
        // below shows the text "null".
        number=getArguments().getString("number");

        nmberText=(AmarText) view.findViewById(R.id.whats_number);
        nmberText.setText(""+number);

        addBtn=(Button)view.findViewById(R.id.whats_add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "tel:" URI carries the number, and EXTRA_FORCE_CREATE asks the contacts app
                // to open its create screen even if a contact already has that number.
                Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:"+number));
                intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
                startActivity(intent);
            }
        });


		return view;
	}



    /**
     * Returns to the previous fragment only when this one was added with addToBackStack.
     */
    public void goBack(){
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
