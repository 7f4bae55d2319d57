// Stand-in for the swipe-menu ListView library (com.baoyz.swipemenulistview.SwipeMenuCreator), which is not served;
// written from UserBackUpCenter's and UserBackUpCenter3's use.
package com.baoyz.swipemenulistview;

/** Fills the menu of each row. */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
