// Stand-in for the swipe-menu ListView library (com.baoyz.swipemenulistview.SwipeMenuItem), which is not served;
// written from UserBackUpCenter's and UserBackUpCenter3's use.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** One button of a row's swipe menu: a width in px, a background and an icon. */
public class SwipeMenuItem {
    private int width;
    private Drawable background;
    private int icon;

    /**
     * Ignores context; the library loads icons through it.
     */
    public SwipeMenuItem(Context context) {
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public Drawable getBackground() {
        return background;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
