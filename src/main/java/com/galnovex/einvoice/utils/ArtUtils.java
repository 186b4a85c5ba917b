/*
 * Sends analytics through AnalysysAgent: plain track events, track events with properties, and the
 * logged-in user's profile built from SaveLoginInfo. profileSet aliases the user id, sets the
 * profile, records a login_in event, then registers the same properties plus a terminal tag as
 * super properties.
 */
package com.galnovex.einvoice.utils;

import android.content.Context;

import com.analysys.AnalysysAgent;
import com.galnovex.einvoice.details.SaveLoginInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 埋点推送
 */
public class ArtUtils {
    /**
     * 埋点推送
     * @param context
     * @param event 事件
     */
    public static void pushTrack(Context context,String event) {
        AnalysysAgent.track(context, event);
    }
    /**
     * 埋点推送
     * @param context
     * @param event 事件名称
     * @param properties
     */
    public static void pushTrack(Context context,String event, Map<String, Object> properties) {
        AnalysysAgent.track(context, event, properties);
    }
    /**
     * 设置用户属性
     * @param context
     */
     public static void profileSet(Context context) {
         Map<String, Object> properties = new HashMap<>();
         /*
        设置用户ID，识别用户
         */
         JSONObject userInfo = SaveLoginInfo.getUserinfo();
         String userId = null;
         try {
             // If "userid" is absent, the exception is caught and userId stays null, so the alias
             // and user_id receive null.
             userId = userInfo.getString("userid");
         } catch (JSONException e) {
             e.printStackTrace();
         }
         String userName = SaveLoginInfo.getUsername();
         AnalysysAgent.alias(context,userId);
         properties.put("user_id", userId);
         properties.put("user_name", userName);
         properties.put("product_id", "taxServices");
         properties.put("product_name", "税务服务");
         try {
             // Only the first corp is used. If "corps" is missing, both tenant fields are skipped;
             // if corpId is present but corpName is missing, tenant_id is set without company.
             JSONArray corps = SaveLoginInfo.getUserinfo().getJSONArray("corps");
             if(corps.length() > 0) {
                 JSONObject jsonObject = (JSONObject) corps.get(0);
                 properties.put("tenant_id", jsonObject.getString("corpId"));
                 properties.put("company", jsonObject.getString("corpName"));
             }

         } catch (JSONException e) {
             e.printStackTrace();
         }
         // The profile is sent before the login event is recorded.
         AnalysysAgent.profileSet(context, properties);

         //记录登录事件。
         executeLoginTask(context);

         //全局属性
         properties.put("terminal", "taxServicesAPP_Android");
         // The same map is reused, so the super properties carry the user and tenant fields plus
         // terminal.
         AnalysysAgent.registerSuperProperties(context, properties);

    }
    /**
     * The Runnable runs on the calling thread after a 100 ms sleep, so the caller is blocked that
     * long. If the sleep is interrupted, login_in is never tracked.
     */
    private static void executeLoginTask(final Context context) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AnalysysAgent.track(context,"login_in");
            }
        };

        try {
            Thread.sleep(100);
            runnable.run();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
