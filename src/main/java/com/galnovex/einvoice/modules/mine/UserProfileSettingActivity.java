/*
 * Shows the signed-in user's profile, read from SaveLoginInfo, and lists the user's corps fetched
 * from the invoice service. The list is grouped by corp id. onCreate builds the views, starts the
 * corp fetch on a background thread and loads the portrait. Because onResume always follows
 * onCreate, the views are built a second time with a delayed recheck of the Wx binding. Taps on
 * the portrait and name rows open editor screens. The phone and Wx rows start a binding flow only
 * while nothing is bound yet.
 */
package com.galnovex.einvoice.modules.mine;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.galnovex.einvoice.MainApplication;
import com.galnovex.einvoice.R;
import com.galnovex.einvoice.adapter.CorpItemAdapter;
import com.galnovex.einvoice.basic.BaseActivity;
import com.galnovex.einvoice.customerviews.NavigatorTitle;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.entity.CasCorp;
import com.galnovex.einvoice.entity.CasCorpGroup;
import com.galnovex.einvoice.interfaces.HandleMessageCallBack;
import com.galnovex.einvoice.modules.login.CheckUser;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.MyThreadManager;
import com.galnovex.einvoice.utils.ToastUtils;
import com.galnovex.einvoice.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfileSettingActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = UserProfileSettingActivity.class.getSimpleName();

    private ImageView portrait;
    private TextView userName, receiveEmail, registerAccount, bindPhone;
    private NavigatorTitle navigatorTitle;
    private LinearLayout bindPhoneBody, bindWx, hasBindWx;
    /**
     * Static, so it is shared by every instance of this screen. A value that is null, empty or the
     * literal string "null" counts as not bound, here and in onClick.
     */
    private static String unionId = "";
    private ListView corpList;
    private TextView emptyFlag;
    /**
     * Runs network work off the main thread and posts results back through messageToHandler.
     */
    private MyThreadManager myThreadManager = MyThreadManager.getInstance();
    private TextView tv_bind_wx;
    private LinearLayout ll_bind_wx;
    private LinearLayout ll_bind_phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_setting);
        // Passes false so no delayed recheck is scheduled here; the onResume call that follows
        // schedules it.
        UIInit(false);
        fetchUserInfo();
        getPortraitBitmap();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so a portrait or name changed in SetUserPortrait or
        // SetUserName shows without rebuilding the activity.
        getPortraitBitmap();
        UIInit(true);
    }

    private void getPortraitBitmap() {
        SaveLoginInfo.getPortraitBitmap(portrait, 100, 100);
    }

    private void UIInit(boolean delayFlag) {
        ll_bind_wx = (LinearLayout) findViewById(R.id.ll_bind_wx);
        ll_bind_phone = (LinearLayout) findViewById(R.id.ll_bind_phone);
        // The four ids registered here are the ones handled in onClick; a new clickable row needs
        // both an id here and a case there.
        UIUtils.setOnclick(new int[]{R.id.ll_user_profile_portrait,
                R.id.ll_profile_setting_username_item, R.id.ll_bind_phone,
                R.id.ll_bind_wx}, this,this);
        portrait = (ImageView) findViewById(R.id.iv_portrait);
        userName = (TextView) findViewById(R.id.tv_userprofile_username);
        receiveEmail = (TextView) findViewById(R.id.tv_userprofile_recive_email);
        navigatorTitle = (NavigatorTitle) findViewById(R.id.nt_user_profile_title);
        registerAccount = (TextView) findViewById(R.id.tv_register_account);
        bindPhoneBody = (LinearLayout) findViewById(R.id.ll_bind_phone);
        bindWx = (LinearLayout) findViewById(R.id.ll_bind_wx);
        hasBindWx = (LinearLayout) findViewById(R.id.ll_has_bind_wx);
        tv_bind_wx = (TextView) findViewById(R.id.tv_bind_wx);
        bindPhone = (TextView) findViewById(R.id.tv_bind_phone_number);
        corpList = (ListView) findViewById(R.id.corpList);
        emptyFlag = (TextView) findViewById(R.id.emptyFlag);
        ImageView ivMobile = (ImageView) findViewById(R.id.iv_bind_phone_arrow);
        ImageView ivWx = (ImageView) findViewById(R.id.iv_bind_wx_arrow);
        navigatorTitle.setBackOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        userName.setText(SaveLoginInfo.getUsername());
        registerAccount.setText(SaveLoginInfo.getUsercode());
        receiveEmail.setText(SaveLoginInfo.getRecievEmail());
        unionId = SaveLoginInfo.getUnionId();
        // The check only switches to the bound layout and never back, so the screen keeps showing
        // bound until it is recreated.
        if (unionId != null && !"".equals(unionId) && !"null".equals(unionId)) {
            bindWx.setVisibility(View.GONE);
            hasBindWx.setVisibility(View.VISIBLE);
        }
        // 查询绑定微信
        if (delayFlag) {
            // Reads the union id again after 1500 ms on the main thread. A union id stored within
            // that window after resuming still switches the row to bound.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    unionId = SaveLoginInfo.getUnionId();
                    if (unionId != null && !"".equals(unionId) && !"null".equals(unionId)) {
                        bindWx.setVisibility(View.GONE);
                        hasBindWx.setVisibility(View.VISIBLE);
                    }
                }
            }, 1500);
        }
        String mobile = SaveLoginInfo.getMobile();
        // Same "bound" test as in onClick. A bound phone shows the number, hides the arrow and
        // uses a plain background, and tapping the row then does nothing.
        if (mobile != null && !"".equals(mobile) && !"null".equals(mobile)) {
            bindPhone.setText(SaveLoginInfo.getMobile());
            ivMobile.setVisibility(View.GONE);
            ll_bind_phone.setBackgroundResource(R.drawable.white_bg);
        }
    }

    public void fetchUserInfo() {
        Runnable requestRoleInfoTask = new Runnable() {
            @Override
            public void run() {
                // The token from SaveLoginInfo is appended directly as the query value.
                String url = "https://invoice-service.example"
                        .concat("/piaoeda-web/mobile/queryUserInfo?token=".concat(SaveLoginInfo.getToken()));
                String res = HttpUtils.doGetString(url);
                try {
                    // Expects the shape {"datas":{"corps":[...]}}. A null response, bad JSON or a
                    // missing key throws, is printed, and leaves the list views untouched.
                    JSONObject rawObj = new JSONObject(res);
                    JSONArray corps = rawObj.getJSONObject("datas").getJSONArray("corps");

                    HandleMessageCallBack handleMessageCallBack = new HandleMessageCallBack() {
                        @Override
                        public void handleMessage() {
                            initCorpList(corps);
                        }
                    };
                    // initCorpList changes views, so it is handed to the main thread rather than
                    // run on the worker.
                    myThreadManager.messageToHandler(handleMessageCallBack);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        myThreadManager.startTask(requestRoleInfoTask);
    }


    private void initCorpList(JSONArray corps) {
        Gson gson = new Gson();
        // Gson maps each JSON object in the array to a CasCorp through the TypeToken's generic
        // list type.
        List<CasCorp> list = gson.fromJson(corps.toString(), new TypeToken<List<CasCorp>>() {
        }.getType());
        // An empty array shows the empty-flag text instead of the list, and no adapter is set.
        if (list == null || list.isEmpty()) {
            emptyFlag.setVisibility(View.VISIBLE);
            corpList.setVisibility(View.GONE);
            return;
        } else {
            emptyFlag.setVisibility(View.GONE);
            corpList.setVisibility(View.VISIBLE);
        }
        List<CasCorpGroup> casCorpGroups = corpByGroup(list);
        CorpItemAdapter adapter = new CorpItemAdapter(this, R.layout.corp_item, casCorpGroups);
        corpList.setAdapter(adapter);
    }

    /**
     * Groups in order of first appearance, and each group's name and root name come from its first
     * corp. If CasCorpGroup equality compares corp id, corps A(id 1), B(id 2) and C(id 1) give
     * [1:{A,C}, 2:{B}].
     */
    private List<CasCorpGroup> corpByGroup(List<CasCorp> corps) {
        List<CasCorpGroup> groups = new ArrayList<>();
        for (CasCorp corp : corps) {
            CasCorpGroup group = new CasCorpGroup();
            group.setCorpId(corp.getCorpId());
            // contains and indexOf use CasCorpGroup.equals on a probe holding only the corp id,
            // with a linear scan per corp.
            if (groups.contains(group)) {
                int index = groups.indexOf(group);
                groups.get(index).getCorps().add(corp);
            } else {
                group.setCorpName(corp.getCorpName());
                group.setRootName(corp.getRootName());
                List<CasCorp> gcorps = new ArrayList<>();
                gcorps.add(corp);
                group.setCorps(gcorps);
                groups.add(group);
            }

        }
        return groups;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.ll_user_profile_portrait:
                // 修改头像
                intent = new Intent(UserProfileSettingActivity.this,
                        SetUserPortrait.class);
                startActivity(intent);
                break;
            case R.id.ll_profile_setting_username_item:
                intent = new Intent(UserProfileSettingActivity.this,
                        SetUserName.class);
                this.startActivity(intent);
                break;
            case R.id.ll_bind_phone:
                String mobile = SaveLoginInfo.getMobile();
                // An already bound phone ends the click here with no screen opened.
                if (mobile != null && !"".equals(mobile) && !"null".equals(mobile)) {
                    return;
                }
                intent = new Intent(this, CheckUser.class);
                // The "type" extra set to "bindPhone" tells CheckUser which flow to run.
                intent.putExtra("type", "bindPhone");
                startActivity(intent);
                break;
            case R.id.ll_bind_wx:
                String unionId = SaveLoginInfo.getUnionId();
                // Reads the union id fresh from SaveLoginInfo rather than using the static field.
                if (unionId != null && !"".equals(unionId) && !"null".equals(unionId)) {
                    return;
                }
                // The state string is passed as the auth request's state, which comes back
                // unchanged with the response.
                sendWxreq("einvoice_bind");
                break;

            default:
                break;
        }
    }

    private void sendWxreq(String state) {
        // Without the Wx app installed, only a toast is shown and no request is sent.
        if (!MainApplication.api.isWXAppInstalled()) {
            ToastUtils.showToast("您未安装微信！");
            return;
        } else {
            SendAuth.Req req = new SendAuth.Req();
            // snsapi_userinfo asks the user to authorize access to their profile info, not just a
            // silent login.
            req.scope = "snsapi_userinfo";
            req.state = state;
            MainApplication.api.sendReq(req);
        }
    }

}
