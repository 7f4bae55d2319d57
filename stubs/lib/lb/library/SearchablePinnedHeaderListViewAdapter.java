// Stand-in for the lb.library list library (SearchablePinnedHeaderListViewAdapter), which is not served; written
// from RecyclerViewAdapterFactory's use. Nothing in the app filters the list, so this keeps the rows of
// getOriginalList() as they are.
package lb.library;

import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Base adapter for a PinnedHeaderListView: rows come from getOriginalList(), sections from the SectionIndexer
 * the subclass sets; it fills the pinned header and the in-row section headers, and as the list's scroll
 * listener keeps the pinned header in step.
 */
public abstract class SearchablePinnedHeaderListViewAdapter<T> extends BaseAdapter
        implements SectionIndexer, AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {
    private SectionIndexer sectionIndexer;
    private int headerBackgroundColor = Color.WHITE;
    private int headerTextColor = Color.BLACK;

    public abstract CharSequence getSectionTitle(int sectionIndex);

    public abstract ArrayList<T> getOriginalList();

    public void setSectionIndexer(SectionIndexer sectionIndexer) {
        this.sectionIndexer = sectionIndexer;
    }

    public void setPinnedHeaderBackgroundColor(int color) {
        headerBackgroundColor = color;
    }

    public void setPinnedHeaderTextColor(int color) {
        headerTextColor = color;
    }

    @Override
    public int getCount() {
        ArrayList<T> list = getOriginalList();
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position) {
        return getOriginalList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object[] getSections() {
        return sectionIndexer == null ? new Object[0] : sectionIndexer.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return sectionIndexer == null ? -1 : sectionIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return sectionIndexer == null ? -1 : sectionIndexer.getSectionForPosition(position);
    }

    /**
     * Shows the section title in headerView on the first row of each section and hides it on the others;
     * dividerView, when given, is hidden on the last row of a section.
     */
    public void bindSectionHeader(TextView headerView, View dividerView, int position) {
        int section = getSectionForPosition(position);
        if (section >= 0 && getPositionForSection(section) == position) {
            headerView.setText(getSectionTitle(section));
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }
        if (dividerView != null) {
            int next = getPositionForSection(section + 1);
            dividerView.setVisibility(next != -1 && position == next - 1 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getPinnedHeaderState(int position) {
        int section = getSectionForPosition(position);
        if (section < 0 || getCount() == 0) {
            return PINNED_HEADER_GONE;
        }
        int next = getPositionForSection(section + 1);
        if (next != -1 && position == next - 1) {
            return PINNED_HEADER_PUSHED_UP;
        }
        return PINNED_HEADER_VISIBLE;
    }

    /** The header view is a TextView: it gets the section's title and the header colours at the given alpha. */
    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        TextView textView = (TextView) header;
        textView.setText(getSectionTitle(getSectionForPosition(position)));
        textView.setBackgroundColor(withAlpha(headerBackgroundColor, alpha));
        textView.setTextColor(withAlpha(headerTextColor, alpha));
    }

    private static int withAlpha(int color, int alpha) {
        return Color.argb(Color.alpha(color) * alpha / 255, Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof PinnedHeaderListView) {
            PinnedHeaderListView list = (PinnedHeaderListView) view;
            list.configureHeaderView(firstVisibleItem - list.getHeaderViewsCount());
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
