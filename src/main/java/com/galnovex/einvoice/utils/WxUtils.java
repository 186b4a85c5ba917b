package com.galnovex.einvoice.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录帮助类
 */
public abstract class WxUtils {
    /**
     * Runs on its own thread, and doGetFinish is called on that background thread. It is not
     * called when the response lacks "datas" or is not JSON.
     */
    public static void getTokenFromService(final gettokenCallback callback){
        // The random_code value is the same fixed string on every call.
        final String random_code = "condimentum" + "ultricies";
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "https://wx-service.example/wxservice/weixin/oldToken?random_code=" + random_code;
                String result = HttpUtils.doGetString(url);
                try {
                    JSONObject json = new JSONObject(result);
                    String token = json.getString("datas");
                    callback.doGetFinish(token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    // 将字符串转为JSON对象，失败时返回null
    public static JSONObject makeJsonFromStr(String str){
        JSONObject json = null;
        // Any exception from parsing gives null, so callers must check the result.
        try {
            json = new JSONObject(str);
        } catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    public interface gettokenCallback{
        void doGetFinish(String result);
    }

}
