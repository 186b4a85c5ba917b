/*
 * Shows toasts from any Context. The overloads without a duration use Toast.LENGTH_SHORT and
 * delegate. showImg replaces the toast's view with an inflated layout holding an icon and the
 * text, centered on screen.
 */
package com.galnovex.einvoice.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovex.einvoice.R;

/**
 * Toast: 纯文本,或带图标("success"成功,其他为错误)的文本
 */

public class BToast {

    public static void showText(Context context, String text) {
        showText(context, text, Toast.LENGTH_SHORT);
    }

    public static void showText(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void showImg(Context context, String text, String icon) {
        showImg(context, text, Toast.LENGTH_SHORT, icon);
    }

    public static void showImg(Context context, String text, int duration, String icon) {
        // makeText keeps the text on the toast itself; the view only adds the icon.
        Toast toast = Toast.makeText(context, text, duration);
        // Inflated with a null parent, so the root layout params from the XML are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.btoast_img, null);
        ImageView iconView = (ImageView) view.findViewById(R.id.iv_btoast_icon);
        // Only the exact, case-sensitive string "success" picks the success drawable; null or any
        // other value, such as "Success", gets the error one.
        iconView.setImageResource("success".equals(icon) ? R.drawable.btoast_success : R.drawable.btoast_error);
        ((TextView) view.findViewById(R.id.tv_btoast_text)).setText(text);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
