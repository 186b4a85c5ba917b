/*
 * Builds a dialog around a layout inflated from a resource. Builder.getView inflates that layout;
 * the other Builder calls fill or hide its children, attach click listeners, and record size,
 * theme and touch-outside cancelling. create() picks a constructor, which copies that state, and
 * onCreate applies it to the window. getView must run before setTitle, setContent,
 * setViewVisibility or addViewOnclick, since they look up children in the inflated view.
 */
package com.galnovex.einvoice.customerviews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovex.einvoice.R;
import com.galnovex.einvoice.utils.ScreenUtils;
import com.galnovex.einvoice.utils.StringUtils;

public class AlertScrollDialog extends Dialog implements DialogInterface {
    protected Context mContext;
    protected LinearLayout dialogRoot;
    private int width;
    private int height;
    private boolean cancelTouchout;

    /**
     * The inflated root is cast to LinearLayout, so the layout's top element must be one or this
     * throws ClassCastException.
     */
    public AlertScrollDialog(@NonNull Builder builder) {
        super(builder.mContext);
        dialogRoot = (LinearLayout) builder.view;
        mContext = builder.mContext;
        width = builder.width;
        height = builder.height;
        cancelTouchout = builder.cancelTouchout;
    }

    /**
     * Same copy as the other constructor, but with the theme given to Builder.style; create()
     * chooses this one when a style was set.
     */
    public AlertScrollDialog(Builder builder, int resStyle) {
        super(builder.mContext, resStyle);
        dialogRoot = (LinearLayout) builder.view;
        mContext = builder.mContext;
        width = builder.width;
        height = builder.height;
        cancelTouchout = builder.cancelTouchout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view inflated by the Builder becomes the content only now, so child changes made on
        // the Builder before create() are already in place.
        setContentView(dialogRoot);

        setCanceledOnTouchOutside(cancelTouchout);
        // Applied on every creation, so each dialog built here uses the DialogAnimation style
        // regardless of the theme passed to style().
        getWindow().setWindowAnimations(R.style.DialogAnimation);
        // A size set on the Builder is applied to the window; 0 (never set) keeps the default.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (width > 0) {
            params.width = width;
        }
        if (height > 0) {
            params.height = height;
        }
        getWindow().setAttributes(params);
    }

    public static class Builder {
        protected Context mContext;
        private TextView contentTitle;
        private TextView contentMsg;
        private View view; // 自定义视图
        protected TextView btnCancel;
        protected TextView btnConfirm;
        DialogInterface.OnClickListener onCancelClickListener;
        private int height;
        private int width;
        private boolean cancelTouchout;
        /**
         * -1 marks "no style chosen"; create() checks for it to choose between the two
         * constructors.
         */
        private int resStyle = -1;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder getView(int resView) {
            // Inflated with no parent, so the root's own layout_width and layout_height are not
            // applied; window size comes from the width and height fields instead.
            view = LayoutInflater.from(mContext).inflate(resView, null);
            return this;
        }

        /**
         * Size setters share the height and width fields, so whichever pixel, dp or dimension call
         * comes last wins.
         */
        public Builder getHeightPx(int val) {
            height = val;
            return this;
        }

        public Builder getWidthPx(int val) {
            width = val;
            return this;
        }

        /**
         * Example: getHeightDp(200) then getHeightPx(300) leaves height at 300 pixels.
         */
        public Builder getHeightDp(int val) {
            height = ScreenUtils.dip2px(val);
            return this;
        }

        public Builder getWidthDp(int val) {
            width = ScreenUtils.dip2px(val);
            return this;
        }

        /**
         * getDimensionPixelOffset gives whole pixels, truncating any fraction.
         */
        public Builder heightDimenRes(int id) {
            height = mContext.getResources().getDimensionPixelOffset(id);
            return this;
        }

        public Builder widthDimesRes(int id) {
            width = mContext.getResources().getDimensionPixelOffset(id);
            return this;
        }

        public Builder style(int resStyle) {
            this.resStyle = resStyle;
            return this;
        }

        public Builder cancelTouchout(boolean val) {
            cancelTouchout = val;
            return this;
        }

        /**
         * Fails with NullPointerException if getView was not called first or the id is not in the
         * layout.
         */
        public Builder addViewOnclick(int viewRes, View.OnClickListener listener) {
            view.findViewById(viewRes).setOnClickListener(listener);
            return this;
        }

        public final Builder setTitle(int viewResId, String title) {
            contentTitle = (TextView) view.findViewById(viewResId);
            // An empty title hides the view with GONE, so it takes no space; otherwise it is made
            // visible again in case an earlier call hid it.
            if (StringUtils.isTrimEmpty(title)) {
                contentTitle.setVisibility(View.GONE);
            } else {
                contentTitle.setVisibility(View.VISIBLE);
                contentTitle.setText(title);
            }
            return this;
        }

        public final Builder setContent(int viewResId, String msg) {
            contentMsg = (TextView) view.findViewById(viewResId);
            // Same hide-or-show rule as setTitle, applied to the message view.
            if (StringUtils.isTrimEmpty(msg)) {
                contentMsg.setVisibility(View.GONE);
            } else {
                contentMsg.setVisibility(View.VISIBLE);
                contentMsg.setText(msg);
            }
            return this;
        }

        public final Builder setViewVisibility(int viewResId, int visibility) {
            view.findViewById(viewResId).setVisibility(visibility);
            return this;
        }

        public AlertScrollDialog create() {
            // Example: style(R.style.X) routes to the themed constructor; without a style() call
            // the default dialog theme is used.
            if (resStyle != -1) {
                return new AlertScrollDialog(this, resStyle);
            } else {
                return new AlertScrollDialog(this);
            }
        }
    }
}
