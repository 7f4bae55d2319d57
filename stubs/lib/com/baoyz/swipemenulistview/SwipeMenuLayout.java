// Stand-in for the swipe-menu ListView library (a row of com.baoyz.swipemenulistview.SwipeMenuListView), which is
// not served; written from UserBackUpCenter's and UserBackUpCenter3's use.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One list row: the adapter's view, with the menu buttons laid out just past its right edge. Scrolling the row
 * left by the menu's width shows the menu.
 */
class SwipeMenuLayout extends ViewGroup {
    interface OnItemClick {
        void onItemClick(SwipeMenuLayout layout, int index);
    }

    private View contentView;
    private final SwipeMenu menu;
    private int position;
    private int menuWidth;

    SwipeMenuLayout(Context context, View contentView, SwipeMenu menu, final OnItemClick onItemClick) {
        super(context);
        this.menu = menu;
        setContentView(contentView);
        for (int i = 0; i < menu.getMenuItems().size(); i++) {
            SwipeMenuItem item = menu.getMenuItems().get(i);
            ImageView button = new ImageView(context);
            button.setBackground(item.getBackground());
            if (item.getIcon() != 0) {
                button.setImageResource(item.getIcon());
            }
            button.setScaleType(ImageView.ScaleType.CENTER);
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick.onItemClick(SwipeMenuLayout.this, index);
                }
            });
            addView(button);
            menuWidth += item.getWidth();
        }
    }

    View getContentView() {
        return contentView;
    }

    void setContentView(View view) {
        if (contentView == view) {
            return;
        }
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = view;
        addView(view, 0);
    }

    SwipeMenu getMenu() {
        return menu;
    }

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        if (this.position != position) {
            close();
        }
        this.position = position;
    }

    int getMenuWidth() {
        return menuWidth;
    }

    /** Shows as much of the menu as offset px (0 = closed, menu width = open). */
    void scrollMenu(int offset) {
        scrollTo(Math.max(0, Math.min(menuWidth, offset)), 0);
    }

    /**
     * Opening and closing jump to the end offset in one scrollTo here, whereas the library's row
     * slides there with a scroller animation.
     */
    void open() {
        scrollMenu(menuWidth);
    }

    void close() {
        scrollMenu(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        ViewGroup.LayoutParams lp = contentView.getLayoutParams();
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        int height = contentView.getMeasuredHeight();
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(menu.getMenuItems().get(i - 1).getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        contentView.layout(0, 0, width, height);
        int left = width;
        for (int i = 1; i < getChildCount(); i++) {
            View button = getChildAt(i);
            button.layout(left, 0, left + button.getMeasuredWidth(), height);
            left += button.getMeasuredWidth();
        }
    }
}
