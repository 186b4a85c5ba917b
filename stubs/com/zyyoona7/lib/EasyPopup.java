// Stand-in for com.zyyoona7.lib.EasyPopup (zyyoona7/EasyPopup 1.0.x API): only the members this app calls.
// A real PopupWindow with the given layout, a dim layer over the activity's window and anchor placement.
package com.zyyoona7.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.PopupWindowCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class EasyPopup implements PopupWindow.OnDismissListener {

    // Vertical gravity of showAtAnchorView (1.0.x VerticalGravity).
    private static final int CENTER = 0;
    private static final int ABOVE = 1;
    private static final int BELOW = 2;
    private static final int ALIGN_TOP = 3;
    private static final int ALIGN_BOTTOM = 4;
    // Horizontal gravity of showAtAnchorView (1.0.x HorizontalGravity); CENTER is 0 as above.
    private static final int LEFT = 1;
    private static final int RIGHT = 2;
    private static final int ALIGN_LEFT = 3;
    private static final int ALIGN_RIGHT = 4;

    private final Context mContext;
    private PopupWindow mPopupWindow;
    private View mContentView;
    private int mLayoutId;
    private int mWidth;
    private boolean mFocusAndOutsideEnable;
    private boolean mBackgroundDimEnable;
    private float mDimValue = 0.7f;
    private int mDimColor = Color.BLACK;
    private ColorDrawable mDimDrawable;

    public EasyPopup(Context context) {
        mContext = context;
    }

    public EasyPopup setContentView(int layoutId) {
        mLayoutId = layoutId;
        return this;
    }

    public EasyPopup setFocusAndOutsideEnable(boolean focusAndOutsideEnable) {
        mFocusAndOutsideEnable = focusAndOutsideEnable;
        return this;
    }

    public EasyPopup setBackgroundDimEnable(boolean isDim) {
        mBackgroundDimEnable = isDim;
        return this;
    }

    public EasyPopup setDimValue(float dimValue) {
        mDimValue = dimValue;
        return this;
    }

    public EasyPopup setDimColor(int color) {
        mDimColor = color;
        return this;
    }

    public EasyPopup setWidth(int width) {
        mWidth = width;
        return this;
    }

    public EasyPopup createPopup() {
        mPopupWindow = new PopupWindow(mContext);
        mContentView = LayoutInflater.from(mContext).inflate(mLayoutId, null);
        mPopupWindow.setContentView(mContentView);
        mPopupWindow.setWidth(mWidth != 0 ? mWidth : ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        if (mFocusAndOutsideEnable) {
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        mPopupWindow.setOnDismissListener(this);
        return this;
    }

    public View getView(int viewId) {
        return mContentView.findViewById(viewId);
    }

    /**
     * Shows the popup relative to the anchor: vertGravity 0 CENTER, 1 ABOVE, 2 BELOW, 3 ALIGN_TOP,
     * 4 ALIGN_BOTTOM; horizGravity 0 CENTER, 1 LEFT, 2 RIGHT, 3 ALIGN_LEFT, 4 ALIGN_RIGHT; x and y are
     * added offsets in px.
     */
    public void showAtAnchorView(View anchor, int vertGravity, int horizGravity, int x, int y) {
        mContentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int measuredW = mWidth > 0 ? mWidth : mContentView.getMeasuredWidth();
        int measuredH = mContentView.getMeasuredHeight();
        switch (vertGravity) {
            case ABOVE:
                y -= measuredH + anchor.getHeight();
                break;
            case ALIGN_BOTTOM:
                y -= measuredH;
                break;
            case CENTER:
                y -= anchor.getHeight() / 2 + measuredH / 2;
                break;
            case ALIGN_TOP:
                y -= anchor.getHeight();
                break;
            default:
                // BELOW is the drop-down's own position.
                break;
        }
        switch (horizGravity) {
            case LEFT:
                x -= measuredW;
                break;
            case ALIGN_RIGHT:
                x -= measuredW - anchor.getWidth();
                break;
            case CENTER:
                x += anchor.getWidth() / 2 - measuredW / 2;
                break;
            case RIGHT:
                x += anchor.getWidth();
                break;
            default:
                // ALIGN_LEFT is the drop-down's own position.
                break;
        }
        if (mBackgroundDimEnable) {
            applyDim();
        }
        PopupWindowCompat.showAsDropDown(mPopupWindow, anchor, x, y, Gravity.NO_GRAVITY);
    }

    public void dismiss() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

    @Override
    public void onDismiss() {
        clearDim();
    }

    private ViewGroup dimParent() {
        if (!(mContext instanceof Activity)) {
            return null;
        }
        return (ViewGroup) ((Activity) mContext).getWindow().getDecorView().getRootView();
    }

    private void applyDim() {
        ViewGroup parent = dimParent();
        if (parent == null) {
            return;
        }
        mDimDrawable = new ColorDrawable(mDimColor);
        mDimDrawable.setBounds(0, 0, parent.getWidth(), parent.getHeight());
        mDimDrawable.setAlpha((int) (255 * mDimValue));
        parent.getOverlay().add(mDimDrawable);
    }

    private void clearDim() {
        ViewGroup parent = dimParent();
        if (parent != null && mDimDrawable != null) {
            parent.getOverlay().remove(mDimDrawable);
            mDimDrawable = null;
        }
    }
}
