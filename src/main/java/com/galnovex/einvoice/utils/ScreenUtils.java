/*
 * Reads the application's display metrics and derives pixel values from them. Every method goes
 * through getDisplayMetrics.
 */
package com.galnovex.einvoice.utils;

import android.graphics.Point;
import android.util.DisplayMetrics;

import com.galnovex.einvoice.MainApplication;

/**
 * 屏幕尺寸工具类
 */

public class ScreenUtils {

    public static DisplayMetrics getDisplayMetrics() {
        return MainApplication.getApplication().getResources().getDisplayMetrics();
    }

    // 屏幕宽高(像素)
    public static Point getWidthAndHeight() {
        DisplayMetrics dm = getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    // 屏幕宽高(像素)
    public static Point getScreenMetrics() {
        return getWidthAndHeight();
    }

    public static int dip2px(float dpValue) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel. For
        // example, 10dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * getDisplayMetrics().density + 0.5f);
    }
}
