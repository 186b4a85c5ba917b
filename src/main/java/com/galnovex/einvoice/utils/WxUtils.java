package com.galnovex.einvoice.utils;

import org.json.JSONObject;

/**
 * 微信登录帮助类
 */
public abstract class WxUtils {
    /**
     * Runs on its own thread, and doGetFinish is called on that background thread. When the
     * response lacks "datas" or is not JSON, it is called with an empty token.
     */
    public static void getTokenFromService(final gettokenCallback callback){
        // The random_code value is the same fixed string on every call.
        final String random_code = "condimentum" + "ultricies";
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "https://wx-service.example/wxservice/weixin/oldToken?random_code=" + random_code;
                String result = HttpUtils.doGetString(url);
                String token = "";
                try {
                    JSONObject json = new JSONObject(result);
                    token = json.getString("datas");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.doGetFinish(token);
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
