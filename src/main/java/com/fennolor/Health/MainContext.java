package com.fennolor.Health;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fennolor.bluetooth.MyBluetooth;
import com.fennolor.bluetooth.ble.BLEOpertion;
import com.fennolor.playback.GridViewItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页面Fragment
 * Main page fragment
 */
public class MainContext extends Fragment {

	/**
	 *bluetooth adapter
	 * */
	private BluetoothAdapter blueAdapter;
	
	/**
	 *display item size per page
	 * */
	public int itemSize;
	
	/**
	 *display one page for 6 items
	 * */
	private int pageSize = 6;
	
	private Context context;
	public static final String TAG = "frf";
	private ViewPager viewPager;
	private List<View> viewPagerList;// 把每一個頁面的類型添加到列表中 //Add the type of each page to the list
	private GridViewItemAdapter adapter;
	private int totalPage;// 總的頁數 //total page number
	private MainActivity father;
	
	private LinearLayout group;
	private ImageView[] ivPoints;// 小圓點圖片的集合 //Dot picture collection
	
    public static final int bluetoothType_3 = 0; 
    public static final int bluetoothType_ble4 = 1;
    public static final int bluetoothType_weight = 2;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		// The host activity must be a MainActivity, otherwise this cast throws ClassCastException.
		father = (MainActivity) activity;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		blueAdapter = BluetoothAdapter.getDefaultAdapter();
		
		
		int[] bgColorList = new int[]{
				R.color.color_main_histogram5,
				R.drawable.item_bg_green,
				R.drawable.item_bg_blue,

				R.drawable.item_bg_brown,
				R.drawable.item_bg_cyan,
				R.drawable.item_bg_red,
				
				R.color.realplay_bg_0,            //7
				R.drawable.item_bg_weight,	          //8
				R.color.color_main_histogram4,         //AP-10

			};
		
		// The two arrays are matched by index, so item n uses bgColorList[n] and drawableArray[n].
		// Adding a device means adding one entry to each array in the same position.
		itemSize = bgColorList.length;
		
		int[] drawableArray = new int[]{
				R.mipmap.main_item_sp20,
				R.mipmap.main_item_nw,
				R.mipmap.main_item_snt,
				R.mipmap.main_item_snt_q,
				
				R.mipmap.main_item_b,
				R.mipmap.main_item_pod,
				R.mipmap.main_item_h600,
				R.mipmap.main_item_weight,
				R.mipmap.main_item_ap10,
				};

		// This runs in onCreate and relies on context, which onAttach sets first.
		iniViewPage(bgColorList,drawableArray);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 通过Inflater获取到我们的布局 //Fetch our layout through the Inflater
		View view = inflater.inflate(R.layout.main_context_frame, container, false);
		
		
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		group = (LinearLayout) view.findViewById(R.id.ll_points);

		// 3,设置ViewPager组件
		//Set up ViewPager component
		viewPager.setAdapter(new MainViewPagerAdapter(viewPagerList));

		// 4,设置ViewPager的小圆点
		//Set a small dot ViewPager
		ivPoints = new ImageView[totalPage];
		// There is one dot per page, and only dot 0 starts focused to match the pager's first
		// page.
		for (int i = 0; i < totalPage; i++) {
			ivPoints[i] = new ImageView(context);
			if (i == 0) {
				ivPoints[i].setImageResource(R.mipmap.page_focused);
			} else {
				ivPoints[i].setImageResource(R.mipmap.page_unfocused);
			}

			ivPoints[i].setPadding(8, 8, 8, 8);

			group.addView(ivPoints[i]);
		}

