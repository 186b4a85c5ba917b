/*
 * Sends requests through one shared loopj AsyncHttpClient, so callers pass only a path relative to
 * a fixed base address. GET and JSON POST both run asynchronously and report to a
 * PYJHttpClientRespenseHandler.
 */
package com.galnovex.einvoice.utils;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class AsyncHttpUtils {

    private final static String TAG = "AsyncHttpUtils";
    private final static String BASE_URL = "https://api.einvoice.example";
    /**
     * A single client instance, set up for ports 80 and 443, serves every call.
     */
    private static AsyncHttpClient asycnHttpClient = new AsyncHttpClient(false,80,443);

    public static void get(String relativeUrl,PYJHttpClientRespenseHandler responseHandler) {
        asycnHttpClient.get(getAbsoluteUrl(relativeUrl),responseHandler);
    }
    public static void post(Context context, String relativeUrl, JSONObject jsonObject,PYJHttpClientRespenseHandler responseHandler) {

        try {
            // Sends the JSON text as a UTF-8 body; if the encoding fails, nothing is sent and the
            // handler is never called.
            StringEntity stringEntity = new StringEntity(jsonObject.toString(), "application/json", "UTF-8");
            asycnHttpClient.post(context,getAbsoluteUrl(relativeUrl),stringEntity,"application/json",responseHandler);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the path to the base address by plain concatenation and logs the full address of each
     * request.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        Log.i(TAG, BASE_URL + relativeUrl);
        return BASE_URL + relativeUrl;
    }
}
