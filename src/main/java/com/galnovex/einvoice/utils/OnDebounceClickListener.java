/*
 * Wraps a click listener so a click passes through only when more than 500 ms have passed since
 * the last accepted click; faster clicks show a toast instead.
 */
package com.galnovex.einvoice.utils;

import android.view.View;

public class OnDebounceClickListener implements View.OnClickListener {
    /* 延迟时间，ms */
    public static final int LIMIT_TIME = 500;
    /* 上次点击时间戳 */
    private long lastClickTime = 0;

    private View.OnClickListener onClickListener = null;

    public OnDebounceClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        // Rejected clicks leave lastClickTime unchanged, so the window counts from the last
        // accepted click. Accepted at t, a click at t+300 is rejected, t+500 is still rejected,
        // and t+600 passes.
        if(currentTime - lastClickTime>LIMIT_TIME){
            lastClickTime = currentTime;
            if(onClickListener!=null){
                onClickListener.onClick(v);
            }
        }else {
            ToastUtils.showToast("您点击太快了！");
        }

    }
}
