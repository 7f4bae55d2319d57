/*
 * Turns a list of measurement rows (maps read by the keys TIME, arg1, arg2, arg3 and RANK) into a
 * pinned-header list adapter, with a delete-selection mode and sections keyed on the first seven
 * characters of TIME. getListViewAdapter stores the context and row list in static fields before
 * building the adapter. That order is needed because the adapter's constructor copies the rows and
 * sizes its selection flags from that static list. getView inflates one shared row layout, reveals
 * the block for the adapter's dataMode and fills it from the shown rows. Row and checkbox taps go
 * to an optional callback and toggle the selection flags, which getSelectItem reports as
 * positions.
 */
package com.fennolor.playback;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolor.Health.R;
import com.fennolor.draw.DrawRound;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lb.library.SearchablePinnedHeaderListViewAdapter;
import lb.library.StringArrayAlphabetIndexer;

/**
 * Builds the list adapter for the playback screens. Each adapter copies the static dataList that
 * getListViewAdapter stores when it is built and shows its rows from that copy (as filtered), so a
 * later adapter does not change what an earlier one shows.
 */
public class RecyclerViewAdapterFactory {
    /**
     * Receives row and checkbox taps with four arguments: the shown position, the convert view
     * getView was given for that row (null when the row was just inflated), the parent list, and
     * whether delete mode was on at tap time.
     */
    public static interface IOnRecyclerViewItemClick {
        public void onItemClick(int position, View v, ViewGroup father, boolean isDelMode);
    }

    /**
     * Overwritten by each getListViewAdapter call and read in getView to build the time label, so
     * every adapter formats with the context of the latest call.
     */
    private static Context context;
    /**
     * Rows from the latest getListViewAdapter call. An adapter reads them only while it is being
     * constructed, in setData and initData.
     */
    private static List<Map<String, Object>> dataList;

    /**
     * Both statics are assigned before the constructor runs because the constructor reads
     * dataList. A null list makes the copy loop in setData throw a NullPointerException.
     */
    public static PinnedHeaderListViewAdapter getListViewAdapter(Context mContext, int dataMode, List<Map<String, Object>> mDataList, int[] errorGradeColor, String[] mRandString, boolean isDelMode) {
        context = mContext;
        dataList = mDataList;
        return new PinnedHeaderListViewAdapter(mContext, dataMode, errorGradeColor, mRandString, isDelMode);

    }

