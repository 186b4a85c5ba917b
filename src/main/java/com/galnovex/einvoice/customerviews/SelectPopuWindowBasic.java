/*
 * Builds popup windows that slide in from the bottom over a translucent dark backdrop. One
 * constructor builds a vertical column of buttons in code, one per label, pairs listeners with
 * them by index, and sizes the window to fit them. The other constructor inflates a take-photo,
 * choose-photo and cancel layout that fills the screen. It sends all three buttons to one listener
 * and dismisses itself when a touch is released above the button panel.
 */
package com.galnovex.einvoice.customerviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.galnovex.einvoice.R;
import com.galnovex.einvoice.utils.ScreenUtils;

/**
 * 底部弹出并选择的窗体
 */

public class SelectPopuWindowBasic extends PopupWindow {

    private View rootView;

    /**
     * 通用底部弹出的窗体
     * @param context  弹出窗体所在的上下文
     * @param buttonContent 弹出窗体按钮中包含的文字
     * @param listener 弹出窗体按钮的监听器
     */
    public SelectPopuWindowBasic(Context context, String[] buttonContent, View.OnClickListener [] listener){
        super(context);
        //1.构造弹出窗体
        //代码动态构造布局文件
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        //添加按钮
        Button button = null;
        for (int i = 0; i < buttonContent.length; i++) {
            button = new Button(context);
            // Density is cast to int before multiplying, so each button is 50 px at density 1 or
            // 1.5, 100 px at 2 and 150 px at 3.
            LinearLayout.LayoutParams layoutParam = 
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ScreenUtils.getDisplayMetrics().density * 50);
            button.setLayoutParams(layoutParam);
            button.setBackgroundResource(R.drawable.white_bg);
            button.setTextColor(Color.parseColor("#3b87e1"));
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP,16f);
            button.setGravity(Gravity.CENTER);
            button.setText(buttonContent[i]);
            //为按钮添加监听器
            if(listener.length > i && listener[i] != null){
                // A listener array shorter than the labels, or a null entry, leaves those buttons
                // without a listener.
                button.setOnClickListener(listener[i]);
            }
            layout.addView(button);
        }
        //2.设置弹出窗体参数
        setContentView(layout);
        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        // Window height matches the column exactly: for example, 3 buttons at density 2 give 2 * 3
        // * 50 = 300 px.
        setHeight((int) ScreenUtils.getDisplayMetrics().density * buttonContent.length * 50);
        setFocusable(true);//获得焦点
        setAnimationStyle(R.style.AnimBottom);
        setBackgroundDrawable(new ColorDrawable(0xB0000000));
    }

    /**
     * 为弹出窗口内的按钮添加单击监听器
     */
    public void setOnclickListener(View.OnClickListener[] listener){
        LinearLayout layout = (LinearLayout) getContentView();
        // Entry i goes to child i of the content column. This expects the column built by the
        // button-array constructor and no more listeners than buttons, and a null entry clears
        // that button's listener.
        for (int i = 0; i < listener.length; i++) {
            Button btn = (Button) layout.getChildAt(i);
            btn.setOnClickListener(listener[i]);
        }
    }

    /**
     * 创建拍照或选择照片的弹出窗体
     * @param context 初始化应用程序上下文
     * @param listener 注册监听器
     */
    public SelectPopuWindowBasic(Context context, View.OnClickListener listener){
        super(context);
        // rootView must be inflated before setClickListener runs, since that method looks the
        // buttons up inside it.
        rootView = View.inflate(context, R.layout.choose_or_take_photo,null);
        //为弹出窗体中的控件添加监听
        setClickListener(listener);
        //窗体属性
        setContentView(rootView);
        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        setFocusable(true);//获得焦点
        setAnimationStyle(R.style.AnimBottom);
        setBackgroundDrawable(new ColorDrawable(0xB0000000));

        //View设置监听，注意并不是整个Dialog都需要点击有反应
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A release with y above the panel's top counts as a tap on the backdrop and
                // dismisses the window. Every touch reaching the root is consumed by returning
                // true, so touches below that line do nothing.
                int panelTop = rootView.findViewById(R.id.ll_dialog_selector).getTop();
                int y = (int) event.getY();
                if(event.getAction() == MotionEvent.ACTION_UP){
                    if(y < panelTop){
                        dismiss();
                    }
                }
                return true;
            }
        });
    }

    /**
     * 私有化初始化对话框中的监听方法
     */
    private void setClickListener(View.OnClickListener listener){
        // All three buttons share the one listener, so the caller tells them apart by the clicked
        // view's id.
        Button takePhotoBt = (Button) rootView.findViewById(R.id.btn_dialog_takephoto);
        Button choosePhotoBt = (Button) rootView.findViewById(R.id.btn_dialog_choosephoto);
        Button cancelBt = (Button) rootView.findViewById(R.id.btn_dialog_cancel);
        
        takePhotoBt.setOnClickListener(listener);
        choosePhotoBt.setOnClickListener(listener);
        cancelBt.setOnClickListener(listener);
    }
}
