/*
 * Attaches one shared click listener to every view whose id is in idGroup, each found through the
 * given activity.
 */
package com.galnovex.einvoice.utils;

import android.app.Activity;
import android.view.View;

/**
 * UI操作相关
 */
public class UIUtils {
    // 一行代码设置按钮监听
    public static void setOnclick(int[] idGroup, Activity activity, View.OnClickListener listener) {
        for (int id : idGroup) {
            activity.findViewById(id).setOnClickListener(listener);
        }
    }
}
