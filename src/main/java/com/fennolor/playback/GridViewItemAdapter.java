/*
 * Feeds one page of a paged icon grid. icon and bg are parallel arrays of drawable resource ids,
 * indexed by absolute position, and index selects which slice of pageSize entries this adapter
 * shows. getView maps a page-local position to the absolute one and wires a ripple click that
 * reports the page and the page-local position to the registered listener.
 */
package com.fennolor.playback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.fennolor.Health.R;

public class GridViewItemAdapter extends BaseAdapter {
    private final String TAG = "frf";
    private Context context;
    private LayoutInflater inflater;
    private int index;  // 第几页
    private int pageSize;   // 每页显示几张图片
    private int icon[];
    private int bg[];

    public GridViewItemAdapter(int[] bg, int[] icon, Context context, int index, int pageSize) {
        super();

        this.bg = bg;
        this.icon = icon;
        this.context = context;
        this.pageSize = pageSize;
        this.index = index;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The last page holds the remainder and every other page holds a full pageSize: 10 icons
        // with pageSize 8 give 8 on page 0 and 10 - 8 = 2 on page 1.
        return icon.length <= (index + 1) * pageSize ? icon.length - index * pageSize : pageSize;
    }

    @Override
    public Object getItem(int position) {
        return icon[position + index * pageSize];
    }

    @Override
    public long getItemId(int position) {
        return position + index * pageSize;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // Reuses the holder stored in the view's tag when the grid hands back a recycled view, so
        // findViewById runs only for newly inflated views.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.main_item_adapter, null);
            holder.itemImg = (ImageView) view.findViewById(R.id.gridview_item_img);
            holder.layout = (MaterialRippleLayout) view.findViewById(R.id.gridview_item_ripple);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        int pos = index * pageSize + position;
        // A zero in either array leaves this cell without an image, a background or a click
        // listener being set here.
        if (icon[pos] != 0 && bg[pos] != 0) {
            holder.itemImg.setImageResource(icon[pos]);
            holder.itemImg.setBackgroundResource(bg[pos]);
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // listener is read at click time, so a listener set after the grid is shown
                    // still receives clicks.
                    if (listener != null)
                        listener.onGridViewItemClickListener(index, position);
                }
            });
        }
        return view;
    }

    public class ViewHolder {
        public MaterialRippleLayout layout;
        public ImageView itemImg;
    }

    public interface OnGridViewItemClickListener {
        public void onGridViewItemClickListener(int index, int position);
    }

    public OnGridViewItemClickListener listener;

    public void setGridViewItemClickListener(OnGridViewItemClickListener listener) {
        this.listener = listener;
    }
}
