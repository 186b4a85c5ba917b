// Stand-in for com.baoyz.swipemenulistview.SwipeMenuLayout (baoyz/SwipeMenuListView 1.3.x API).
// One row of a SwipeMenuListView: the adapter's view, and to its right the row's menu, a horizontal
// LinearLayout with one item view per SwipeMenuItem (the item view's id is its index). The row is
// drawn shifted left by the swipe offset; the menu is GONE while the row is closed.
package com.baoyz.swipemenulistview;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SwipeMenuLayout extends ViewGroup implements View.OnClickListener {

    private final View mContentView;
    private final LinearLayout mMenuView;
    private final SwipeMenu mMenu;
    private final SwipeMenuListView mListView;
    private int mPosition;
    private int mOffset;
    private boolean mOpen;

    SwipeMenuLayout(View contentView, SwipeMenu menu, SwipeMenuListView listView) {
        super(contentView.getContext());
        mContentView = contentView;
        mMenu = menu;
        mListView = listView;
        mMenuView = new LinearLayout(getContext());
        mMenuView.setOrientation(LinearLayout.HORIZONTAL);
        int index = 0;
        for (SwipeMenuItem item : menu.getMenuItems()) {
            LinearLayout itemView = new LinearLayout(getContext());
            itemView.setId(index++);
            itemView.setOrientation(LinearLayout.VERTICAL);
            itemView.setGravity(Gravity.CENTER);
            itemView.setBackground(item.getBackground());
            itemView.setOnClickListener(this);
            // Only the icon is shown; the library's menu item also shows its title text when one
            // is set.
            if (item.getIcon() != null) {
                ImageView iconView = new ImageView(getContext());
                iconView.setImageDrawable(item.getIcon());
                itemView.addView(iconView);
            }
            mMenuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
        }
        mMenuView.setVisibility(GONE);
        addView(mContentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public View getContentView() {
        return mContentView;
    }

    public LinearLayout getMenuView() {
        return mMenuView;
    }

    public SwipeMenu getMenu() {
        return mMenu;
    }

    public int getPosition() {
        return mPosition;
    }

    void setPosition(int position) {
        mPosition = position;
    }

    public boolean isOpen() {
        return mOpen;
    }

    int getOffset() {
        return mOffset;
    }

    int getMenuWidth() {
        return mMenuView.getMeasuredWidth();
    }

    /** Shifts the row left by offset px, between 0 (closed) and the menu's width (open). */
    void setOffset(int offset) {
        // The offset is applied at once with no animation, whereas the library's row slides open
        // and shut with a scroller.
        mOffset = Math.max(0, Math.min(offset, getMenuWidth()));
        mMenuView.setVisibility(mOffset > 0 ? VISIBLE : GONE);
        layoutChildren();
        invalidate();
    }

    void open() {
        setOffset(getMenuWidth());
        mOpen = true;
    }

    void close() {
        setOffset(0);
        mOpen = false;
    }

    @Override
    public void onClick(View v) {
        if (mOpen) {
            mListView.onMenuItemClick(this, v.getId());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(mContentView, widthMeasureSpec, heightMeasureSpec);
        int height = mContentView.getMeasuredHeight();
        mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(resolveSize(mContentView.getMeasuredWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    private void layoutChildren() {
        int width = getMeasuredWidth();
        int height = mContentView.getMeasuredHeight();
        mContentView.layout(-mOffset, 0, width - mOffset, height);
        mMenuView.layout(width - mOffset, 0, width - mOffset + getMenuWidth(), height);
    }
}
