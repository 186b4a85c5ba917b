/*
 * Wraps a title-less Dialog with a transparent background that shows the loading layout; callers
 * pair show with dismiss.
 */
package com.galnovex.einvoice.modules.loading;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.galnovex.einvoice.R;

/**
 * 加载中提示框：show() 显示，dismiss() 关闭
 */
public class LoadingView {

    private Dialog dialog;

    public LoadingView(Activity activity) {
        dialog = new Dialog(activity);
        // requestWindowFeature has to come before setContentView, which Android enforces by
        // throwing otherwise.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.loading_view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Only outside touches are ignored; the back key can still cancel, since cancelable keeps
        // its default.
        dialog.setCanceledOnTouchOutside(false);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
