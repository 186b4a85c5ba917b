/*
 * Serializable holder for an update-check reply, filled by parse from a JSON object with the keys
 * result, message, isLatest, isforce, versioncode and loadurl.
 */
package com.galnovex.einvoice.details.appUpdater.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadBean implements Serializable{

    public String result;
    public String message;
    public boolean isLatest;
    public boolean isforce;
    public String versioncode;
    public String loadurl;

    /**
     * Returns null when the text is not a valid JSON object. Once the text is parsed, missing keys
     * become "" for strings and false for booleans, because the opt methods return defaults
     * instead of throwing.
     */
    public static DownloadBean parse(String result) {
        DownloadBean downloadBean = null;
        try {
            JSONObject obj = new JSONObject(result);
            String resultValue = obj.optString("result");
            String message = obj.optString("message");
            Boolean isLatest = obj.optBoolean("isLatest");
            Boolean isforce = obj.optBoolean("isforce");
            String versioncode = obj.optString("versioncode");
            String loadurl = obj.optString("loadurl");
            downloadBean = new DownloadBean();
            downloadBean.result = resultValue;
            downloadBean.message = message;
            downloadBean.isLatest = isLatest;
            downloadBean.isforce = isforce;
            downloadBean.versioncode = versioncode;
            downloadBean.loadurl = loadurl;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return downloadBean;
    }

}
