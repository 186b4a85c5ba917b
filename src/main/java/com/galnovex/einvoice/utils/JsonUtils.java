/*
 * Converts JSON strings and Bundles into maps, lists and objects. Most paths go through
 * getJsonObject, which turns top-level JSON nulls and the string "null" into empty strings before
 * any lookup; getValues, getMaps, getJsonArray and toJsonObject all start from that normalized
 * object. json2Object and json2ObjectList instead use the net.sf.json library to bind data onto a
 * given class.
 */
package com.galnovex.einvoice.utils;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @PackName:com.galnovex.einvoice.utils
 * @TypeName:JsonUtils
 */
public class JsonUtils {

    /**
     * 获取json对象，防止出现null
     *
     * @param data
     * @return
     */
    private static JSONObject getJsonObject(String data) throws JSONException {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getString renders a JSON null as "null", so both real nulls and the text "null"
                // are replaced. Only top-level values are checked; nested objects and arrays keep
                // their nulls.
                String value = jsonObject.getString(key);
                if (value.equals("null")) {
                    jsonObject.put(key, "");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The exception is printed and rethrown, so callers still see malformed input.
            throw e;
        }
        return jsonObject;
    }

    /**
     * 得到values
     *
     * @param data
     * @param values
     * @return
     * @throws JSONException
     */
    public static ArrayList<String> getValues(String data, String... values) throws JSONException {
        JSONObject jsonObject = getJsonObject(data);
        ArrayList<String> value = null;
        // One slot per requested name, in request order, prefilled with "". For data
        // {"a":1,"b":null} and names b, a, c, the result is ["", "1", ""]; a repeated name gets
        // the same value in each slot.
        value = new ArrayList<String>(Collections.<String>nCopies(values.length, ""));
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(key))
                    value.set(i, jsonObject.get(key).toString());
            }
        }
        return value;
    }

    /**
     * 得到hashmap
     *
     * @param data
     * @return
     * @throws JSONException
     */
    public static HashMap<String, String> getMaps(String data) throws JSONException {
        JSONObject jsonObject = getJsonObject(data);
        Iterator<String> keys = jsonObject.keys();
        HashMap<String, String> values = new HashMap<>();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values are stringified, so nested objects come back as JSON text and numbers in
            // decimal form.
            String value = jsonObject.get(key).toString();
            if (value == null || "null".equals(value)) {
                value = "";
            }
            values.put(key, value);
        }
        return values;
    }

    /**
     * 得到jsonArray
     *
     * @param data
     * @param jsonValue
     * @return
     * @throws JSONException
     */
    public static JSONArray getJsonArray(String data, String jsonValue) throws JSONException {
        JSONObject jsonObject = getJsonObject(data);
        // Throws JSONException when the key is missing or its value is not an array.
        return jsonObject.getJSONArray(jsonValue);
    }

    /**
     * 得到JsonObject
     *
     * @param data
     * @return
     * @throws JSONException
     */
    public static JSONObject toJsonObject(String data) throws JSONException {
        return getJsonObject(data);
    }


    /**
     * 将bundle转化为检查result
     *
     * @param bundle
     * @return
     */
    public static HashMap<String, String> formatBundle(Bundle bundle) {
        HashMap<String, String> map = new HashMap<>();
        Set<String> keys = bundle.keySet();
        // The two integer extras are read with getInt and stored as decimal text. Every other key
        // goes through getString with default "", so non-string extras also become "".
        for (String key : keys) {
            if ("_wxapi_baseresp_errcode".equals(key)) {
                map.put(key, bundle.getInt("_wxapi_baseresp_errcode") + "");
            } else if ("_wxapi_command_type".equals(key)) {
                map.put(key, bundle.getInt("_wxapi_command_type") + "");
            } else {
                map.put(key, bundle.getString(key, ""));
            }
        }
        return map;
    }

    /**
     * jsonObject变成对象
     *
     * @param str
     * @param cls
     * @return
     */
    public static Object json2Object(String str, Class cls) {
        // Binds the JSON object onto a new instance of cls through net.sf.json's bean mapping.
        net.sf.json.JSONObject jsonObject = net.sf.json.JSONObject.fromObject(str);
        return net.sf.json.JSONObject.toBean(jsonObject, cls);
    }

    /**
     * json变成对象list
     *
     * @param str
     * @param cls
     * @return
     */
    public static Object json2ObjectList(String str, Class cls) {
        net.sf.json.JSONArray jsonArray = net.sf.json.JSONArray.fromObject(str);
        // Returns a Collection of cls instances typed as Object, so callers must cast.
        return net.sf.json.JSONArray.toCollection(jsonArray, cls);
    }

}
