/*
 * Confirmation screen after registration, password reset or WeChat binding; it titles itself from
 * the type extra and lets the user go straight into the app. The button encodes the passed
 * password on a new thread and sends the result as a DO_LOGIN message to a main-looper handler,
 * which queues a login request on a myThreadManager task. A "0000" reply saves the token, opens
 * MainActivity, fetches user info and finishes this screen.
 */
package com.galnovex.einvoice.modules.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnovex.einvoice.MainActivity;
import com.galnovex.einvoice.R;
import com.galnovex.einvoice.customerviews.GreyTitle;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.LoginUtils;
import com.galnovex.einvoice.utils.MyThreadManager;
import com.galnovex.einvoice.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifySuccess extends AppCompatActivity {

    private String type;
    private String userCode;
    private String pwd;
    private String typeString;
    private String remindString;
    private MyThreadManager myThreadManager = MyThreadManager.getInstance();
    private static final int DO_LOGIN = 0x01;
    @SuppressWarnings("HandlerLeak")
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DO_LOGIN) {
                String pwd = (String) msg.obj;
                doLogin(pwd);

            }
            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registered_success);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Missing or null values default to "", so the switch never sees null; with no extras
            // at all, type and both texts stay null.
            type = extras.getString("type", "");
            userCode = extras.getString("userCode", "");
            pwd = extras.getString("pwd", "");
            switch (type) {
                case "register":
                    typeString = "注册";
                    remindString = "注册成功";
                    break;
                case "forgetPassword":
                    typeString = "设置密码";
                    remindString = "修改成功";
                    break;
                case "bindWx":
                    typeString = "完成绑定";
                    remindString = "绑定成功";
                    break;
                // Unknown types are shown as a registration.
                default:
                    typeString = "注册";
                    remindString = "注册成功";

            }
        }
        GreyTitle gt_registered = (GreyTitle) findViewById(R.id.gt_registered_successful);
        gt_registered.setBackOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        Button btn_to_main_activity = (Button) findViewById(R.id.btn_to_main_activity);
        btn_to_main_activity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                encodePwd();
            }
        });


        gt_registered.setTitltText(typeString);
        TextView tv = (TextView) findViewById(R.id.tv_registered_successful);
        tv.setText(remindString);

    }

    /**
     * Encoding happens off the main thread, and the handler brings the result back before doLogin
     * queues the request.
     */
    private void encodePwd() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String encodePwd = LoginUtils.encodePassword(pwd, "login");
                sendHandlerMessage(DO_LOGIN, encodePwd);
            }
        }).start();
    }

    /**
     * Sends userCode from the extras with the encoded password to the same login endpoint the
     * login screen uses; JSON and network failures both toast the retry-later message.
     */
    private void doLogin(final String passwordString) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("account", userCode);
                    jsonObject.put("password", passwordString);

                    String jsonStr = HttpUtils.doPostJson("https://invoice.company.example"
                            .concat("/cas/v1/mobile/user/mobileloginV2"), jsonObject.toString());

                    handleLoginResponse(jsonStr);
                } catch (JSONException e) {
                    ToastUtils.showToast("检测到服务有问题,请稍后重试");
                    e.printStackTrace();
                } catch (Exception e) {
                    ToastUtils.showToast("检测到服务有问题,请稍后重试");
                }
            }
        };
        myThreadManager.startTask(task);
    }

    /**
     * Unlike the login screen, a failed reply is always toasted, and success needs no separate
     * profile request before navigating.
     */
    private void handleLoginResponse(String jsonStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonStr);
        String code = jsonObject.optString("code");
        String msg = jsonObject.getString("msg");
        if ("0000".equals(code)) {
            JSONObject datas = jsonObject.getJSONObject("datas");
            String token = datas.getString("token");
            SaveLoginInfo.setToken(token);
            LoginToMainActivity(token);

        } else {

            ToastUtils.showToast(msg);
        }
    }

    /**
     * 登录转主页
     */
    private void LoginToMainActivity(String token) {
        // MainActivity is started before LoginUtils.fetchUserInfo() runs; finish keeps Back from
        // returning here.
        startActivity(new Intent(this, MainActivity.class));
        LoginUtils.fetchUserInfo();
        finish();
    }

    /**
     * Wraps what and obj in a Message for the main-looper handler.
     */
    private void sendHandlerMessage(int what, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessage(msg);

    }


}
