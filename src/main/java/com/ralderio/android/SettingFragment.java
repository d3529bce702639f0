/*
 * Shows the settings menu and sends each entry to its screen through loadNextFragment: profile
 * editing, block list and password change. Profile editing receives the stored email, username,
 * gender and interest as arguments. Logout writes LOGOUT to the login status, which the
 * SendLocation upload loop reads in order to stop. It then clears local data and replaces this
 * activity with LoginActivity.
 */
package com.ralderio.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralderio.android.amartools.AmarText;
import com.ralderio.android.amartools.AppManager;
import com.ralderio.android.amartools.DBHelper;
import com.ralderio.android.lazyimagedownload.FileCache;
import com.ralderio.android.lazyimagedownload.MemoryCache;

public class SettingFragment extends Fragment{

    AppManager manager;
    DBHelper dbHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        manager = new AppManager(getActivity());
        View view=inflater.inflate(R.layout.fragment_setting, container, false);
        dbHelper = new DBHelper(getActivity());
        LinearLayout uniBack=(LinearLayout)view.findViewById(R.id.universal_back);
        uniBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        AmarText editPro=(AmarText)view.findViewById(R.id.setting_editPro);
        editPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Setting_EditProfile sep=new Setting_EditProfile();
                Bundle bndl=new Bundle();
                // Each value is built as "" + value, so a null preference reaches the edit screen
                // as the text "null".
                bndl.putString("email",""+manager.getAppPrefeb("email"));
                bndl.putString("username",""+manager.getAppPrefeb("username"));
                bndl.putString("gender",""+manager.getAppPrefeb("gender"));
                 bndl.putString("interest",""+manager.getAppPrefeb("interest"));
                sep.setArguments(bndl);

                loadNextFragment(sep);

            }
        });

        AmarText blockListBtn=(AmarText)view.findViewById(R.id.setting_BlockList);
        blockListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BlockList bl=new BlockList();
                loadNextFragment(bl);

            }
        });

        AmarText editPass=(AmarText)view.findViewById(R.id.setting_changePass);
        editPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingChangePass scp=new SettingChangePass();
                loadNextFragment(scp);

            }
        });

        AmarText logout=(AmarText)view.findViewById(R.id.setting_logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login status is written before anything is cleared, so any reader of
                // LOGIN_STATUS, such as the upload loop on its next tick, sees the logout. The
                // cache objects are created here only to call clear on them.
                manager.saveAppPrfeb(AppManager.LOGIN_STATUS,AppManager.LOGOUT);
                dbHelper.delAllTableRecords();
                MemoryCache memCache = new MemoryCache();
                memCache.clear();
                FileCache fileCache = new FileCache(getActivity());
                fileCache.clear();
                AppManager.isSynchedProfile = false;
                // Finishing the host activity after starting LoginActivity means that pressing
                // back from the login screen does not return to it.
                Intent intent=new Intent(getActivity(),LoginActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });
        return view;
    }
    public void goBack(){
        getActivity().getSupportFragmentManager().popBackStack();
    }
    /**
     * Replaces the content of frag_container and adds the step to the back stack, so goBack's
     * popBackStack returns to this menu.
     */
    public void loadNextFragment(Fragment frg){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.frag_container, frg)
                .commit();
    }
}
