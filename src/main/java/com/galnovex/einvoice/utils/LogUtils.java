/*
 * Debug logging gated by a static flag that starts true and can be changed at runtime with
 * setLogmode.
 */
package com.galnovex.einvoice.utils;

import android.util.Log;

/**
 * @PackName:com.galnovex.einvoice.utils
 * @TypeName:LogUtils
 */
// 通过一个boolean值控制是否打印log
public class LogUtils
{
    // 接口debug mode
    public static boolean isDebugMode = true;

    public static void doLogd(String tag, String title, String msg)
    {
        if (isDebugMode)
        {
            // Writes the message as "title :msg" at debug level under the given tag.
            Log.d(tag, title + " :" + msg);
        }
    }
    public static void setLogmode(boolean isLogMode){
        isDebugMode = isLogMode;
    }
}
