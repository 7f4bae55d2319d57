// Stand-in for the swipe-menu ListView library (com.baoyz.swipemenulistview.SwipeMenu), which is not served;
// written from UserBackUpCenter's and UserBackUpCenter3's use.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/** The buttons shown when a row is swiped left, in the order they were added (that order is the index). */
public class SwipeMenu {
    private final List<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
