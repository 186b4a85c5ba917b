/*
 * A labelled single-line input row whose layout holds both a plain EditText and an
 * AutoCompleteTextView but shows only one of them. The iceUseAutoComplete attribute chooses which
 * one, or setAutoCompleteTextView can change it later. The isAutoCompleteTextView flag sends every
 * hint, value, focus and text-watcher call to the visible field. Adapter and item-click setup take
 * effect only in auto-complete mode and are otherwise ignored. Key text, hint and background come
 * from XML attributes when they are present.
 */
package com.galnovex.einvoice.customerviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovex.einvoice.R;

/**
 * 修改卡包时的信息框
 *
 */
public class InvoiceCardEditorItem extends LinearLayout {

    private TextView key;
    private EditText valueEdit;
    private AutoCompleteTextView valueEditAuto;
    private LinearLayout body;
    private View rootView;
    /**
     * Picks the active field and is read by every routing method. Switching modes later does not
     * carry over text, hints or watchers already set on the other field.
     */
    private boolean isAutoCompleteTextView;

    public InvoiceCardEditorItem(Context context) {
        this(context, null);
    }

    public InvoiceCardEditorItem(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InvoiceCardEditorItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rootView = inflate(context, R.layout.invoice_card_editor_item, this);
        key = (TextView) rootView.findViewById(R.id.tv_invoice_card_editor_item_key);
        valueEdit = (EditText) rootView.findViewById(R.id.et_invoice_card_editor_item_value);
        valueEditAuto = (AutoCompleteTextView) rootView.findViewById(R.id.et_invoice_card_editor_item_value_autocomplete);
        body = (LinearLayout) rootView.findViewById(R.id.ll_invoice_card_info_item);
        // Missing strings come back null and are skipped below.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.InvoiceCardEditorItem);
        String keyContent = ta.getString(R.styleable.InvoiceCardEditorItem_iceKey);
        String valueContentHint = ta.getString(R.styleable.InvoiceCardEditorItem_iceHint);
        int bodyBackground = ta.getResourceId(R.styleable.InvoiceCardEditorItem_iceBackground, -1);
        // Assigned here and then passed to setAutoCompleteTextView below, so the visibilities
        // match it.
        isAutoCompleteTextView = ta.getBoolean(R.styleable.InvoiceCardEditorItem_iceUseAutoComplete, false);
        ta.recycle();
        // Must run before setHint below, which writes to whichever field the flag selects.
        setAutoCompleteTextView(isAutoCompleteTextView);
        // Both fields are made single-line, so either mode behaves the same after a switch.
        valueEditAuto.setSingleLine();
        valueEdit.setSingleLine();
        if (keyContent != null)
            setKey(keyContent);
        if (valueContentHint != null)
            setHint(valueContentHint);
        // -1 means no background attribute was given, so the layout's own drawable stays.
        if (bodyBackground != -1)
            setBackground(bodyBackground);
    }

    public void setKey(String keyContent) {
        key.setText(keyContent);
    }

    public void setHint(String valueContentHint) {
        if (isAutoCompleteTextView)
            valueEditAuto.setHint(valueContentHint);
        else
            valueEdit.setHint(valueContentHint);
    }

    public String getValue() {
        // The text is trimmed, so a field holding only spaces returns an empty string.
        return isAutoCompleteTextView ? valueEditAuto.getText().toString().trim() : valueEdit.getText().toString().trim();
    }

    public void setValue(String valueContent) {
        if (isAutoCompleteTextView)
            valueEditAuto.setText(valueContent);
        else
            valueEdit.setText(valueContent);
    }

    public void setRequestFocus() {
        if (isAutoCompleteTextView)
            valueEditAuto.requestFocus();
        else
            valueEdit.requestFocus();
    }

    /**
     * An int overload beside View.setBackground(Drawable); it applies a drawable resource id to
     * the inner body layout, not to this view.
     */
    public void setBackground(int bodyBackground) {
        body.setBackgroundResource(bodyBackground);
    }

    /**
     * Does nothing in plain-text mode, so call setAutoCompleteTextView(true) first. The raw
     * ArrayAdapter type accepts any element type.
     */
    public void setAdapter(ArrayAdapter adapter) {
        if (isAutoCompleteTextView)
            valueEditAuto.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        if (isAutoCompleteTextView)
            valueEditAuto.setOnItemClickListener(onItemClickListener);
    }

    /**
     * The watcher is registered only on the active field, so after a mode switch it keeps watching
     * the now hidden one.
     */
    public void addTextChangedListener(TextWatcher watcher) {
        if (isAutoCompleteTextView)
            valueEditAuto.addTextChangedListener(watcher);
        else
            valueEdit.addTextChangedListener(watcher);
    }

    public boolean isAutoCompleteTextView() {
        return isAutoCompleteTextView;
    }

    /**
     * Only changes visibility and the flag; the contents of both fields are left untouched.
     */
    public void setAutoCompleteTextView(boolean autoCompleteTextView) {
        this.isAutoCompleteTextView = autoCompleteTextView;
        if (isAutoCompleteTextView) {
            valueEditAuto.setVisibility(VISIBLE);
            valueEdit.setVisibility(GONE);
        } else {
            valueEditAuto.setVisibility(GONE);
            valueEdit.setVisibility(VISIBLE);
        }
    }
}
