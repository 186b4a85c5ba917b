/*
 * Shows toasts from any thread by posting a Message to a Handler on the main looper, which then
 * passes the text to BToast.
 */
package com.galnovex.einvoice.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galnovex.einvoice.MainApplication;

/**
 * Toast 工具类_子线程ok
 */

public class ToastUtils {

    /**
     * This is captured when the class loads, so the application must already exist when ToastUtils
     * is first used.
     */
    public static Context context = MainApplication.getApplication();
    static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String content = (String) msg.obj;
            // what selects the style: 0 gives an error icon, 1 a success icon, and any other value
            // plain text. showToast sends -1, and showIcon(content, 2) also shows plain text.
            if (msg.what == 0){
                BToast.showImg(context, content, "error");
            } else if (msg.what == 1){
                BToast.showImg(context, content, "success");
            } else {
                BToast.showText(context, content);
            }
        }
    };

    public static void showToast(String content){
        Message message = new Message();
        message.obj = content;
        message.what = -1;
        handler.sendMessage(message);
    }

    public static void showIcon(String content, int type){
        Message message = new Message();
        message.obj = content;
        message.what = type;
        handler.sendMessage(message);
    }
}
