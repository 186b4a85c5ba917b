/*
 * Shows the choose-or-take-photo layout as a full-screen popup with a half-transparent backdrop
 * and a bottom panel that slides in after a short delay. The caller's single click listener is
 * attached to the take, choose and cancel buttons. A release on the backdrop above the panel
 * closes the popup.
 */
package com.galnovex.einvoice.customerviews;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.galnovex.einvoice.R;

/**
 * 选择或拍照 的弹出框
 */
public class ChooseOrTakePhoto extends PopupWindow {

    /**
     * Holds the inflated layout so that setClickListener and the touch handler can find child
     * views later.
     */
    private View rootView;

    public ChooseOrTakePhoto(Context context, View.OnClickListener clickListener) {
        super(context);
        rootView = View.inflate(context, R.layout.choose_or_take_photo, null);
        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.ll_dialog_selector);
        /* 使用LinearLayout 作为弹出的动画层，而不是最外层 */
        Animation in = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in);
        // The slide-in starts 100 milliseconds after the animation is started.
        in.setStartOffset(100);
        ll.startAnimation(in);
        // 设置点击事件
        setClickListener(clickListener);
        // 设置弹出窗口的布局
        setContentView(rootView);
        // 设置弹出窗口的宽
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗口的高
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗口可获取焦点，使弹出窗口可点击
        setFocusable(true);
        // 设置弹出窗口的动画
        setAnimationStyle(R.style.AnimAlpha);
        // 0x80 alpha over black is roughly 50 percent opacity, which dims the screen behind the
        // panel.
        setBackgroundDrawable(new ColorDrawable(0x80000000));// 遮罩层
        // 点击弹出层上方的空白处时关闭弹出窗口
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The top is read on every touch, so it reflects the panel's laid-out position. It
                // is compared with y measured from the root: with top 800, a release at y 200
                // dismisses the popup, while y 850 lands on the panel and keeps it open.
                final int ll_dialog_selector_top = rootView.findViewById(R.id.ll_dialog_selector).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < ll_dialog_selector_top) {
                        dismiss();
                    }
                }
                // Returning true consumes every event on the root, including those that do not
                // dismiss.
                return true;
            }
        });

    }

    /**
     * 设置点击事件
     */
    private void setClickListener(View.OnClickListener clickListener) {
        // The layout must define all three button ids. One listener handles all of them, so it
        // must switch on the view it receives.
        Button btn_dialog_takephoto = (Button) rootView.findViewById(R.id.btn_dialog_takephoto);
        Button btn_dialog_choosephoto = (Button) rootView.findViewById(R.id.btn_dialog_choosephoto);
        Button btn_dialog_cancel = (Button) rootView.findViewById(R.id.btn_dialog_cancel);
        btn_dialog_takephoto.setOnClickListener(clickListener);
        btn_dialog_choosephoto.setOnClickListener(clickListener);
        btn_dialog_cancel.setOnClickListener(clickListener);
    }

}
