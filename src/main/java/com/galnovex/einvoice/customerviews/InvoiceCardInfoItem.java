/*
 * A read-only key/value row: two TextViews inside a body layout, filled from the iciKey, iciValue
 * and iciBackground attributes and changeable through setters afterwards.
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

public class InvoiceCardInfoItem extends LinearLayout {

    private TextView key;
    private TextView value;
    private LinearLayout body;
    /**
     * Same object as this view, since inflate attaches the layout to this.
     */
    private View rootView;

    public InvoiceCardInfoItem(Context context) {
        this(context, null);
    }

    public InvoiceCardInfoItem(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InvoiceCardInfoItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rootView = inflate(context, R.layout.invoice_card_info_item, this);
        key = (TextView) rootView.findViewById(R.id.tv_invoice_card_info_item_key);
        value = (TextView) rootView.findViewById(R.id.tv_invoice_card_info_item_value);
        body = (LinearLayout) rootView.findViewById(R.id.ll_invoice_card_info_item);
        // A null string leaves the layout's text unchanged.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.InvoiceCardInfoItem);
        String keyContent = ta.getString(R.styleable.InvoiceCardInfoItem_iciKey);
        String valueContent = ta.getString(R.styleable.InvoiceCardInfoItem_iciValue);
        // -1 stands for no background attribute, so the body keeps its layout drawable.
        int bodyBackground = ta.getResourceId(R.styleable.InvoiceCardInfoItem_iciBackground, -1);
        ta.recycle();
        if (keyContent != null)
            key.setText(keyContent);
        if (valueContent != null)
            value.setText(valueContent);
        if (bodyBackground != -1)
            body.setBackgroundResource(bodyBackground);
    }

    public String getValue() {
        // getValue trims surrounding whitespace, while getKey returns the text exactly as shown.
        return value.getText().toString().trim();
    }

    public void setKey(String keyContent) {
        key.setText(keyContent);
    }

    public String getKey() {
        return key.getText().toString();
    }

    public void setValue(String valueContent) {
        value.setText(valueContent);
    }

    /**
     * Takes a drawable resource id and applies it to the inner body rather than to this view.
     */
    public void setBackground(int idResource) {
        body.setBackgroundResource(idResource);
    }

}
