/*
 * Turns loopj's text callbacks into a JSON one: a subclass implements onSuccess(JSONObject) and
 * receives the parsed body of a 200 response. Failures show a toast chosen by status code.
 */
package com.galnovex.einvoice.utils;

import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PYJHttpClientRespenseHandler extends TextHttpResponseHandler {
    private String TAG = "PYJHttpClientRespenseHandler";
    public abstract void onSuccess(JSONObject jsonObject);

    @Override
    public void onSuccess(int statusCode, Header[] headers, String result) {
        Log.i(TAG, "请求成功");
        // A success with any other status is neither parsed nor passed to the subclass.
        if(statusCode == 200){
            try {
                JSONObject jsonObject = new JSONObject(result);
                onSuccess(jsonObject);
            } catch (JSONException e) {
                // A body that does not parse as JSON shows a toast instead of reaching the
                // subclass.
                ToastUtils.showToast("未知错误");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
        // Only 302 and 404 get their own toasts; every other failure status shares one generic
        // server-error toast.
        if(statusCode == 302){
            ToastUtils.showToast("请检查请求地址");
        }
        else if(statusCode == 404){
            ToastUtils.showToast("请求地址错误");
        }else {
            ToastUtils.showToast("服务器错误");
        }
    }
}
