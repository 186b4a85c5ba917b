/*
 * A collection page view that inflates its layout into itself and exposes the main page area, so
 * callers can toggle its visibility, handle its clicks or change it directly.
 */
package com.galnovex.einvoice.customerviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galnovex.einvoice.R;

/**
 * 发票采集
 */
public class InvoiceCollection extends RelativeLayout {

    private RelativeLayout mainPage;
    private ImageView closeView;
    private Context context;

    /**
     * Same object as this view, because the layout is attached when inflated; initUI searches it
     * for children.
     */
    private View inflate;

    public InvoiceCollection(Context context) {
        this(context, null);
    }

    public InvoiceCollection(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InvoiceCollection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate = View.inflate(context, R.layout.collection_init_page, this);
        this.context = context;
        // initUI must run before setCloseOnclicker, which dereferences closeView.
        initUI(context, attrs);
        setCloseOnclicker();
    }

    private void setCloseOnclicker() {
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    private void initUI(Context context, AttributeSet attrs) {
        mainPage = (RelativeLayout) inflate.findViewById(R.id.ib_nav_collection);
        closeView = (ImageView) inflate.findViewById(R.id.ib_homepage_close);
    }

    /**
     * state is passed straight to setVisibility, so it must be View.VISIBLE, INVISIBLE or GONE.
     */
    public void setCollectionPageView(int state) {
        mainPage.setVisibility(state);
    }

    public View getMainPageView() {
        // Returns the live view itself, so changes made by callers show up immediately.
        return mainPage;
    }

    public void setMainPageOnclick(OnClickListener onClickListener) {
        mainPage.setOnClickListener(onClickListener);

    }
}