    public static class PinnedHeaderListViewAdapter extends
            SearchablePinnedHeaderListViewAdapter<Map<String, Object>> {
        private LayoutInflater mInflater;
        /**
         * The adapter's own list, holding the same map objects as dataList. Adding or removing
         * rows in the caller's list later does not reach it, but edits inside a map do.
         */
        private ArrayList<Map<String, Object>> srcData;
        /**
         * One section key per row in srcData order: the first seven characters of that row's TIME.
         */
        private String[] sectionString;
        private int dataMode;
        private String[] mRandString;
        private int[] errorGradeColor;
        /**
         * Selection flags by list position. They are sized once from dataList in initData and are
         * not resized when the shown rows change.
         */
        private boolean[] delItem;
        /**
         * When true, rows show a checkbox instead of the rank badge, and a row tap also toggles
         * that row's flag.
         */
        private boolean isDelMode = false;
        private IOnRecyclerViewItemClick callBack;

        /**
         * mlevel holds the rank labels and mErrorGradeColor the badge colours, both indexed by a
         * row's RANK. Either may be null, in which case getView sets no badge text or colour.
         */
        public PinnedHeaderListViewAdapter(Context mContext, int mDataMode, int[] mErrorGradeColor, String[] mlevel, boolean mIsDelMode) {
            mInflater = LayoutInflater.from(mContext);
            dataMode=mDataMode;
            mRandString=mlevel;
            errorGradeColor=mErrorGradeColor;
            isDelMode = mIsDelMode;
            // Copies the rows and builds the alphabet sections from the static dataList, so the
            // copy reflects the most recent getListViewAdapter call.
            setData();
            initData();
        }

        private void initData() {
            // One flag per row present at build time. checkItem, cancelItem and getView index this
            // array directly by position.
            delItem = new boolean[dataList.size()];
            for (int i = 0; i < delItem.length; i++) {
                delItem[i] = false;
            }
        }

        public void gotoDelMode(boolean mIsDelMode) {
            // Returns early when the mode is unchanged, so repeated calls keep the current
            // selection. A real switch in either direction clears every flag and redraws.
            if (mIsDelMode == isDelMode) return;
            isDelMode = mIsDelMode;
            for (int i = 0; i < delItem.length; i++) {
                delItem[i] = false;
            }
            notifyDataSetChanged();
        }

        public void checkItem(int idx) {
            // Toggles, so two calls on the same position leave it unselected again. An index
            // outside the flag array throws ArrayIndexOutOfBoundsException.
            delItem[idx] = !delItem[idx];
            notifyDataSetChanged();
        }

        /**
         * Marks every flag regardless of which rows are currently shown, then redraws.
         */
        public void checkALL() {
            for (int i = 0; i < delItem.length; i++) {
                delItem[i] = true;
            }
            notifyDataSetChanged();
        }

        public void cancelItem(int idx) {
            delItem[idx] = false;
            notifyDataSetChanged();
        }

        public void cancelALL() {
            for (int i = 0; i < delItem.length; i++) {
                delItem[i] = false;
            }
            notifyDataSetChanged();
        }

        /**
         * Returns selected positions in ascending order. For example, flags {false, true, true}
         * give [1, 2]. An empty list means nothing is selected.
         */
        public List<Integer> getSelectItem() {
            List<Integer> selectItem = new ArrayList<Integer>();
            for (int i = 0; i < delItem.length; i++) {
                if (delItem[i])
                    selectItem.add(i);
            }
            return  selectItem;
        }

        @Override
        public CharSequence getSectionTitle(int sectionIndex) {
            // Assumes every section from the indexer is a
            // StringArrayAlphabetIndexer.AlphaBetSection. The title is that section's name.
            return ((StringArrayAlphabetIndexer.AlphaBetSection) this.getSections()[sectionIndex])
                    .getName();
        }

        public void setData() {
            // A fresh list on each call, so calling setData again rebuilds from whatever dataList
            // now holds and replaces the section indexer.
            srcData = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> data : dataList) {
                srcData.add(data);
            }
            sectionString = getContactNames();
            setSectionIndexer(new StringArrayAlphabetIndexer(sectionString));
        }

        private String[] getContactNames() {
            List<String> contactNames = new ArrayList<String>();
            if (srcData != null) {
                for (Map<String, Object> map : srcData) {
                    // String.valueOf turns a missing TIME into "null". That string, or any TIME
                    // shorter than seven characters, makes substring throw
                    // StringIndexOutOfBoundsException.
                    contactNames.add(String.valueOf(map.get("TIME")).substring(0, 7));
                }
            }
            return contactNames.toArray(new String[contactNames.size()]);
        }

        /**
         * An empty constraint keeps every row. Otherwise a row is kept when its whole TIME string
         * equals the constraint.
         */
        public boolean doFilter(Map<String, Object> object,
                                CharSequence constraint) {
            if (TextUtils.isEmpty(constraint)) {
                return true;
            } else {
                // The comparison is CharSequence.equals against a String, so it matches only when
                // the constraint is itself a String with the same text.
                return constraint.equals(object.get("TIME") + "");
            }
        }

        public ArrayList<Map<String, Object>> getOriginalList() {
            // Returns the adapter's own list rather than a copy, so changes made through it affect
            // this adapter.
            return srcData;
        }


