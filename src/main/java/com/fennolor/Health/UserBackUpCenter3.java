/*
 * Lets the user back up six kinds of health measurements from a list whose rows can be swiped
 * open. Swiping a row shows two menu items: the first starts an upload on a worker thread, and the
 * second calls getDataFromServer. The worker reads the current user's records through SQLManager,
 * sends them with MyHttpClient, and reports back through mHandler. Message 0 starts the up or down
 * animation, and message 1 carries the result code and shows a Snackbar. fromStringGetData,
 * backUpsToDataBase and backUpsDownFile parse a server reply into records, insert records into the
 * database, and download the files for record types 4 and 5.
 */
package com.fennolor.Health;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.net.MyDownLoadManager;
import com.fennolor.net.MyHttpClient;
import com.fennolor.tools.AnalyseXML2ECG;
import com.fennolor.tools.AnalyseXML2GLU;
import com.fennolor.tools.AnalyseXML2NIBP;
import com.fennolor.tools.AnalyseXML2SPO_C;
import com.fennolor.tools.AnalyseXML2SPO_S;
import com.fennolor.tools.AnalyseXML2TEMP;

import java.util.ArrayList;
import java.util.List;

public class UserBackUpCenter3 extends BaseActivity {
	/** 0 = upload (back up), 1 = download */
	private int mOperType = 0;

	private CoordinatorLayout mCoordinator;

	private SwipeMenuListView listView;
	/**
	 * Holds string resource ids, one per row; the row position is the type index 0 to 5 used by
	 * BackUpsThread, fromStringGetData and backUpsDownFile (0 NIBP, 1 SPO spot, 2 TEMP, 3 GLU, 4
	 * SPO record, 5 ECG).
	 */
	private List<Integer> dataLists;
	private LayoutInflater mInflater;
	private MySwipeListViewAdapter adapter;
	/**
	 * Created while the activity is being built, so handleMessage runs on the UI thread; the
	 * worker thread only posts messages here and never touches views itself.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				// operation started: run the progress animation
				case 0:
					if(mOperType == 0){
						mProgessImage.setBackgroundResource(R.drawable.backup_up_anim);
					}else if(mOperType == 1){
						mProgessImage.setBackgroundResource(R.drawable.backup_down_anim);
					}
					// The cast relies on both animation resources being frame animations; message
					// 1 later stops this same background.
					AnimationDrawable anim = (AnimationDrawable)mProgessImage.getBackground();
					anim.start();
					break;

				// operation finished: arg1 holds the result code
				case 1:
					AnimationDrawable ani = (AnimationDrawable)mProgessImage.getBackground();
					ani.stop();
					// Resetting to the static image means the next message 0 sets and starts a
					// fresh animation.
					mProgessImage.setBackgroundResource(R.mipmap.backups_progess);
					// Only result code 1 counts as success; 0, which the worker reports for a null
					// record list or an unknown row, shows the error text.
					if(msg.arg1 == 1){
						Snackbar.make(mCoordinator,R.string.playback_oper_end,Snackbar.LENGTH_LONG).show();
					}else{
						Snackbar.make(mCoordinator,R.string.playback_oper_err,Snackbar.LENGTH_LONG).show();
					}
					break;
			}
		}
	};


	private ImageView mProgessImage;
	/**
	 * Written by the worker thread in BackUpsThread.
	 */
	private List<? extends BaseData> serviceDataList;
	private SQLManager sqlMangManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mToolbar.setTitle(R.string.usercentre_oper_back);

