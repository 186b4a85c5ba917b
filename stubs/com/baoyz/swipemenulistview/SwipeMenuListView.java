// Stand-in for com.baoyz.swipemenulistview.SwipeMenuListView (baoyz/SwipeMenuListView 1.3.x API): only the members this app calls.
// A ListView whose rows (SwipeMenuLayout) show their menu when swiped left: a drag past half the menu's
// width, or a quick drag, opens it; a tap on a menu item calls the OnMenuItemClickListener with the
// row's position, its menu and the item's index, and closes the menu unless the listener returns true.
// A touch outside the open menu closes it. Only DIRECTION_LEFT (menu on the right) is provided.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {

    public static final int DIRECTION_LEFT = 1;

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private int mDirection = DIRECTION_LEFT;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private long mDownTime;
    private SwipeMenuLayout mTouchView;
    private SwipeMenuLayout mOpenView;
    private int mStartOffset;
    private boolean mSwiping;
    private boolean mClosing;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(new MenuAdapter(adapter));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        mOnMenuItemClickListener = onMenuItemClickListener;
    }

    /**
     * Any value is stored and only flips the sign of the drag distance, so the menu stays on the
     * right; the library's DIRECTION_RIGHT instead puts the menu on the left and opens it with a
     * rightward swipe.
     */
    public void setSwipeDirection(int direction) {
        mDirection = direction;
    }

    void onMenuItemClick(SwipeMenuLayout row, int index) {
        boolean keepOpen = false;
        if (mOnMenuItemClickListener != null) {
            keepOpen = mOnMenuItemClickListener.onMenuItemClick(row.getPosition(), row.getMenu(), index);
        }
        if (!keepOpen) {
            row.close();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && onDown(ev)) {
            return true;
        }
        if (startSwipe(ev)) {
            onSwipe(ev);
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (mClosing) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mClosing = false;
            }
            return true;
        }
        if (startSwipe(ev)) {
            // The list's own press and item click are cancelled.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (mSwiping) {
            onSwipe(ev);
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /** Records the touch; returns true when it only closes the open menu. */
    private boolean onDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDownTime = ev.getEventTime();
        mSwiping = false;
        mClosing = false;
        int position = pointToPosition((int) mDownX, (int) mDownY);
        View row = getChildAt(position - getFirstVisiblePosition());
        mTouchView = row instanceof SwipeMenuLayout ? (SwipeMenuLayout) row : null;
        if (mOpenView != null && mOpenView.isOpen()
                && !(row == mOpenView && mDownX - row.getLeft() >= mOpenView.getMenuView().getLeft())) {
            mOpenView.close();
            mOpenView = null;
            mClosing = true;
            return true;
        }
        return false;
    }

    /** Starts a swipe on a horizontal drag toward the menu (or back from an open one). */
    private boolean startSwipe(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (mSwiping || mTouchView == null
                || (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP)) {
            return false;
        }
        float dx = (mDownX - ev.getX()) * mDirection;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy) || (dx < 0 && !mTouchView.isOpen())) {
            return false;
        }
        mSwiping = true;
        mStartOffset = mTouchView.getOffset();
        return true;
    }

    private void onSwipe(MotionEvent ev) {
        int action = ev.getActionMasked();
        float dx = (mDownX - ev.getX()) * mDirection;
        if (action == MotionEvent.ACTION_MOVE) {
            mTouchView.setOffset(mStartOffset + (int) dx);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mSwiping = false;
            float density = getResources().getDisplayMetrics().density;
            long dt = ev.getEventTime() - mDownTime;
            boolean fling = dx > 15 * density && (dt <= 0 || dx * 1000 / dt > 500 * density);
            if (action == MotionEvent.ACTION_UP
                    && (mStartOffset + dx > mTouchView.getMenuWidth() / 2f || fling)) {
                mTouchView.open();
                mOpenView = mTouchView;
            } else {
                mTouchView.close();
            }
        }
    }

    /** Wraps the app's adapter: each row is a SwipeMenuLayout around the adapter's view. */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout layout;
            if (convertView == null) {
                View contentView = mAdapter.getView(position, null, parent);
                // A menu is built only when a row view is first made, and stays with that view
                // when it is recycled; the library also records the row's item view type on the
                // menu before the creator runs, which this stub's menu does not carry.
                SwipeMenu menu = new SwipeMenu(getContext());
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                layout = new SwipeMenuLayout(contentView, menu, SwipeMenuListView.this);
            } else {
                layout = (SwipeMenuLayout) convertView;
                layout.close();
                mAdapter.getView(position, layout.getContentView(), parent);
            }
            layout.setPosition(position);
            return layout;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
