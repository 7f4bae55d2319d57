/*
 * Shows the parent playback activity's records as a list with pinned section headers, taking its
 * mode and data from that activity. setFather must come before onCreateView, which reads
 * father.dataMode to choose the column title row. dataInit must run after the view exists because
 * it fills mListView. The adapter it builds then holds all selection state, and delete mode,
 * select all and the selected items are routed through it.
 */
package com.fennolor.playback;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.fennolor.Health.R;

import java.util.List;

import lb.library.PinnedHeaderListView;

public class DataListFragment extends BaseTabFragment {

	private PinnedHeaderListView mListView;
	private RecyclerViewAdapterFactory.PinnedHeaderListViewAdapter mAdapter;
	private BasePlayBackActivity father;
	private View contentView;
	private boolean isDelMode = false;

	public static DataListFragment newInstance() {
		return new DataListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_data_play_back_list, container, false);
		mListView = (PinnedHeaderListView) contentView.findViewById(android.R.id.list);
		// Modes 0, 1, 2, 3, 6, 7 and 8 each show their own title row; any other mode leaves every
		// title row at its layout default.
		if(father.dataMode == 0) {
			contentView.findViewById(R.id.playback_list_title_layout_nibp).setVisibility(View.VISIBLE);
		} else if(father.dataMode == 1) {
			contentView.findViewById(R.id.playback_list_title_layout_spo_s).setVisibility(View.VISIBLE);
		} else if(father.dataMode == 2) {
			contentView.findViewById(R.id.playback_list_title_layout_tmp).setVisibility(View.VISIBLE);
		} else if(father.dataMode == 3) {
			contentView.findViewById(R.id.playback_list_title_layout_glu).setVisibility(View.VISIBLE);
		} else if(father.dataMode == 6) {
			contentView.findViewById(R.id.playback_list_title_layout_weigh).setVisibility(View.VISIBLE);
		} else if(father.dataMode == 7) {
			contentView.findViewById(R.id.playback_list_title_layout_ua).setVisibility(View.VISIBLE);
		} else if(father.dataMode == 8) {
			contentView.findViewById(R.id.playback_list_title_layout_chol).setVisibility(View.VISIBLE);
		}
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//点击Item
				System.out.println("setOnItemClickListener " + position);
			}
		});
		return contentView;
	}

	public void setFather(BasePlayBackActivity father) {
		this.father = father;
	}

	@Override
	public void dataInit() {
		// The adapter is built with delete mode off, since isDelMode is not changed here;
		// setSelectMode switches the mode later through the adapter.
		mAdapter = RecyclerViewAdapterFactory.getListViewAdapter(getActivity(), father.dataMode,
				father.dataList, father.pieChartColor,
				father.pieChartLabel, isDelMode);
        int color = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
        mAdapter.setPinnedHeaderBackgroundColor(color);
		mAdapter.setPinnedHeaderTextColor(getResources().getColor(R.color.pinned_header_text));
		mListView.setPinnedHeaderView(LayoutInflater.from(father).inflate(R.layout.pinned_header_listview_side_header, mListView, false));
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(mAdapter);
		mListView.setEnableHeaderTransparencyChanges(false);
	}

	public void setSelectMode(boolean isDel) {
		if(null != mAdapter) {
			mAdapter.gotoDelMode(isDel);
		}
	}

	public void setOnItemClickListener(RecyclerViewAdapterFactory.IOnRecyclerViewItemClick listener) {
		// Requires dataInit to have run first, since mAdapter is used directly.
		mAdapter.setCallBack(listener);
	}

	public List<Integer> getDelItem() {
		if(null != mAdapter) {
			return mAdapter.getSelectItem();
		}
		// Returns null rather than an empty list when dataInit has not run yet.
		return null;
	}

	public void selectALL(boolean isSelectALL) {
		// Before dataInit there is nothing to select, so the call is ignored.
		if(mAdapter == null) return;
		if (isSelectALL) {
			mAdapter.checkALL();
		} else {
			mAdapter.cancelALL();
		}
	}
}