        // dataMode: 0 blood pressure, 1 SpO2 spot check, 2/6 temperature, 4 SpO2 continuous, 5 ECG, 3/7/8 glucose-style items
        public View getView(final int mPosition, View mConverView, final ViewGroup father) {
            // Keeps the convert view as it was passed in, before any inflation, for the click
            // callback. For a newly inflated row it is null.
            final View srcConverView = mConverView;
            ViewHoder viewHoder = null;
            // The holder is built once per inflated row and kept as the view's tag. Every case
            // inflates the same layout and differs only in which block is made visible and which
            // TextViews become mTextViewArg1 to mTextViewArg3.
            if (mConverView == null) {
                switch (dataMode) {
                    case 0:
                    case 1:
                        viewHoder = new ViewHoder();
                        mConverView = mInflater.inflate(R.layout.newplaybacklist_item, father, false);
                        if (dataMode == 0) {
                            mConverView.findViewById(R.id.playback_list_item_layout_nibp).setVisibility(View.VISIBLE);
                            viewHoder.mTextViewArg1 = (TextView) mConverView.findViewById(R.id.newplayback_item_nibp_sys);
                            viewHoder.mTextViewArg2 = (TextView) mConverView.findViewById(R.id.newplayback_item_nibp_dia);
                            viewHoder.mTextViewArg3 = (TextView) mConverView.findViewById(R.id.newplayback_item_nibp_pr);
                        } else {
                            mConverView.findViewById(R.id.playback_list_item_layout_spo_s).setVisibility(View.VISIBLE);
                            viewHoder.mTextViewArg1 = (TextView) mConverView.findViewById(R.id.newplayback_item_spo_s_spo);
                            viewHoder.mTextViewArg2 = (TextView) mConverView.findViewById(R.id.newplayback_item_spo_s_pr);
                            viewHoder.mTextViewArg3 = (TextView) mConverView.findViewById(R.id.newplayback_item_spo_s_pi);
                        }
                        viewHoder.mTextViewRand = (TextView) mConverView.findViewById(R.id.newplayback_list_item_rand);
                        viewHoder.mTextViewDate = (TextView) mConverView.findViewById(R.id.newplayback_header_date);
                        viewHoder.mTextViewTime = (TextView) mConverView.findViewById(R.id.newplayback_item_nibp_time);
                        viewHoder.mDrawRound = (DrawRound) mConverView.findViewById(R.id.newplayback_list_item_rand_bg);
                        viewHoder.mCheckBoxDel = (CheckBox) mConverView.findViewById(R.id.newplayback_list_item_checkbox);
                        viewHoder.mLayout = (LinearLayout) mConverView.findViewById(R.id.newplayback_list_item_layout);
                        mConverView.setTag(viewHoder);
                        break;
                    case 2:
                    case 6:
                        viewHoder = new ViewHoder();
                        mConverView = mInflater.inflate(R.layout.newplaybacklist_item, father, false);
                        mConverView.findViewById(R.id.playback_list_item_layout_tmp).setVisibility(View.VISIBLE);
                        viewHoder.mTextViewArg1 = (TextView) mConverView.findViewById(R.id.newplayback_item_tmp_tmp);
                        viewHoder.mTextViewRand = (TextView) mConverView.findViewById(R.id.newplayback_list_item_rand);
                        viewHoder.mTextViewDate = (TextView) mConverView.findViewById(R.id.newplayback_header_date);
                        viewHoder.mTextViewTime = (TextView) mConverView.findViewById(R.id.newplayback_item_nibp_time);
                        viewHoder.mDrawRound = (DrawRound) mConverView.findViewById(R.id.newplayback_list_item_rand_bg);
                        viewHoder.mCheckBoxDel = (CheckBox) mConverView.findViewById(R.id.newplayback_list_item_checkbox);
                        viewHoder.mLayout = (LinearLayout) mConverView.findViewById(R.id.newplayback_list_item_layout);
                        mConverView.setTag(viewHoder);
                        break;
                    case 5:
                    case 4:
                        viewHoder = new ViewHoder();
                        mConverView = mInflater.inflate(R.layout.newplaybacklist_item, father, false);
                        // Modes 4 and 5 each fill only mTextViewArg1, each from its own file-index
                        // view.
                        if (dataMode == 4) {
                            mConverView.findViewById(R.id.playback_list_item_layout_spo_c).setVisibility(View.VISIBLE);
                            viewHoder.mTextViewArg1 = (TextView) mConverView.findViewById(R.id.newplayback_item_spo_c_fileindex);
                        } else {
                            mConverView.findViewById(R.id.playback_list_item_layout_ecg).setVisibility(View.VISIBLE);
                            viewHoder.mTextViewArg1 = (TextView) mConverView.findViewById(R.id.newplayback_item_ecg_fileindex);
                        }
                        viewHoder.mTextViewRand = (TextView) mConverView.findViewById(R.id.newplayback_list_item_rand);
                        viewHoder.mTextViewDate = (TextView) mConverView.findViewById(R.id.newplayback_header_date);
                        viewHoder.mTextViewTime = (TextView) mConverView.findViewById(R.id.newplayback_item_nibp_time);
                        viewHoder.mDrawRound = (DrawRound) mConverView.findViewById(R.id.newplayback_list_item_rand_bg);
                        viewHoder.mCheckBoxDel = (CheckBox) mConverView.findViewById(R.id.newplayback_list_item_checkbox);
                        viewHoder.mLayout = (LinearLayout) mConverView.findViewById(R.id.newplayback_list_item_layout);
                        mConverView.setTag(viewHoder);
                        break;
                    case 3:
                    case 8:
                    case 7:
                        viewHoder = new ViewHoder();
                        mConverView = mInflater.inflate(R.layout.newplaybacklist_item, father, false);
                        mConverView.findViewById(R.id.playback_list_item_layout_glu).setVisibility(View.VISIBLE);
                        viewHoder.mTextViewArg1 = (TextView) mConverView.findViewById(R.id.newplayback_item_glu_glu);
                        viewHoder.mTextViewArg2 = (TextView) mConverView.findViewById(R.id.newplayback_item_glu_glu_mgdl);
                        viewHoder.mTextViewRand = (TextView) mConverView.findViewById(R.id.newplayback_list_item_rand);
                        viewHoder.mTextViewDate = (TextView) mConverView.findViewById(R.id.newplayback_header_date);
                        viewHoder.mTextViewTime = (TextView) mConverView.findViewById(R.id.newplayback_item_nibp_time);
                        viewHoder.mDrawRound = (DrawRound) mConverView.findViewById(R.id.newplayback_list_item_rand_bg);
                        viewHoder.mCheckBoxDel = (CheckBox) mConverView.findViewById(R.id.newplayback_list_item_checkbox);
                        viewHoder.mLayout = (LinearLayout) mConverView.findViewById(R.id.newplayback_list_item_layout);
                        mConverView.setTag(viewHoder);
                        break;
                }
            } else {
                // A recycled row already carries a holder laid out for this adapter's dataMode,
                // since dataMode never changes after construction.
                viewHoder = (ViewHoder) mConverView.getTag();
            }

            // Row text is read from the shown (filtered) row at this position. The guard skips
            // filling the values when the position is past the end of the list.
            if (mPosition < getCount()) {
                switch (dataMode) {
                    case 0:
                    case 1:
                        viewHoder.mTextViewArg1.setText((getItem(mPosition).get("arg1") + ""));
                        viewHoder.mTextViewArg2.setText((getItem(mPosition).get("arg2") + ""));
                        viewHoder.mTextViewArg3.setText((getItem(mPosition).get("arg3") + ""));
                        // The label is the localized time caption, a colon, and TIME with its
                        // first five characters dropped. The full TIME still decides the section
                        // header.
                        viewHoder.mTextViewTime.setText(context.getString(R.string.playback_datainfo_time)
                                        + ":" + (String.valueOf(getItem(mPosition).get("TIME")).substring(5))
                        );
                        break;
                    case 2:
                    case 6:
                        viewHoder.mTextViewArg1.setText((getItem(mPosition).get("arg1") + ""));
                        viewHoder.mTextViewTime.setText(context.getString(R.string.playback_datainfo_time)
                                        + ":" + (String.valueOf(getItem(mPosition).get("TIME")).substring(5)));
                        break;
                    case 5:
                    case 4:
                        viewHoder.mTextViewArg1.setText((getItem(mPosition).get("arg1") + ""));
                        viewHoder.mTextViewTime.setText(context.getString(R.string.playback_datainfo_time)
                                        + ":" + (String.valueOf(getItem(mPosition).get("TIME")).substring(5)));
                        break;
                    case 3:
                    case 8:
                    case 7:
                        viewHoder.mTextViewArg1.setText((getItem(mPosition).get("arg1") + ""));
                        viewHoder.mTextViewArg2.setText((getItem(mPosition).get("arg2") + ""));
                        viewHoder.mTextViewTime.setText(context.getString(R.string.playback_datainfo_time)
                                        + ":" + (String.valueOf(getItem(mPosition).get("TIME")).substring(5))
                        );
                        break;
                }
            }

            // Listeners are set anew on every bind so they capture this call's position, not the
            // one the recycled view showed before.
            viewHoder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callBack != null) {
                        callBack.onItemClick(mPosition, srcConverView, father, isDelMode);
                    }
                    // Outside delete mode, a row tap only reaches the callback.
                    if (isDelMode)
                        checkItem(mPosition);
                }
            });
            viewHoder.mCheckBoxDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callBack != null) {
                        callBack.onItemClick(mPosition, srcConverView, father, isDelMode);
                    }
                    // A checkbox tap toggles the flag in either mode. The callback runs first and
                    // sees the state before the toggle.
                    checkItem(mPosition);
                }
            });

            if (isDelMode) {
                viewHoder.mCheckBoxDel.setVisibility(View.VISIBLE);
                // The checked state comes from delItem at the shown position, so a recycled
                // checkbox is reset to this row's flag.
                viewHoder.mCheckBoxDel.setChecked(delItem[mPosition]);
                viewHoder.mDrawRound.setVisibility(View.GONE);
                viewHoder.mTextViewRand.setVisibility(View.GONE);
            } else {
                viewHoder.mCheckBoxDel.setVisibility(View.GONE);
                viewHoder.mDrawRound.setVisibility(View.VISIBLE);
                viewHoder.mTextViewRand.setVisibility(View.VISIBLE);
                // Rank stays 0 when the position is past the end, and a negative RANK is also
                // treated as 0. The cast unboxes the stored object, so RANK must be an Integer.
                int rank = 0;
                if (mPosition < getCount()) {
                    rank = (int) getItem(mPosition).get("RANK");
                    if (rank < 0) rank = 0;
                }
                // The label and colour are applied only when both arrays exist and the rank is a
                // valid label index. For example, with three labels, RANK 2 shows the third label
                // and its colour.
                if (mRandString != null && errorGradeColor != null && rank < mRandString.length) {
                    viewHoder.mTextViewRand.setText(mRandString[rank]);
                    viewHoder.mDrawRound.setColor(errorGradeColor[rank]);
                }
            }
            // Mode 4 never shows the badge, in or out of delete mode, because this runs after the
            // branch above has set the visibility.
            if (dataMode == 4) {
                viewHoder.mDrawRound.setVisibility(View.GONE);
                viewHoder.mTextViewRand.setVisibility(View.GONE);
            }

            // Passes the date TextView, with null as the second argument, to the base class's
            // section-header binding for this position.
            bindSectionHeader(viewHoder.mTextViewDate, null, mPosition);
            return mConverView;
        }

        /**
         * Replaces any earlier callback. With null, taps are no longer reported, but row taps in
         * delete mode still toggle selections.
         */
        public void setCallBack(IOnRecyclerViewItemClick call) {
            callBack = call;
        }

        /**
         * Caches one row's views so a recycled row skips findViewById. Fields a mode does not use
         * stay null, such as mTextViewArg2 in modes 2, 4, 5 and 6.
         */
        public class ViewHoder {
            public TextView mTextViewTime;
            public TextView mTextViewDate;
            public DrawRound mDrawRound;
            public TextView mTextViewRand;
            public TextView mTextViewArg1;
            public TextView mTextViewArg2;
            public TextView mTextViewArg3;
            public LinearLayout mLayout;
            public CheckBox mCheckBoxDel;
        }
    }
}
