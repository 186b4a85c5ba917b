/*
 * Shows the settings page with the stored username, receiving email and portrait, and links to the
 * profile-settings and general-settings screens. Its views are looked up through the host
 * activity, so profilInit first runs in onActivityCreated, once the layout is attached. It runs
 * again in onResume, so changes made on the child screens appear on return.
 */
package com.galnovex.einvoice.modules.mine;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovex.einvoice.R;
import com.galnovex.einvoice.customerviews.MineListItem;
import com.galnovex.einvoice.details.SaveLoginInfo;

public class SettingsFragment extends Fragment {

    private TextView usernameTextView;
    private TextView emailTextView;
    private ImageView portraitImageView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_settings_page,container,false);
        return v;
    }


	@Override
	public void onResume() {
		super.onResume();
        profilInit();
        // Loads the portrait again after profilInit, which loads it only when a username is
        // stored, so the image refreshes even without one.
        SaveLoginInfo.getPortraitBitmap(portraitImageView,100,100);
	}


	@Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        profilInit();
        setOnclickListener();
        super.onActivityCreated(savedInstanceState);
    }

    private void setOnclickListener() {
        //用户资料设置
        LinearLayout ll_userprofile_setting = (LinearLayout) getActivity().findViewById(R.id.ll_userprofile_item);
        ll_userprofile_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),UserProfileSettingActivity.class);
                startActivity(intent);
            }
        });

        //通用设置
        MineListItem mineGeneral = (MineListItem) getActivity().findViewById(R.id.mli_mine_general);
        mineGeneral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GeneralPage.class);
                // Started through the host activity, so the result goes to the activity's
                // onActivityResult rather than this fragment's.
                getActivity().startActivityForResult(intent,0);
            }
        });
    }

    private void profilInit() {
        usernameTextView = (TextView) getActivity().findViewById(R.id.tv_setting_username);
        emailTextView = (TextView) getActivity().findViewById(R.id.tv_setting_email);
        portraitImageView = (ImageView) getActivity().findViewById(R.id.iv_setting_item_portrait);

        //初始化用户资料
        String[] userInfos = SaveLoginInfo.queryProfile(new String[] {"username","recinvemail"});
        // A missing username leaves both text views unchanged and skips the portrait load here.
        if (userInfos[0] == null)return;
        usernameTextView.setText(userInfos[0]);
        emailTextView.setText(userInfos[1]);

        SaveLoginInfo.getPortraitBitmap(portraitImageView,100,100);
    }
}
