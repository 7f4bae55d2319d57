/*
 * Loads the current user's stored weight records into a playback screen with trend, list and pie
 * views, and deletes the rows the user selects. Loading and deleting run on worker threads. Those
 * threads read or write through mySqlManager, replace the shared dataList, and post DATAINITSTART,
 * DATAINITOK or DATAINITFAIL to mHandler. mHandler runs on the thread that built the activity, and
 * it refreshes the fragments and the progress dialog there. A delete always ends by calling
 * initData, so the views are rebuilt from what the database holds afterwards.
 */
package com.fennolor.playback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.fennolor.Health.MainActivity;
import com.fennolor.Health.R;
import com.fennolor.constant.BaseData;
import com.fennolor.user.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeightPlaybackActivity extends BasePlayBackActivity {


	//数据初始化任务消息
	/** 数据初始化成功*/
	protected static final int DATAINITOK = 0;
	/** 数据初始化失败，没有数据*/
	protected static final int DATAINITFAIL = 1;
	/** 数据初始化开始*/
	protected static final int DATAINITSTART = 2;
	  /******控制部分******/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataMode = 6;//标识数据类型为体重模式。
		//三个Fragment的父Activity为体重数据回放页面，用于fragment调用父类操作
		trendsFragment.setFather(this);
		dataListFragment.setFather(this);
		pieFragment.setFather(this);
		//初始化体重数据成员
		pieChartColor = getResources().getIntArray(R.array.color_other_rank_colors);//饼状图颜色。
		pieChartLabel = getResources().getStringArray(R.array.bmi_rand);//饼状图标签。
		// Called last, after the pie colours and labels have been read from resources.
		initData();
	}


    /****功能逻辑代码*****/
    /**
     * 数据初始化，包括各个Fragment中的数据
     */
    @Override
    protected void initData(){
    	mHandler.sendEmptyMessage(DATAINITSTART);
    	new Thread(){
    		public void run() {
    			super.run();
    			// Emptied at once; the rows are read into a list of their own and handed over whole.
    			dataList = new ArrayList<Map<String, Object>>();
    			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    			List<BaseData.WEIGHT> list = mySqlManager.getWeightData(MainActivity.getUserID());
    			// A null or empty result shows the list emptied above (a delete may have emptied
    			// it), then the no-data toast.
    			if (list==null || list.isEmpty()) {
    				mHandler.sendEmptyMessage(DATAINITOK);
    				mHandler.sendEmptyMessage(DATAINITFAIL);
    			}else {
    				// Walks the query result from its last element to its first, so dataList holds
    				// the rows in reverse of getWeightData's order. Delete uses positions in
    				// dataList, so the list view's positions follow this order too.
    				for (int i = list.size()-1; i >=0; i--) {
    					Map<String,Object> map = new HashMap<String,Object>();
    					// A rank of 1 from getBMIRand counts as normal; any other rank marks the
    					// row abnormal. The same rank is stored under RANK below.
    					list.get(i).isAbnormal = UserInfo.getBMIRand(Float.valueOf(list.get(i).BMI)) != 1;//是否异常
    					map.put("id", list.get(i).id);//id
    					map.put("arg1", list.get(i).WEIGHT);//体重
    					map.put("abnormal", list.get(i).isAbnormal);//是否异常
    					Log.d("frf", "list.get(i).BMI:"+list.get(i).BMI);
    					map.put("RANK", UserInfo.getBMIRand(Float.valueOf(list.get(i).BMI)));//等级
    					map.put("TIME", list.get(i).TIME);//时间
    					rows.add(map);
					}
    				dataList = rows;
    				mHandler.sendEmptyMessage(DATAINITOK);
    			}
    			 	
    		};
    	}.start();
    }

	
	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Refreshes the trend and list views from dataList, closes the dialog and leaves
			// select mode; the pie view is not refreshed here.
			case DATAINITOK:
				trendsFragment.dataInit();
				dataListFragment.dataInit();
				progressDialog.dismiss();
				setSelectMode(false);
				break;
			case DATAINITSTART:
                // A delete and its reload each send DATAINITSTART; the check stops an already
                // visible dialog from being shown again.
                if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
				break;
			case DATAINITFAIL:
				Toast.makeText(WeightPlaybackActivity.this, R.string.playback_nodata, Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			default:
				break;
			}
			
		};
	};
	
		/**
		 * 数据趋势视图。
		 */
		private DataTrendsFragment trendsFragment = DataTrendsFragment.newInstance();
		/**
		 * 数据列表视图。
		 */
		private DataListFragment dataListFragment = DataListFragment.newInstance();
		/**
		 * 数据类型比例图。
		 */
		private DataPieFragment pieFragment = DataPieFragment.newInstance();
	@Override
	protected Fragment getTrendsFragement() {
		return trendsFragment;
	}
	@Override
	protected Fragment getListFragement() {
		return dataListFragment;
	}
	@Override
	protected Fragment getPieFragement() {
		return pieFragment;
	}
	
    // 设置标题栏。
	@Override
	protected void initToolBar() {
		super.initToolBar();
		getSupportActionBar().setTitle(R.string.playback_weight_title);
	}
	
	
	
	
	/****功能逻辑代码*****/
	
	
	/**
	 * 设置选择模式。
	 * @param flag true,标识开启；false，标识关闭。
	 */
	@Override
	protected void setSelectMode(boolean flag) {
		super.setSelectMode(flag);
		dataListFragment.setSelectMode(flag);
	}
	
	/**
	 * Holds the last select-all state: the first call selects every row, the second clears them,
	 * and so on alternately.
	 */
	private boolean isSelectALL = false;
	@Override
	protected void selectALL() {
		dataListFragment.selectALL(!isSelectALL);
		isSelectALL ^= true;
	}
	
	@Override
	protected void delData() {
		mHandler.sendEmptyMessage(DATAINITSTART);
		new Thread(){
			@Override
			public void run() {
				synchronized (this) {
					List<Integer> items = dataListFragment.getDelItem();
					// With nothing selected, no row changes; DATAINITOK just closes the dialog,
					// refreshes the views and leaves select mode.
					if (items==null || items.isEmpty()) {
						mHandler.sendEmptyMessage(DATAINITOK);
						return;
					}
					// Each value from getDelItem is a position in dataList, and the row is deleted
					// by its stored id. The loop ends at the first position at or past the end of
					// dataList.
					for (int i = 0; i < items.size() && items.get(i) < dataList.size(); i++) {
						mySqlManager.delWEIGHTbyID((Integer)dataList.get(items.get(i)).get("id"));
					}
				}
				//执行完删除操作后，从数据库中重新获取数据列表
				// (the reload thread sends DATAINITOK once the new rows are in)
				initData();
			}
		}.start();
	
	
	}
	
	
}
