/*
 * A title bar view that inflates the general title layout into itself and styles it from GreyTitle
 * XML attributes: background color, back text and its color, centred title and its color, and the
 * back icon's image and visibility. After construction, callers can change the two texts and
 * attach a click listener to the whole back area.
 */
package com.galnovex.einvoice.customerviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovex.einvoice.R;

public class GreyTitle extends RelativeLayout {

    /**
     * The whole back area, not just the icon; it receives the listener from
     * setBackOnclickListener.
     */
    private View backView;
    private TextView backText;
    private TextView titleText;
    private ImageView backImage;
    private RelativeLayout rootView;

    /**
     * Stores the gtBackIconHidden value; it is read only in the constructor.
     */
    private boolean hideBackImage;

    public GreyTitle(Context context) {
        this(context, null);
    }

    public GreyTitle(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GreyTitle(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Because the layout is attached to this, the returned v is this view itself, and the
        // lookups below search its new children.
        View v = View.inflate(context, R.layout.general_title, this);
        rootView = (RelativeLayout) v.findViewById(R.id.rl_general_title);
        backText = (TextView) v.findViewById(R.id.tv_general_back);
        titleText = (TextView) v.findViewById(R.id.tv_general_title);
        backImage = (ImageView) v.findViewById(R.id.iv_gt_back);
        backView = v.findViewById(R.id.ll_generaltitle_back);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.GreyTitle);
        // A color attribute missing from XML reads as 0 and is still applied below, unlike the
        // icon, which is applied only when found.
        int bgColor = ta.getColor(R.styleable.GreyTitle_gtBackground, 0);
        String backTextContent = ta.getString(R.styleable.GreyTitle_gtBackText);
        String centerTitleContent = ta.getString(R.styleable.GreyTitle_gtTitle);
        int backTextColor = ta.getColor(R.styleable.GreyTitle_gtBackTextColor, 0);
        int centerTitleTextColor = ta.getColor(R.styleable.GreyTitle_gtTitleColor, 0);
        boolean ifHideBackImage = ta.getBoolean(R.styleable.GreyTitle_gtBackIconHidden, false);
        // -1 marks a missing icon attribute and leaves the layout's own image in place.
        int backResourceId = ta.getResourceId(R.styleable.GreyTitle_gtBackIcon, -1);
        // Every value has already been copied into locals, so the TypedArray can be recycled here;
        // it must not be read after this.
        ta.recycle();

        rootView.setBackgroundColor(bgColor);
        backText.setText(backTextContent);
        backText.setTextColor(backTextColor);
        titleText.setText(centerTitleContent);
        titleText.setTextColor(centerTitleTextColor);
        hideBackImage = ifHideBackImage;
        // GONE frees the icon's space. A custom icon is still set on it even when it is hidden.
        if (hideBackImage)
            backImage.setVisibility(GONE);
        if (backResourceId != -1)
            backImage.setImageResource(backResourceId);
    }

    public void setTitltText(String title) {
        this.titleText.setText(title);
        this.invalidate();
    }

    public void setBackText(String text) {
        this.backText.setText(text);
        this.invalidate();
    }

    public void setBackOnclickListener(OnClickListener listener) {
        // The listener goes on the back container, so a tap on the text or on the icon triggers
        // it.
        this.backView.setOnClickListener(listener);
    }

}
