/*
 * Collects a feedback text and a contact mobile number, validates them, and submits them as form
 * data to the feedback service with the saved login token. initEditText wires the back button, a
 * live character counter and the contact field. commit takes a View so it can serve as a click
 * handler; it runs the checks and starts the request on a new thread. Success and server messages
 * are posted back with runOnUiThread.
 */
package com.galnovex.einvoice.modules.mine;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovex.einvoice.R;
import com.galnovex.einvoice.basic.BaseActivity;
import com.galnovex.einvoice.customerviews.NavigatorTitle;
import com.galnovex.einvoice.customerviews.RegisterInputItem;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.ToastUtils;
import com.galnovex.einvoice.utils.ValidateUtils;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈的界面
 */
public class FeedbackPage extends BaseActivity {

    private EditText et_feedback;
    private RegisterInputItem et_username;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_page);
        initEditText();
    }

    /**
     * 初始化提交界面信息
     */
    private void initEditText() {
        et_feedback= (EditText) findViewById(R.id.et_feedback_msg);
        NavigatorTitle nt_title= (NavigatorTitle) findViewById(R.id.nt_navigator_title);
        nt_title.setBackOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Declared final so the TextWatcher below can update it.
        final TextView tv_count= (TextView) findViewById(R.id.tv_feedback_count);
        TextWatcher textWatcher=new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length over 200; for example, 37 characters gives "37/200".
                // This code only displays the 200 and does not cut the text.
                tv_count.setText(s.length()+"/200");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        et_feedback.addTextChangedListener(textWatcher);
        et_username= (RegisterInputItem) findViewById(R.id.et_feedback_username);
    }

    public void commit(View v){
        // Checks run in order and stop at the first failure: content empty, contact empty, then
        // contact not a mobile number. Only the exact empty string is rejected, and the content is
        // sent untrimmed.
        String feedbackContent=et_feedback.getText().toString();
        final String username=et_username.getInputString();
        //校验输入信息
        if("".equals(feedbackContent)){
            ToastUtils.showToast("反馈意见不能为空");
            return;
        }
        if(ValidateUtils.isEmpty(username)){
            ToastUtils.showToast("请输入您的联系方式");
            return ;
        }
        if(ValidateUtils.isNotMobileNO(username)){
            ToastUtils.showToast("联系方式格式不正确");
            return ;
        }
        // Raw HashMap holding the two form fields; being final lets the thread below read it.
        final HashMap datas=new HashMap();
        datas.put("phone",username);
        datas.put("content",feedbackContent);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The token is read when the thread runs and is appended to the query string
                // rather than sent in the form.
                String url="https://api.einvoice.example".concat("/piaoeda-web/mobile/feedback?token=").concat(SaveLoginInfo.getToken());
                try {
                    String result= HttpUtils.postFormData(url,datas);
                    final JSONObject jsonObject=new JSONObject(result);
                    final String code=jsonObject.getString("code");
                    // Only "0000" closes the page. Any other code leaves it open with the server's
                    // msg, and IO or JSON failures show the service error.
                    if("0000".equals(code)){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast("操作成功");
                                finish();
                            }
                        });
                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(jsonObject.optString("msg"));
                            }
                        });
                    }
                } catch (IOException e) {
                    ToastUtils.showToast("检测到服务有问题,请稍后重试");
                    e.printStackTrace();
                } catch (JSONException e) {
                    ToastUtils.showToast("检测到服务有问题,请稍后重试");
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
