/*
 * Shows the share of abnormal versus normal records of the parent activity as a pie chart drawn by
 * a bundled HTML page in a WebView. onCreateView exposes the fragment to the page's JavaScript as
 * jsInterface and registers for page changes, so setFather must come first. When the pager shows
 * page 1 and the record count has changed, iniData rebuilds the slices and chart info and the page
 * is reloaded. The page then pulls them through getJavaPieJson and getJavaChartInfo.
 */
package com.fennolor.playback;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fennolor.Health.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataPieFragment extends Fragment implements BasePlayBackActivity.IviewPagerChangeListener {

	public static final String TAG = "frf";

	private WebView webView;
	private List<Pie3dItem> pieItems = new ArrayList<>();
	private int total = 0;
	private int errCnt = 0;
	private int screenWidth;
	private int screenHeight = 400;
	/**
	 * -1 never equals a list size, so the first visit to the chart page always loads it.
	 */
	private int preTotal = -1;
	private BasePlayBackActivity father;
	private ChartInfo chartInfo;

	public static DataPieFragment newInstance() {
		return new DataPieFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_data_playback_pie, container, false);
		webView = (WebView) view.findViewById(R.id.webView);
		// 设置WebView属性，能够执行Javascript脚本
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(this, "jsInterface");
		father.setViewPagerChangerListener(this);
		return view;
	}

	public void setFather(BasePlayBackActivity back) {
		father = back;
	}

	@JavascriptInterface
	public String getJavaPieJson() {
		return toJson(pieItems);
	}

	@JavascriptInterface
	public ChartInfo getJavaChartInfo() {
		return chartInfo;
	}

	@JavascriptInterface
	public void debugOut(String s) {
		Log.i(TAG, "js输出-->" + s);
	}

	@Override
	public void onViewPagerChange(int changIndex) {
		if (changIndex == 1) {
			total = father.dataList.size();
			// Only the count is compared, so a list of the same size is not reloaded.
			if(preTotal != total) {
				preTotal = total;
				iniData();
				webView.loadUrl("file:///android_asset/Pie3d.html");
			}
		}
	}

	public void iniData() {
		errCnt = 0;
		for (int i = 0; i < father.dataList.size(); i++) {
			// Each record must hold a Boolean under abnormal, because the value is unboxed here.
			if ((Boolean) father.dataList.get(i).get("abnormal")) {
				errCnt++;
			}
		}
		DecimalFormat df = new DecimalFormat("#.0");
		double errorPercent = 0;
		double correctPercent = 0;
		if (total != 0) {
			// For example, 8 records with 2 abnormal give 75.0 and 25.0 percent after formatting
			// with one decimal.
			correctPercent = 100.0 * (total - errCnt) / total;
			errorPercent = 100.0 * errCnt / total;
		}
		pieItems.clear();
		if (errorPercent != 0) {
			Pie3dItem item = new Pie3dItem(getString(R.string.const_data_abnormal), df.format(errorPercent), "#FF0000");
			pieItems.add(item);
		}
		// The normal slice is kept when both percentages are zero, which happens only for an empty
		// list, so the chart still gets one slice.
		if (correctPercent != 0 || (correctPercent == 0 && errorPercent == 0)) {
			Pie3dItem item = new Pie3dItem(getString(R.string.measure_pb_rank_2), df.format(correctPercent), "#87CEFA");
			pieItems.add(item);
		}
		getAndroiodScreenProperty();
		// The height stays at the fixed 400, and the width is in dp as set by
		// getAndroiodScreenProperty.
		chartInfo = new ChartInfo(screenWidth, screenHeight, total, errCnt);
	}

	private String toJson(List<Pie3dItem> items) {
		JSONArray array = new JSONArray();
		// On a JSON error the array holds only the items put before it.
		try {
			for (int i = 0; i < items.size(); i++) {
				JSONObject obj = new JSONObject();
				obj.put("name", items.get(i).name);
				obj.put("value", items.get(i).value);
				obj.put("color", items.get(i).color);
				array.put(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array.toString();
	}

	public void getAndroiodScreenProperty() {
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();

		wm.getDefaultDisplay().getMetrics(dm);

		int screenWidth = dm.widthPixels; // 屏幕宽度（像素）
		float density = dm.density; // 屏幕密度
		// 屏幕宽度算法:屏幕宽度（像素）/屏幕密度
		int screenWidthDip = (int) (screenWidth / density); // 屏幕宽度(dp)
		// The local screenWidth shadows the field, hence this.; for example, 1080 px at density
		// 3.0 gives 360 dp.
		this.screenWidth = screenWidthDip;
	}

	class Pie3dItem {
		public String color;
		public String name;
		public String value;

		public Pie3dItem(String name, String value, String color) {
			this.color = color;
			this.name = name;
			this.value = value;
		}
	}

	/**
	 * Holds the values the page reads: the chart size and the record counts behind the
	 * percentages.
	 */
	class ChartInfo {
		private int chartWidth;
		private int chartHeight;
		private int totalData;
		private int errCnt;

		private ChartInfo(int w, int h, int total, int err) {
			chartWidth = w;
			chartHeight = h;
			totalData = total;
			errCnt = err;
		}

		@JavascriptInterface
		public int getChartWidth() {
			return chartWidth;
		}

		@JavascriptInterface
		public int getChartHeight() {
			return chartHeight;
		}

		@JavascriptInterface
		public int getTotalData() {
			return totalData;
		}

		@JavascriptInterface
		public int getErrCnt() {
			return errCnt;
		}
	}
}
