/*
 * Shows the platform's system message. onCreate wires the back button and calls getSysMsg, which
 * fetches the message on a MyThreadManager task. On code "0000" the "datas" object is passed
 * through messageToHandler to setSysMsg for display. Other codes show the server's msg, and parse
 * or network errors show the service error.
 */
package com.galnovex.einvoice.modules.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galnovex.einvoice.R;
import com.galnovex.einvoice.basic.BaseActivity;
import com.galnovex.einvoice.customerviews.NavigatorTitle;
import com.galnovex.einvoice.interfaces.HandleMessageCallBack;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.MyThreadManager;
import com.galnovex.einvoice.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgEinvoicePage extends BaseActivity {

        /**
         * Shared thread manager that runs the fetch and forwards the display callback.
         */
        private MyThreadManager myThreadManager = MyThreadManager.getInstance();
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_msg_einvoice);
            NavigatorTitle nt_title=(NavigatorTitle) findViewById(R.id.nt_navigator_title);
            nt_title.setBackOnclickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            getSysMsg();
        }

    //电子发票平台系统消息
    private void getSysMsg(){
        Runnable runnable =new Runnable() {
            @Override
            public void run() {
                try{
                    String urlString="https://test.einvoice.example/mock/3058/sysmsg";

                    String resp= HttpUtils.doGetString(urlString);
                    JSONObject jsonObject = new JSONObject(resp);
                    // code uses optString, so a missing code becomes "" and falls to the else
                    // branch. A missing msg throws JSONException and shows the service error
                    // instead.
                    final String code = jsonObject.optString("code");
                    final String msg = jsonObject.getString("msg");

                    if ("0000".equals(code)) {
                        // A missing or non-object datas throws here, before any callback is
                        // queued.
                        final JSONObject datas = jsonObject.getJSONObject("datas");
                        HandleMessageCallBack callBack=new HandleMessageCallBack() {
                            @Override
                            public void handleMessage() {

                                setSysMsg(datas);
                            }
                        };
                        myThreadManager.messageToHandler(callBack);
                    } else {
                        ToastUtils.showToast(msg);
                    }
                }catch (JSONException e){
                    ToastUtils.showToast("检测到服务有问题,请稍后重试");
                    e.printStackTrace();
                }catch (Exception e){
                    // Other failures, such as a network error, show the same message.
                    ToastUtils.showToast("检测到服务有问题,请稍后重试");
                    e.printStackTrace();
                }
            }
        };
        myThreadManager.startTask(runnable);
   }
   //设置系统消息
    private void setSysMsg(JSONObject datas) {
        // A missing msgContent or showMsg ends in the catch with only a stack trace, leaving the
        // views as laid out.
        try {
            String msgContent=datas.getString("msgContent");
            String showMsg = datas.getString("showMsg");
            TextView t_v_msg=(TextView) findViewById(R.id.t_v_msg);
            TextView t_v_name=(TextView) findViewById(R.id.t_v_name);
            TextView t_v_hello=(TextView) findViewById(R.id.t_v_hello);
            // The message is shown only when showMsg is exactly "Y" and the content is non-empty.
            // Otherwise a placeholder replaces it and the t_v_name and t_v_hello views are hidden;
            // for example, showMsg "N" with any content gives the placeholder.
            if("Y".equals(showMsg) && !"".equals(msgContent)){
                t_v_msg.setText(msgContent);
            } else {
                t_v_msg.setText("暂无消息。");
                t_v_name.setVisibility(View.GONE);
                t_v_hello.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
