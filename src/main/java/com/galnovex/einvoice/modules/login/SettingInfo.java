/*
 * Lets a user set a password to finish either registration or a forgotten-password reset, chosen
 * by the "type" extra. Tapping the finish button encodes the entered password on a new thread and
 * posts it to the main-looper handler. The handler stores the result and calls postPassword for
 * "forgetPassword" or registerUser otherwise. Both build a JSON body, send it on a MyThreadManager
 * task, and pass the parsed reply through messageToHandler to handleResp. On code "0000" the reset
 * path restarts LoginPage in a fresh task, while registration opens ModifySuccess with the account
 * and the entered password.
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

import com.galnovex.einvoice.R;
import com.galnovex.einvoice.customerviews.GreyTitle;
import com.galnovex.einvoice.customerviews.RegisterInputItem;
import com.galnovex.einvoice.interfaces.HandleMessageCallBack;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.LoginUtils;
import com.galnovex.einvoice.utils.MyThreadManager;
import com.galnovex.einvoice.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *注册完成设置密码界面
 */
public class SettingInfo extends AppCompatActivity {


    /**
     * Message code that marks the encoded password sent from encodePwd's thread; the handler acts
     * only on this value.
     */
    private static final int ENCODE_PWD=1;
    private MyThreadManager myThreadManager= MyThreadManager.getInstance();
    /**
     * userCode, type and validcode come from the launch extras, and typeString is the title text.
     * passwordString holds the encoded password and is set only by the handler, so it is filled
     * before registerUser or postPassword builds its body.
     */
    private String userCode,type,passwordString,typeString,validcode;

    private RegisterInputItem password;

    /**
     * Bound to the main looper so that, after the background encoding, choosing the flow and
     * building the request body happen on the UI thread. If no extras arrived, type is null,
     * "forgetPassword".equals(null) is false, and the register path is taken.
     */
    Handler handler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==ENCODE_PWD) {
                    passwordString = (String) msg.obj;
                    if("forgetPassword".equals(type)){
                        postPassword();


                    }else {
                        registerUser();
                    }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_password);
        getExtras();
        initView();
    }

    /**
     * Missing keys fall back to an empty string, so an absent or unrecognised type reaches the
     * default branch and gets the register title. If there is no bundle at all, every field stays
     * null.
     */
    private void getExtras() {
        Intent intent=getIntent();
        Bundle bundle=intent.getExtras();
        if(bundle!=null){
            userCode=bundle.getString("userCode","");
            type=bundle.getString("type","");
            validcode=bundle.getString("validcode","");

            switch (type){
                case "register":typeString="注册";break;
                case "forgetPassword":typeString="设置密码";break;
                default:typeString="注册";break;
            }
        }
    }

    private void initView() {
        GreyTitle mt=(GreyTitle)findViewById(R.id.gt_registerd_setting_password);
        password=(RegisterInputItem)findViewById(R.id.rii_new_password);

        mt.setBackOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((Button)findViewById(R.id.btn_register_setting_password_finish)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                encodePwd();
            }
        });

        // The title depends on getExtras having already run, which is why onCreate calls getExtras
        // before initView.
        mt.setTitltText(typeString);
    }


    /**
     * The same userCode is sent as mobile, username and usercode, together with the validcode from
     * the launch extras and the encoded password.
     */
    private void registerUser() {

        final JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("mobile",userCode);
            jsonObject.put("username",userCode);
            jsonObject.put("usercode", userCode);
            jsonObject.put("validcode",validcode);
            jsonObject.put("userpassword", passwordString);

            Runnable runnable =new Runnable() {
                @Override
                public void run() {
                    String urlString= "https://api.einvoice.example".concat("/cas/v1/user/registerpersonal");
                    String resp= HttpUtils.doPostJson(urlString,jsonObject.toString());

                    try {
                        final JSONObject object=new JSONObject(resp);
                        HandleMessageCallBack callBack=new HandleMessageCallBack() {
                            @Override
                            public void handleMessage() {

                                // handleResp receives the raw text still in the input field, not
                                // the encoded passwordString that was sent.
                                handleResp(object,userCode,password.getInputString());
                            }
                        };

                        myThreadManager.messageToHandler(callBack);



                    }catch (Exception e){
                        // Network failures or a non-JSON response show the service error.
                        ToastUtils.showToast("检测到服务有问题,请稍后重试");
                        e.printStackTrace();
                    }

                }
            };

            myThreadManager.startTask(runnable);


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * The reset request sends only userCode and the encoded password, under different key
     * spellings from registerUser, and includes no validcode. A reply that cannot be parsed is
     * only logged, with no toast.
     */
    private void postPassword() {

        final JSONObject jsonObject=new JSONObject();

        try {
            jsonObject.put("userCode",userCode );
            jsonObject.put("passWord", passwordString);

            Runnable runnable =new Runnable() {
                @Override
                public void run() {
                    String urlString= "https://api.einvoice.example".concat("/cas/v1/user/mobile/saveforgetpassV2");
                    String resp= HttpUtils.doPostJson(urlString,jsonObject.toString());

                    try {
                        final JSONObject object=new JSONObject(resp);
                        HandleMessageCallBack callBack=new HandleMessageCallBack() {
                            @Override
                            public void handleMessage() {

                                handleResp(object,userCode,password.getInputString());
                            }
                        };

                        myThreadManager.messageToHandler(callBack);



                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            };

            myThreadManager.startTask(runnable);


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /*密码加密*/
    private void encodePwd(){
        // Encoding runs on a plain thread and its result comes back through sendHandlerMessage, so
        // the network request starts only after encoding finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {


                String pwdString=password.getInputString();
                // The flow type is passed along with the text, so LoginUtils receives whatever the
                // "type" extra held.
                String encodedPwd=LoginUtils.encodePassword(pwdString,type);
                sendHandlerMessage(ENCODE_PWD,encodedPwd);
            }
        }).start();
    }

    /**
     * code and msg are read first, so a reply missing either key ends in the JSONException branch
     * with only a stack trace. Success is the string "0000"; any other code shows the server's
     * msg.
     */
    private void handleResp(JSONObject object, String userCode,String pwd) {
        try {
                String code=object.getString("code");
                String msg=object.getString("msg");
            if("0000".equals(code)){
                if("forgetPassword".equals(type)){
                    Intent intent = new Intent(SettingInfo.this, LoginPage.class);
                    // Clearing the task removes the screens of the reset flow, and autoLogin plus
                    // source "logout" are handed to LoginPage.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("source", "logout");
                    intent.putExtra("autoLogin", true);
                    ToastUtils.showIcon("操作成功", 1);
                    startActivity(intent);

                }else {
                    Intent intent=new Intent(SettingInfo.this,ModifySuccess.class);
                    intent.putExtra("type",type);
                    intent.putExtra("userCode",userCode);
                    // pwd carries the entered plain text, while type and userCode tell
                    // ModifySuccess which flow and account finished.
                    intent.putExtra("pwd",pwd);
                    startActivity(intent);
                }


            }else {
                ToastUtils.showToast(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**发送handler消息*/
    private void sendHandlerMessage(int what,Object obj){
        // Wraps what and obj in a Message for the main-looper handler; encodePwd uses it with
        // ENCODE_PWD.
        Message msg=new Message();
        msg.what=what;
        msg.obj=obj;
        handler.sendMessage(msg);
    }



}
