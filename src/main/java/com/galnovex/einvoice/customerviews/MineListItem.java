/*
 * A single-title list row that inflates its layout into itself and is styled only at construction
 * from the mliTitle, mliFontColor and mliItemBackground attributes; no public method changes it
 * afterwards.
 */
package com.galnovex.einvoice.customerviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovex.einvoice.R;

public class MineListItem extends LinearLayout {

    private LinearLayout body;

    public MineListItem(Context context) {
        this(context, null);
    }

    public MineListItem(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MineListItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View v = View.inflate(context, R.layout.mine_list_item, this);
        TextView title = (TextView) v.findViewById(R.id.tv_mine_list_item);
        body = (LinearLayout) v.findViewById(R.id.ll_mine_list_item);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MineListItem);
        String titleContent = ta.getString(R.styleable.MineListItem_mliTitle);
        // The color is applied only when it differs from -1, the default returned when the
        // attribute is absent.
        int titleColor = ta.getColor(R.styleable.MineListItem_mliFontColor, -1);
        int bodyResourceId = ta.getResourceId(R.styleable.MineListItem_mliItemBackground, -1);
        ta.recycle();
        if (titleColor != -1)
            title.setTextColor(titleColor);
        // Set without a null check, so a missing title attribute passes null and the title shows
        // empty.
        title.setText(titleContent);
        if (bodyResourceId != -1)
            body.setBackgroundResource(bodyResourceId);
    }

}