		mInflater = LayoutInflater.from(this);
		sqlMangManager = SQLManager.getSQLManger(this);
		init();
	}

	private void init() {
		dataLists = new ArrayList<>();
		dataLists.add(R.string.data_nibp);
		dataLists.add(R.string.data_spos);
		dataLists.add(R.string.data_tmp);
		dataLists.add(R.string.data_glu);
		dataLists.add(R.string.data_spoc);
		dataLists.add(R.string.data_ecg);

		mCoordinator = (CoordinatorLayout)findViewById(R.id.coordinatorLayout);
		listView = (SwipeMenuListView) findViewById(R.id.userbackups_recyclerview);
		mProgessImage = (ImageView)findViewById(R.id.userbackups_progess);

		adapter = new MySwipeListViewAdapter();
		listView.setAdapter(adapter);

		// The creator adds the upload item first and the download item second, and that order is
		// what makes index 0 and 1 in the click listener mean up and down.
		listView.setMenuCreator(getSwipeMenuCreator());
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				if(index == 0){
					BackUpsThread(position);
				}else if(index == 1) {
					getDataFromServer(position);
				}

			}
		});
	}
	private void getDataFromServer(int content) {



	}
	private void BackUpsThread(final int content){
		new Thread(){
			@Override
			public void run() {
				super.run();
				// Set before message 0 is sent, so the handler picks the upload animation.
				mOperType = 0;
				mHandler.sendEmptyMessage(0);
				// Stays 0 for a position outside 0 to 5, which the handler reports as an error.
				int operResult = 0;
				switch(content){
					case 0:
						// Cases 0 to 3 send spot measurements, passing the row position as the
						// type code.
						serviceDataList = sqlMangManager.getNIBPData(MainActivity.userInfo.userId);
						operResult = MyHttpClient.backUpsSpot(serviceDataList, 0);
						break;
					case 1:
						serviceDataList = sqlMangManager.getSPOData(MainActivity.userInfo.userId);
						operResult = MyHttpClient.backUpsSpot(serviceDataList, 1);
						break;
					case 2:
						serviceDataList = sqlMangManager.getTEMPData(MainActivity.userInfo.userId);
						operResult = MyHttpClient.backUpsSpot(serviceDataList, 2);
						break;
					case 3:
						serviceDataList = sqlMangManager.getGLUData(MainActivity.userInfo.userId);
						operResult = MyHttpClient.backUpsSpot(serviceDataList, 3);
						break;
					case 4:
						serviceDataList = sqlMangManager.getSPORecord(MainActivity.userInfo.userId);
						// Record lists are copied element by element into typed lists for the
						// typed upload calls; a null list skips the upload and reports 0.
						if(serviceDataList != null){
							List<BaseData.SPO2_C> spolist = new ArrayList<BaseData.SPO2_C>();
							for(BaseData data : serviceDataList){
								spolist.add((BaseData.SPO2_C)data);
							}
							operResult = MyHttpClient.backUpsSPO_C(spolist);
						}else{
							operResult = 0;
						}

						break;
					case 5:
						serviceDataList = sqlMangManager.getECGRecord(MainActivity.userInfo.userId);
						if(serviceDataList != null){
							List<BaseData.ECG> ecglist = new ArrayList<BaseData.ECG>();
							for(BaseData data : serviceDataList){
								ecglist.add((BaseData.ECG)data);
							}
							operResult = MyHttpClient.backUpsECG(ecglist);
						}else{
							operResult = 0;
						}

						break;
				}
				System.out.println("备份返回码："+operResult);
				// what = 1, arg1 = the upload result, arg2 unused.
				mHandler.obtainMessage(1,operResult,0).sendToTarget();
			}
		}.start();
	}

	/**
	 * The reply's first line is a status that must parse to 1, with at least one more line; the
	 * payload from index 2 then goes to the XML parser for the type. For example, "1\n<xml>" gives
	 * "<xml>". substring(2) assumes a one-character status line. A non-numeric first line throws
	 * NumberFormatException. The method returns null for null input, a status other than 1, or a
	 * type outside 0 to 5.
	 */
	private List<? extends BaseData> fromStringGetData(String DataString, int type) {
		if(DataString == null){
			return null;
		}
		String[] RecStrings = DataString.split("\n");
		List<? extends BaseData> serviceDataList_ = null;
		if(RecStrings != null){
			if(Integer.valueOf(RecStrings[0]) == 1 && RecStrings.length >= 2){
				switch(type){
					case 0:
						serviceDataList_ = AnalyseXML2NIBP.getNIBPList(DataString.substring(2));
						break;
					case 1:
						serviceDataList_ = AnalyseXML2SPO_S.getSPO_SList(DataString.substring(2));
						break;
					case 2:
						serviceDataList_ = AnalyseXML2TEMP.getTEMPPList(DataString.substring(2));
						break;
					case 3:
						serviceDataList_ = AnalyseXML2GLU.getGLUPList(DataString.substring(2));
						break;
					case 4:
						serviceDataList_ = AnalyseXML2SPO_C.getSPO_CList(DataString.substring(2));
						break;
					case 5:
						serviceDataList_ = AnalyseXML2ECG.getECGList(DataString.substring(2));
						break;
				}
			}

		}
		return serviceDataList_;
	}

	/**
	 * Each record inserts itself through its own insertToDataBase; false means only that there was
	 * nothing to insert.
	 */
	private boolean backUpsToDataBase(List<? extends BaseData> dataList){
		if(dataList == null || dataList.isEmpty()){
			return false;
		}
		for (BaseData data: dataList) {
			data.insertToDataBase(sqlMangManager);
		}
		return true;
	}
	/** 下载文件 */
	private boolean backUpsDownFile(List<? extends BaseData> dataList,int url_type){
		// Returns false on empty input or on the first failed download; files already saved stay
		// on disk.
		if(dataList == null || dataList.isEmpty()){
			return false;
		}
		String path = "";
		String lastPath = "";
		System.out.println("数据类型："+url_type);
		// An unchecked cast: every element must be a FileDataBase, or the loop throws
		// ClassCastException.
		for(BaseData.FileDataBase fileBackups : (List<BaseData.FileDataBase>)(List)dataList){
			if(url_type == 4){
				// Files are grouped into one folder per record time, with colons replaced; for
				// example, TIME "12:30:05" becomes spoPath/12_30_05. For types other than 4 and 5,
				// path stays empty.
				path = MainActivity.userInfo.spoPath+"/"+fileBackups.TIME.replace(":", "_");
			}else if(url_type == 5){
				path = MainActivity.userInfo.ecgPath+"/"+fileBackups.TIME.replace(":", "_");
			}
			// The local file name is the second underscore-separated part of the server path,
			// minus one leading zero; for example, "x_07" saves as "7". A path without an
			// underscore throws ArrayIndexOutOfBoundsException.
			String[] names = fileBackups.path.split("_");
			String fileName = fileBackups.path;
			String name = names[1];
			if(name.startsWith("0")){
				name = name.substring(1);
			}
			if(MyDownLoadManager.downLoadFileToSave(fileName, path+"/"+name) != 1){
				System.out.println("downLoadFile fail");
				return false;
			}else{
				// The database row is written once per folder, so consecutive files with the same
				// TIME share one SPO or ECG record.
				if(!lastPath.equals(path)){
					if(url_type == 4){
						BaseData.SPO2_C SPOCCount = (BaseData.SPO2_C)fileBackups;
						sqlMangManager.updateSPORecord(path, MainActivity.getUserID(), SPOCCount.from);
					}else if(url_type == 5){
						BaseData.ECG ECGCount = (BaseData.ECG)fileBackups;
						ECGCount.path = path;
						sqlMangManager.insertECGRecord(ECGCount,MainActivity.getUserID());
					}
					lastPath = path;
				}
			}

		}
		return true;
	}

	private SwipeMenuItem getMenuItem(int backups_up, int BgColor) {
		getResources().getDisplayMetrics();
		SwipeMenuItem item = new SwipeMenuItem(getApplicationContext());
		// 100 dp converted to pixels for the current screen density.
		item.setWidth(dp2px(100));
		item.setBackground(new ColorDrawable(BgColor));
		item.setIcon(backups_up);
		return item;
	}
	private SwipeMenuCreator getSwipeMenuCreator() {
		return new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem upBackItem = getMenuItem(R.mipmap.backups_up,Color.rgb(0xE5, 0x18, 0x5E));
				menu.addMenuItem(upBackItem);
				SwipeMenuItem downBackItem = getMenuItem(R.mipmap.backups_down,Color.rgb(0x85, 0xc8, 0x05));
				menu.addMenuItem(downBackItem);
			}
		};
	}

	@Override
	protected Toolbar getToolBar() {
		return (Toolbar)findViewById(R.id.maintoolbar);
	}

	/**
	 * The result is truncated by the int cast; for example, at density 1.5, 100 dp gives 150 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
	@Override
	protected int getLayoutView() {
		return R.layout.activity_user_back_up_center;
	}

	private class MySwipeListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataLists.size();
		}

		@Override
		public Object getItem(int position) {
			return dataLists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			MyViewHolder holder = null;
			// Recycled row views reuse their holder from the tag instead of looking the TextView
			// up again.
			if(convertView == null){
				view = mInflater.inflate(R.layout.user_backups_datalist, parent,false);
				holder = new MyViewHolder(view);
				view.setTag(holder);
			}else{
				holder = (MyViewHolder)view.getTag();
			}
			// The Integer unboxes to setText(int), so it is loaded as a string resource id.
			holder.mItemDataTypeTextView.setText(dataLists.get(position));

			return view;
		}

		public class MyViewHolder{
			private TextView mItemDataTypeTextView;
			public MyViewHolder(View contentView) {
				mItemDataTypeTextView = (TextView)contentView.findViewById(R.id.userbackups_item_datatype_textview);
			}
		}
	}
}
