/*
 * Offers a male or female choice and reports it through the listener in AppManager.gl. It passes
 * "1" for male or "2" for female, together with this fragment's "type" argument, then pops itself
 * off the back stack. setGender stores a code in AppManager.userInterest or AppManager.userGender,
 * depending on whether the type is "interest" or "gender".
 */
package com.ralderio.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralderio.android.amartools.AmarText;
import com.ralderio.android.amartools.AppManager;

public class SelectMaleFemale extends Fragment{

    AppManager manager;

    String tempStr	= "";
    public SelectMaleFemale() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        manager = new AppManager(getActivity());
        View view = inflater.inflate(R.layout.fragment_select_male_female, container, false);
        final AmarText male = (AmarText)view.findViewById(R.id.set_gender_male);
        final LinearLayout uniBack = (LinearLayout) view.findViewById(R.id.universal_back);
        uniBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // The fragment must be created with arguments holding "type". Without arguments,
        // getArguments returns null and this line throws.
        tempStr = getArguments().getString("type");
        male.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AppManager.gl must be set before either choice is tapped. The listener hears the
                // choice before the fragment is popped.
                AppManager.gl.onGenderChanged("1",tempStr);
                goBack();
            }
        });
        final AmarText female = (AmarText)view.findViewById(R.id.set_gender_female);
        female.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppManager.gl.onGenderChanged("2",tempStr);
                goBack();

            }
        });
        return view;
    }

    /**
     * A type other than "interest" or "gender" changes nothing.
     */
    public void setGender(String gender, String type) {
        if(type.equals("interest"))
            AppManager.userInterest  = gender;

        if(type.equals("gender"))

            AppManager.userGender = gender;
    }



    public void goBack()
    {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStack();
    }
    /**
     * Pops this fragment's entry first, then commits the replacement with its own back-stack
     * entry.
     */
    public void loadNextFragment(Fragment frg) {
        goBack();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.frag_container, frg).commit();
    }

    public interface GenderListner
    {
        /**
         * The first parameter receives the code "1" or "2", and the second receives the caller's
         * type argument.
         */
        public void onGenderChanged(String type, String selectedType);

    }


}
