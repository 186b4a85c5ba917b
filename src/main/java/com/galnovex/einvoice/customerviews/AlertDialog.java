/*
 * Builds a full-screen popup from the simple alert layout: a dimmed backdrop with a selector panel
 * that slides in from the bottom. One click listener from the caller serves all three buttons, and
 * lifting a finger on the backdrop above the panel dismisses the popup.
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

public class AlertDialog extends PopupWindow {

    /**
     * Kept so that the button wiring and the touch handler can look up child views after
     * construction.
     */
    private View rootView;

    public AlertDialog(Context context, View.OnClickListener clickListener) {
        super(context);
        rootView = View.inflate(context, R.layout.alert_dialog_simple, null);
        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.ll_dialog_selector);
        /* 使用LinearLayout 作为弹出的动画层，而不是最外层 */
        Animation in = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in);
        // The panel waits 100 milliseconds before it starts to slide in.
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
        // Alpha 0x80 (128 of 255) over black gives the half-transparent dim behind the panel.
        setBackgroundDrawable(new ColorDrawable(0x80000000));// 遮罩层
        // 点击弹出层上方的空白处时关闭弹出窗口
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getTop is measured within the panel's parent, while y is relative to the
                // full-height root. For example, with top 900, a release at y 300 dismisses the
                // popup and a release at y 1000 does not.
                final int ll_dialog_selector_top = rootView.findViewById(R.id.ll_dialog_selector).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < ll_dialog_selector_top) {
                        dismiss();
                    }
                }
                // Every touch on the root is consumed, so only the UP check above decides what the
                // backdrop does.
                return true;
            }
        });

    }

    /**
     * 设置点击事件
     */
    private void setClickListener(View.OnClickListener clickListener) {
        // All three ids must exist in the inflated layout, or the setOnClickListener calls throw.
        // The shared listener has to tell the buttons apart by the clicked view.
        Button btn_dialog_takephoto = (Button) rootView.findViewById(R.id.btn_dialog_takephoto);
        Button btn_dialog_choosephoto = (Button) rootView.findViewById(R.id.btn_dialog_choosephoto);
        Button btn_dialog_cancel = (Button) rootView.findViewById(R.id.btn_dialog_cancel);
        btn_dialog_takephoto.setOnClickListener(clickListener);
        btn_dialog_choosephoto.setOnClickListener(clickListener);
        btn_dialog_cancel.setOnClickListener(clickListener);
    }

}
