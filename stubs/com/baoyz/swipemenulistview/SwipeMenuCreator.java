// Stand-in for com.baoyz.swipemenulistview.SwipeMenuCreator (baoyz/SwipeMenuListView 1.3.x API).
// Fills each row's menu.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
