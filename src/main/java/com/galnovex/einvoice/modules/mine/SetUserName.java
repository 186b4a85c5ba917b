/*
 * Lets the signed-in user change their display name. The screen fills in the stored name and keeps
 * the finish button enabled only while the field holds non-blank text. On submit it checks the
 * trimmed name against space, character and length rules, then posts the old name, user code and
 * new name to the profile service on a background thread. The profile pair read in initUI is
 * shared with setUserName, so initUI must run before any submit. A success code updates the stored
 * username and closes the screen; any other code shows the server message.
 */
package com.galnovex.einvoice.modules.mine;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galnovex.einvoice.R;
import com.galnovex.einvoice.basic.BaseActivity;
import com.galnovex.einvoice.customerviews.NavigatorTitle;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.ToastUtils;
import com.galnovex.einvoice.utils.ValidateUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置用户名
 */
public class SetUserName extends BaseActivity {
    private EditText et_setUsername;
    private Button finish;
    /**
     * Profile values in the order requested in initUI: index 0 is the user code, index 1 the
     * current name; a null user code means no local profile.
     */
    private String[] userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_user_name);
        initUI();
    }

    /**
     * ui初始化
     */
    private void initUI() {
        et_setUsername = (EditText) findViewById(R.id.et_set_username);
        finish = (Button) findViewById(R.id.btn_set_username_finish);
        NavigatorTitle navigatorTitle = (NavigatorTitle) findViewById(R.id.nt_set_username_title);
        //返回按钮
        navigatorTitle.setBackOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetUserName.this.finish();
            }
        });
        //edittext设置监听器
        et_setUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming keeps the button disabled for text made only of spaces, e.g. "   "
                // trims to length 0.
                if (s.toString().trim().length() > 0){
                    finish.setEnabled(true);
                }else{
                    finish.setEnabled(false);
                }
            }
        });

        //确定按钮事件
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submits only while the watcher has left the button enabled, i.e. while the field
                // holds non-blank text.
                if (!finish.isEnabled()) return;

                String username = et_setUsername.getText().toString().trim();
                // trim removes only outer spaces, so " abcd " passes as "abcd" while "ab cd" is
                // rejected here.
                if (username.contains(" ")) {
                    ToastUtils.showToast("中间不能输入空格");
                    return;
                }

                if (ValidateUtils.isInvalidAllChar(username)){
                    ToastUtils.showToast("不能包含特殊字符");
                    return;
                }

                // isLimitLen is given a limit of 20; a false result refuses the name with the
                // 20-character message.
                if (!ValidateUtils.isLimitLen(username,20)){
                    ToastUtils.showToast("请输入不超过20位");
                    return;
                }
                setUserName(username);
            }
        });

        // The key order fixes the array order, so userInfo[0] is usercode and userInfo[1] is
        // username.
        userInfo = SaveLoginInfo.queryProfile(new String[]{"usercode", "username"});
        // With a stored user code, the saved name is shown with the cursor at its end; setText
        // also fires the watcher, which enables the button for a non-blank name. Otherwise the
        // field stays empty and takes focus.
        if (userInfo[0] != null){
            String username = userInfo[1];
            et_setUsername.setText(username);
            et_setUsername.setSelection(username.length());
        }else{
            et_setUsername.requestFocus();
        }
    }

    /**
     * 修改用户名
     *
     * @param username 用户名
     */
    private void setUserName(final String username) {
        // The post runs on a new thread so the network call does not block the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject requestJson = new JSONObject();
                try {
                    //本地没有用户信息
                    if (userInfo[0] == null){
                        ToastUtils.showToast("网络错误！请重新登陆！");
                        return;
                    }
                    //判断即将提交的数据跟修改前的一致
                    if (userInfo[1].equals(username)){
                        ToastUtils.showToast("操作成功");
                        SetUserName.this.finish();
                        return;
                    }
                    requestJson.put("username", userInfo[1]);//当前用户名
                    requestJson.put("usercode", userInfo[0]);
                    requestJson.put("newUsername",username);//要修改成的名字
                    //发送post请求
                    String url = "https://fapiao.example/piaoeda-web/mobile/profile/changeName?token="+ SaveLoginInfo.getToken();
                    // A reply that cannot be parsed, or one missing its code or msg field, ends in
                    // the catch below, which shows the service-problem toast and keeps the screen
                    // open.
                    String responseData = HttpUtils.doPostJson(url,requestJson.toString());

                    //处理请求返回的数据
                    JSONObject returnJson = new JSONObject(responseData);
                    // Only a code equal to "0000" updates the stored name and closes the screen;
                    // other codes leave the screen open so the user can edit and retry.
                    if ("0000".equals(returnJson.getString("code"))){
                        // The new name that was sent goes first, the previous name second.
                        SaveLoginInfo.updateUsername(username,userInfo[1]);//保存用户名到本地
                        ToastUtils.showToast(returnJson.getString("msg"));
                        SetUserName.this.finish();
                    }else{
                        ToastUtils.showToast(returnJson.getString("msg"));
                    }
                } catch (JSONException | NullPointerException e) {//处理JSON数据错误，无返回
                    ToastUtils.showToast("检测到服务有问题,请稍后重试");
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
