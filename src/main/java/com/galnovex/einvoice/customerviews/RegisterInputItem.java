/*
 * Combines a title TextView and an EditText from the register_input_item layout into one form row.
 * The row is configured once in the constructor from XML attributes: title, hint, a text size
 * shared by both views, an input type keyword, a row background and a title colour. The remaining
 * methods work on the cached EditText, adding text watchers, reading the trimmed input and
 * requesting focus.
 */
package com.galnovex.einvoice.customerviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovex.einvoice.R;

/**
 * 自定义用户输入框,有标题和输入框两部分
 */

public class RegisterInputItem extends RelativeLayout {

    private TextView textView;
    private EditText editText;

    public RegisterInputItem(Context context) {
        this(context, null);
    }

    public RegisterInputItem(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RegisterInputItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View inflate = View.inflate(context, R.layout.register_input_item, this);

        textView = (TextView) inflate.findViewById(R.id.tv_register_input_item);
        editText = (EditText) inflate.findViewById(R.id.et_register_input_item);

        LinearLayout layout = (LinearLayout) inflate.findViewById(R.id.ll_register_input_item);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RegisterInputItem);

        String title = typedArray.getString(R.styleable.RegisterInputItem_riiTitle);
        String hint = typedArray.getString(R.styleable.RegisterInputItem_riiHint);
        // The value is in pixels after density scaling. The default is 15sp when the attribute is
        // absent.
        float textSize = typedArray.getDimension(R.styleable.RegisterInputItem_riiTitleTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
        String inputType = typedArray.getString(R.styleable.RegisterInputItem_riiInputType);
        int backgroundResource = typedArray.getResourceId(R.styleable.RegisterInputItem_riiBackground, -1);
        int textColor = typedArray.getColor(R.styleable.RegisterInputItem_riiTitleColor, -1);
        typedArray.recycle();//重置资源
        //设置数据
        textView.setText(title);
        editText.setHint(hint);
        // getDimension already returns pixels, so the size is applied as PX to avoid scaling it
        // twice. The same size is reused for the input text below. Example: the 15sp default at a
        // scaled density of 2 gives 30 px for both views.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Only the keywords phone, password and number change the keyboard; an absent or other
        // value leaves the input type from the layout.
        if(inputType != null){
            if("phone".equals(inputType)){
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
            } else if("password".equals(inputType)){
                // The password variation is combined with the text class so the field stays a text
                // field while its characters are masked.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else if("number".equals(inputType)){
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }
        if(backgroundResource != -1){
            layout.setBackgroundResource(backgroundResource);
        }
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // -1 is also opaque white as an ARGB int, so a white riiTitleColor is handled like an
        // absent one and the layout's colour stays.
        if(textColor != -1){
            textView.setTextColor(textColor);
        }
    }

    //控制键盘的样式
    public void setInputType() {

    }

    //设置编辑框的输入变化监听
    public void setEditTextInputListener(TextWatcher textWatcher){
        // Each call adds another watcher; earlier ones stay registered.
        editText.addTextChangedListener(textWatcher);
    }

    //获取输入框中的内容
    public String getInputString() {
        if(editText == null){//无输入框则返回null
            return null;
        }
        // Leading and trailing whitespace is dropped, so input of only spaces returns an empty
        // string.
        return editText.getText().toString().trim();
    }

    //使编辑框获得焦点
    public void setRequestFocus() {
        editText.requestFocus();
    }
}