		// 5,设置ViewPager滑动状态的监听
		//Slide state listener set ViewPager
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int selectedPage) {
				// Every dot is reset on each selection, so exactly one stays focused.
				for (int i = 0; i < totalPage; i++) {
					if (i == selectedPage) {
						ivPoints[i].setImageResource(R.mipmap.page_focused);
					} else {
						ivPoints[i].setImageResource(R.mipmap.page_unfocused);
					}

				}
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			public void onPageScrollStateChanged(int state) {

			}
		});
		return view;
	}

	
	/**
	 * Skip handler
	 *
	 * @param pageIndex page index
	 * @param position item position
	 */
	private void skipPage(int pageIndex, int position) {
		Log.d(TAG, "pageIndex:"+ pageIndex+",position:"+ position);
		// The 6 here must match pageSize. Page 1, position 2 gives 1*6+2 = 8, the last of the nine
		// items.
		int index = pageIndex*6+position;
		// An index with no case, such as an empty grid slot past the ninth item, does nothing.
		switch (index) {
		case 0: // SP-20
			Toast.makeText(context, "SP-20,PC-66B", Toast.LENGTH_LONG).show();
			conDevice(index,0x0104,bluetoothType_3);
			break;
		case 1: //PC-60NW
			Toast.makeText(context, "PC-60NW, PC-66C, creative wireless", Toast.LENGTH_LONG).show();
			conDevice(index,0x0100,bluetoothType_3);
			break;
		case 2: //SNT
			conDevice(index,0x0101,bluetoothType_3);
			break;
		case 3://SNT-q
			conDevice(index,0x0107,bluetoothType_3);
			break;
		case 4:
			conDevice(index,0x0102,bluetoothType_3);
			break;
		case 5: // POD etc from 0x103
			Toast.makeText(context, "POD, PC-68B, PC-60NW-1,PC-60F,OXY,BabyOximeter,PC-60B", Toast.LENGTH_LONG).show();
			conDevice(index,0x0103,bluetoothType_ble4);
			break;
		case 6: //H600
			Toast.makeText(context, "H600", Toast.LENGTH_LONG).show();
			conDevice(index,0x0106,bluetoothType_ble4);
			break;
		case 7: // weight
			conDevice(index,0,bluetoothType_weight);
			break;
		case 8: // AP-20, AP-10
			Toast.makeText(context, "AP-20, AP-10", Toast.LENGTH_LONG).show();
			conDevice(index,0x0105,bluetoothType_ble4);
			break;	
		}
	}
	
	/**
	 * 连接设备 //connect device
	 * @param type 类型，蓝牙3.0，蓝牙4.0，体重//bluetooth type, bluetooth 3.0, bluetooth 4.0, weight
	 */
	private void conDevice(int position, int id, int type) {
		// A weight item opens WeightActivity directly only when neither a BLE nor a classic
		// connection is active. Every other case goes to MainActivity's handler as what=1,
		// arg1=id, arg2=type and obj=position.
		if(!MainActivity.bBLEConnected && !MyBluetooth.isConnected && type == bluetoothType_weight){
			startWeightActivity();
		}else{
			father.mHandler.obtainMessage(1, id, type, position).sendToTarget();
		}
	}
	
	/**
	 * 支持BLE且未连接时打开体重页面
	 * Opens the weight page when BLE is supported and no device is connected
	 * */
	private void startWeightActivity(){
		// BLE support is checked before the connection state, so an unsupported device always gets
		// that message.
		if (!BLEOpertion.isCanUseBLE(father)){
			Toast.makeText(context, R.string.connect_notsupperble, Toast.LENGTH_LONG).show();
			return;
		}
		if(!MyBluetooth.isConnected){
			Intent weightIntent = new Intent(father, WeightActivity.class);
			father.startActivity(weightIntent);
			
		}else{
			Toast.makeText(context, R.string.connect_devnotmate, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * ini viewPage
	 * @param colorArray item backgrounds
	 * @param drawableArray item images
	 */
	private void iniViewPage(int[] colorArray, int[] drawableArray){
		// 1,得到一共有多少页 //1, get a total of how many pages
		double itemCount = drawableArray.length * 1.0;
		// Multiplying by 1.0 avoids integer division before ceil. Nine items over a page size of 6
		// gives ceil(1.5) = 2 pages.
		totalPage = (int) Math.ceil(itemCount / pageSize);

		// 2,每页都是一个gridview
		viewPagerList = new ArrayList<View>();// 把每一页都放到viewPager里面去
		for (int i = 0; i < totalPage; i++) {
			GridView gridView = (GridView) View.inflate(context, R.layout.main_context_gridview, null);
			
			// Each page gets its own adapter, told its page index and the page size, so it can
			// show its slice of the arrays. The field keeps only the last page's adapter.
			adapter = new GridViewItemAdapter(colorArray,drawableArray, context, i, pageSize);
			gridView.setAdapter(adapter);
			
		    adapter.setGridViewItemClickListener(new GridViewItemAdapter.OnGridViewItemClickListener() {
				
				@Override
				public void onGridViewItemClickListener(int pageIndex,int pos) {
					// judge the Bluetooth state before conDevice 
					if(blueAdapter!=null){
						// The enabled check runs only when an adapter exists. With a null adapter
						// the click goes straight to skipPage.
						if (!blueAdapter.isEnabled()) {
							Toast.makeText(getActivity(), R.string.bluetooth_open, Toast.LENGTH_LONG).show();
							return;
						}
					} 
					skipPage(pageIndex, pos);	
				}
			});
		    
			// 每一页对应一个gridview进行list的存放
			//Each page corresponds to a store gridview list
			viewPagerList.add(gridView);
		}
	}
	
	/*
	 * 自定义页面适配器 -- PagerAdapter
	 * 作用：是装载页面的容器，其中有一个属性：list
	 * list：用于放置页面
	 */
	class MainViewPagerAdapter extends PagerAdapter {

		private List<View> viewList;

		public MainViewPagerAdapter(List<View> viewList) {
			this.viewList = viewList;
		}

		// 获取当前有多少个页面 //Get current number of pages
		public int getCount() {
			// A null list shows zero pages instead of throwing.
			return viewList != null ? viewList.size() : 0;
		}

		// 从container中移除view：object即为要移除的view //From container remove view: object is about to remove the view
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The removed page stays in viewList, so instantiateItem can add it back later.
			container.removeView((View) object);
		}

		
		public Object instantiateItem(ViewGroup container, int position) {
			 // The same view instance is added and returned, which lets isViewFromObject match by
			 // identity.
			 container.addView(viewList.get(position));
			return viewList.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
