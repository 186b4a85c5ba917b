/*
 * Persists the launcher badge count as a single int in its own preferences file, which is opened
 * once at class load.
 */
package com.galnovex.einvoice.details;

import static android.content.ContentValues.TAG;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galnovex.einvoice.MainApplication;

/**
 * 桌面角标相关
 */
public class ShortcutBadger {

    public static SharedPreferences shortcutBadger;
    public static SharedPreferences.Editor edit;

    static {
        shortcutBadger = MainApplication.getApplication().getSharedPreferences("shortcutBadger", Context.MODE_PRIVATE);
        edit = shortcutBadger.edit();
    }
    /**
     * 存储角标值
     *  @param number
     */
    public static void setNumber(int number){
        edit.putInt("number",number).commit();
    }

    /**
     * 获取角标值
     */
    public static int getNumber(){
        // Returns 0 until setNumber has been called; each read is also written to the debug log.
        int number = shortcutBadger.getInt("number", 0);
        Log.d(TAG, "getNumber: number"+number);
        return number;
    }

}
