/*
 * Changes the logged-in user's password. On the commit button, the old, new and confirm fields are
 * each checked for emptiness, forbidden characters and length, and then new and confirm must
 * match. A new thread encodes all three with LoginUtils and calls postModifyPassword on that same
 * thread. That method posts the JSON with the saved token and toasts the server's msg on the UI
 * thread. On code "0000" it restarts LoginPage in a cleared task.
 */
package com.galnovex.einvoice.modules.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galnovex.einvoice.R;
import com.galnovex.einvoice.basic.BaseActivity;
import com.galnovex.einvoice.customerviews.NavigatorTitle;
import com.galnovex.einvoice.customerviews.RegisterInputItem;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.modules.login.LoginPage;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.LoginUtils;
import com.galnovex.einvoice.utils.ToastUtils;
import com.galnovex.einvoice.utils.ValidateUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码界面
 */
public class ModifyPasswordPage extends BaseActivity {

    /**提交新密码的url*/
    private String commitNewPasswordURL ="/cas/v1/mobile/user/passwordV2";
    /**
     * Shared between the click handler, which fills them, and the worker thread, which encodes
     * them.
     */
    private String oldPassword;
    private String newPassword;
    private String confirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password_page);
        initView();
    }

    private void initView() {
        Button btn_commit= (Button) findViewById(R.id.btn_modifypwd_commit);
        NavigatorTitle nt_back= (NavigatorTitle) findViewById(R.id.nt_navigator_title);
        nt_back.setBackOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are looked up and read on each click, so the values are what is on
                // screen at that tap.
                RegisterInputItem ri_oldPassword= (RegisterInputItem) findViewById(R.id.rii_old_password);
                RegisterInputItem ri_newPassword= (RegisterInputItem) findViewById(R.id.rii_new_password);
                RegisterInputItem ri_confirmPassWord= (RegisterInputItem) findViewById(R.id.rii_new_password_confirm);

                oldPassword=  ri_oldPassword.getInputString();
                newPassword= ri_newPassword.getInputString();
                confirmPassword= ri_confirmPassWord.getInputString();
                // Each field is checked in the order empty, special characters, then length,
                // stopping at the first failure. The checks use the trimmed text, but the
                // untrimmed values are what get compared and encoded: " abc123 " passes as
                // "abc123" yet is encoded with its spaces.
                if(ValidateUtils.isEmpty(oldPassword.trim())){
                    ToastUtils.showToast("请输入旧密码");
                    return;
                }
                if(LoginUtils.isInvaildedPassword(oldPassword.trim())){
                    // The toast embeds whatever isVaildedPasswordForResult returns for the same
                    // trimmed text.
                    ToastUtils.showToast("不能包含特殊字符（"+LoginUtils.isVaildedPasswordForResult(oldPassword.trim())+"）");
                    return;
                }
                if(!LoginUtils.isBetweenLen(oldPassword.trim())){
                    ToastUtils.showToast("请输入6~20位字符");
                    return;
                }

                if(ValidateUtils.isEmpty(newPassword.trim())){
                    ToastUtils.showToast("请输入新密码");
                    return;
                }
                if(LoginUtils.isInvaildedPassword(newPassword.trim())){
                    ToastUtils.showToast("不能包含特殊字符（"+LoginUtils.isVaildedPasswordForResult(newPassword.trim())+"）");
                    return;
                }
                if(!LoginUtils.isBetweenLen(newPassword.trim())){
                    ToastUtils.showToast("请输入6~20位字符");
                    return;
                }

                if(ValidateUtils.isEmpty(confirmPassword.trim())){
                    ToastUtils.showToast("请输入确认密码");
                    return;
                }
                if(LoginUtils.isInvaildedPassword(confirmPassword.trim())){
                    ToastUtils.showToast("不能包含特殊字符（"+LoginUtils.isVaildedPasswordForResult(confirmPassword.trim())+"）");
                    return;
                }
                if(!LoginUtils.isBetweenLen(confirmPassword.trim())){
                    ToastUtils.showToast("请输入6~20位字符");
                    return;
                }
                // The comparison uses untrimmed values, so "abc123" and "abc123 " both pass the
                // checks above but fail here.
                if(!newPassword.equals(confirmPassword)){
                    ToastUtils.showToast("两次输入的密码不一致");
                    return ;
                }

                final JSONObject jsonObject=new JSONObject();

                // Encoding and the network call stay off the UI thread; postModifyPassword runs on
                // this thread as well.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            jsonObject.put("oldpassword", LoginUtils.encodePassword(oldPassword,"modifyPwd"));
                            jsonObject.put("confirmpassword",LoginUtils.encodePassword(confirmPassword,"modifyPwd"));
                            jsonObject.put("userpassword",LoginUtils.encodePassword(newPassword,"modifyPwd"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        postModifyPassword(jsonObject.toString());
                    }
                }).start();
            }
        });
    }

    private void postModifyPassword(String jsonBody) {
        String token= SaveLoginInfo.getToken();
        // The token goes into the query string; the endpoint path comes from commitNewPasswordURL.
        String url="https://api.einvoice.example"+commitNewPasswordURL+"?token="+token;
        String data= HttpUtils.doPostJson(url,jsonBody);
        try {
            JSONObject jsonObject=new JSONObject(data);
            final String code=jsonObject.getString("code");
            final String msg=jsonObject.getString("msg");
            // The server's msg is shown for success and failure alike, before the code is checked.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast(msg);
                }
            });
            if(!"0000".equals(code)){
                return;
            }
            // Reached only on "0000"; clearing the task leaves LoginPage as the only screen, with
            // source "logout" as in the other logout paths.
            Intent loginIntent=new Intent(ModifyPasswordPage.this, LoginPage.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            loginIntent.putExtra("source", "logout");
            startActivity(loginIntent);
            finish();
        } catch (JSONException | NullPointerException e) {
            // Also a reply that never came (null data).
            ToastUtils.showToast("检测到服务有问题,请稍后重试");
            e.printStackTrace();
        }
    }

    private String getEditTextStr(EditText editText) {
        return editText.getText().toString().trim();
    }

}
