/*
 * Shows live pulse oximeter readings (SpO2, pulse rate, PI), a waveform, a blinking pulse icon,
 * battery level, a timed measurement progress bar and, for devices named with "SP-20", a
 * temperature value. Readings reach it as messages to mHandler, sent by StaticReceive, the wave
 * view and MainActivity's demo, and every view update runs through that one handler. onAttach must
 * run before onCreateView, because initWidget and the handler use father, and the
 * UploadDialogManager made there is released in onDestroyView. Two drawing runnables run on their
 * own threads: they start in onResume, pause in onPause and stop in onDestroyView, where the
 * device connection is also closed.
 */
package com.fennolor.Health;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ble.service.BLEManager;
import com.fennolor.bluetooth.MyBluetooth;
import com.fennolor.database.SettingEdit;
import com.fennolor.draw.BackGround;
import com.fennolor.draw.DrawPC300SPO2Rect;
import com.fennolor.draw.DrawSPOWave;
import com.fennolor.draw.MyProgressBar;
import com.fennolor.recvdata.StaticReceive;
import com.fennolor.tools.MeasureResult;
import com.fennolor.tools.MySpeech;
import com.fennolor.tools.NumUtil;
import com.fennolor.tools.UploadDialogManager;

public class MainPCNW extends Fragment {
	
	private static final String TAG = "frf";
	
	/**
	 * Message code for the empty-battery blink; it is only ever sent to this fragment's own
	 * handler.
	 */
	private static final int BATTERY_ZERO = 0x302;
	
	// Message codes handled by mHandler
	private static final int MSG_UPLOAD_RESULT = 1;
	private static final int MSG_TOAST = 53;
	private static final int RECEIVEMSG_ERR = 54;
	private static final int MSG_PC60F_DATA = 81;
	private static final int RECEIVEMSG_SPO2 = 515;
	private static final int RECEIVEMSG_TEMP = 517;
	private static final int RECEIVEBATTERY = 526;
	private static final int RECEIVEMSG_PULSE_ON = 527;
	private static final int RECEIVEMSG_SPO2_COMPLETE = 528;
	private static final int RECEIVEMSG_SPO2_PROGRESS = 529;
	
	private MainActivity father;
	
	private MyProgressBar progressBar;
	private TextView tv_SPO2;
	private TextView tv_PR;
	private TextView tv_PI;
	private ImageView imgPulse;
	private ImageView imgBattery;
	private TextView proTextView;
	private TextView tv_countTime;
	
	
	private Thread drawThread = null;
	private DrawSPOWave drawrunble;
	private Thread drawPC300SPO2RectThread = null;
	private DrawPC300SPO2Rect drawPC300SPO2Rect;
	
	public static final int RECEIVEMSG_PULSE_OFF = 0x115;
	private UploadDialogManager manager;
	
	public static final int MSG_SAVE_PC60F_SPO_DATA = 0x52;
	
	private boolean isPro60F;
	
	private int pro60F;
	public int progressVal = 0;
	private int nPRValus = 0;
	private int spo60F = 0;
	private int pr60F = 0;
	
	private String[] arrSpo2Rank;
	private String[] arrPrRank;
	private String[] pc60f_prResult;
	
	private SettingEdit settingEdit;
	
	/**
	 * Built with no Looper argument, so it is bound to the looper of the thread that creates the
	 * fragment; all view changes in this class happen inside it.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPLOAD_RESULT:
				// The upload dialog is shown only while the manager exists and the activity is not
				// finishing; arg1 == 1 means success, any other value means failure.
				if (manager == null  || MainActivity.mContext == null ||MainActivity.mContext.isFinishing()) {
					return ;
				}
				if (msg.arg1 == 1) {
					manager.showHookDialog(MainActivity.mContext.getString(R.string.measure_upLoad_success), true);
				}else {
					manager.showHookDialog(MainActivity.mContext.getString(R.string.measure_upLoad_fail), false);
				}
				break;
				
			case RECEIVEMSG_SPO2:	
				// A false nStatus means the probe is off: progress is reset, the loss is
				// announced, the wave is cleared and any battery blink is stopped.
				boolean nStatus = msg.getData().getBoolean("nStatus");
				if(nStatus == false)
				{
					progressVal = 0;
					setProgroess(0);
					father.speech.showMsg(father.getResources().getString(R.string.measure_sonde_off), father.mHandler, false);
					drawrunble.cleanWaveData();
					mHandler.removeMessages(BATTERY_ZERO);
				}
				else
				{					
					int nSpO2 = msg.getData().getInt("nSpO2");
					nPRValus = msg.getData().getInt("nPR");
					// The PI float becomes text such as "1.5"; a value of 0 arrives as "0.0" and
					// setTVtext shows it as no data.
					String fPI = msg.getData().getFloat("fPI") + "";

					setTVSPO2(nSpO2 + "");
					setTVPR(nPRValus + "");
					setTVPI(fPI + "");
				}
				break;
				
			case RECEIVEMSG_SPO2_COMPLETE:
				// 20 is the bar's maximum in normal mode, so the bar shows full; arg1 is SpO2,
				// arg2 is pulse rate, and their ranks index the resource string arrays loaded in
				// initWidget.
				setProgroess(20);
				int spo2Rank = MeasureResult.getSpO2Rank(msg.arg1);
				int prRank = MeasureResult.getPRRank(msg.arg2);
				String showMsg = father.getResources().getString(R.string.measure_over_saved) +  ", " 
						+ father.getResources().getString(R.string.const_spo2percent_text) + ": "
						+  NumUtil.analyzeFloat(msg.arg1 + "") +  ", " + arrSpo2Rank[spo2Rank] + ", "
						+ father.getResources().getString(R.string.const_pr_text) + ": " 
						+  NumUtil.analyzeFloat(msg.arg2 + "")+ "," + arrPrRank[prRank];
				
				String dialogMsg = father.getResources().getString(R.string.measure_over_saved) +  ", " 
						+ father.getResources().getString(R.string.const_spo2_text) + ": "
						+  msg.arg1+  ", " + arrSpo2Rank[spo2Rank] + ", "
						+ father.getResources().getString(R.string.const_pr_text) + ": " 
						+  msg.arg2+ "," + arrPrRank[prRank];
				
				// The spoken text uses the percent label and NumUtil formatting, while the dialog
				// text shows the raw integers; the dialog text is also queued in the upload
				// manager as type 1.
				father.speech.showMsg(showMsg, dialogMsg, father.mHandler, true);
				if (manager != null) manager.addDialog(dialogMsg, 1);
				break;
				
			case RECEIVEMSG_SPO2_PROGRESS:
				setProgroess(msg.arg1);
				break;
				
			case RECEIVEMSG_PULSE_OFF:
				imgPulse.setVisibility(View.INVISIBLE);
				break;
				
			case RECEIVEMSG_PULSE_ON:
				imgPulse.setVisibility(View.VISIBLE);
				// With nPRValus 75: 60000 / 75 = 800 ms per beat, and 800 / 3 = 266 ms by integer
				// division; with no pulse rate yet, the icon is hidden after 50 ms.
				if(nPRValus > 0)
				{
					// hide the pulse icon after a third of one beat interval
					mHandler.sendEmptyMessageDelayed(RECEIVEMSG_PULSE_OFF, (1000 * 60 / nPRValus / 3));
				}
				else{
					mHandler.sendEmptyMessageDelayed(RECEIVEMSG_PULSE_OFF, 1000 * 50 / 1000);
				}
				break;
			case RECEIVEBATTERY:
				// msg.obj must hold a Float. A non-zero voltage overrides arg1, so 2.7 V gives
				// level 1; with zero voltage, arg1 is used as the level and must be 0 to 3 to
				// index batteryRes.
				float batteryVoltage = (float) msg.obj;
				int batteryLelel = msg.arg1;
				if (batteryVoltage != 0) {
					if (batteryVoltage < 2.5f) {
						batteryLelel = 0;
					} else if (batteryVoltage < 2.8f) {
						batteryLelel = 1;
					} else if (batteryVoltage < 3.0f) {
						batteryLelel = 2;
					} else {
						batteryLelel = 3;
					}
				}
				setBattery(batteryLelel);
				break;
			// This message toggles the battery icon and posts itself again every 500 ms, so an
			// empty battery keeps blinking. It stops only when it is removed, either in setBattery
			// with a level above 0, when the probe comes off or when the view is destroyed.
			case BATTERY_ZERO:
				if (imgBattery.isShown()) {
					imgBattery.setVisibility(View.INVISIBLE);
				}else {
					imgBattery.setVisibility(View.VISIBLE);
				}
				mHandler.sendEmptyMessageDelayed(BATTERY_ZERO, 500);
				break;
			case MSG_SAVE_PC60F_SPO_DATA:
				// 30 is the bar's maximum in PC-60F mode. msg.obj is the result index set in step
				// 4 of MSG_PC60F_DATA and selects a text from pc60f_prResult.
				setProgroess(30);
				int index = (int) msg.obj;
				String showMsg2 = father.getResources().getString(R.string.measure_over_saved) +  ", " 
						+ father.getResources().getString(R.string.const_spo2percent_text) + ": "
						+  NumUtil.analyzeFloat(msg.arg1 + "") +  ", "
						+ father.getResources().getString(R.string.const_pr_text) + ": " 
						+  NumUtil.analyzeFloat(msg.arg2 + "")+ "," + pc60f_prResult[index];
				
				String dialogMsg2 = father.getResources().getString(R.string.measure_over_saved) + ", " 
						+ father.getResources().getString(R.string.const_spo2_text) + ": "
						+  msg.arg1+  ", " 
						+ father.getResources().getString(R.string.const_pr_text) + ": " 
						+  msg.arg2+ "," + pc60f_prResult[index];
				
				father.speech.showMsg(showMsg2, dialogMsg2, father.mHandler, true);
				
				if (manager != null) manager.addDialog(dialogMsg2, 1);
				break;
				
			case MSG_PC60F_DATA:
				Bundle pc60F = msg.getData();
				// Once any PC-60F message arrives, setProgroess uses the 30-step scale and ignores
				// the isSpoData setting until onDestroyView clears the flag.
				isPro60F = true;
				if (pc60F != null) {
					int groupType = pc60F.getInt("mode");
					// Mode 1 is a stepped point measurement; mode 2 only hides the progress views.
					if (groupType == 1) {
						int step = pc60F.getInt("pointMeasureStep");
						int param = pc60F.getInt("param");
						int patient = pc60F.getInt("pr");
						
						switch (step) {
						case 0:
							
							break;
						case 1:
							// Step 1 starts a measurement: it shows the bar, sets its maximum to
							// 30 and resets the step counter.
							proTextView.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.VISIBLE);
							progressBar.setMax(30);
							pro60F = 0;
							break;
						case 2:
							// param is shown as the remaining count, and the counter advances once
							// per message; post-increment means the first message shows 0.
							tv_countTime.setText(param + "");
							setProgroess(pro60F ++ );
							break;
						case 3:
							// Holds the result until step 4, which sends it; if step 3 never came,
							// the values sent are those of the previous measurement, or 0.
							spo60F = param;
							pr60F = patient;
							break;
						
						case 4:
							// 0xff is mapped to 11 and other values pass unchanged; the value then
							// serves as the index into pc60f_prResult when MSG_SAVE_PC60F_SPO_DATA
							// is handled.
							if (param == 0x0A) {
								param = 10;
							}else if (param == 0xff) {
								param = 11;
							}
							MainPCNW.this.mHandler.obtainMessage(MSG_SAVE_PC60F_SPO_DATA, spo60F, pr60F, param).sendToTarget();
							break;
							
						default:
							Log.d(TAG, "PC-60F finish");
							break;
						}
					}else if (groupType == 2) {
						proTextView.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);
					}
				}
				break;
			
			case RECEIVEMSG_TEMP:
				showTempValue(msg.getData());
				break;
			case MSG_TOAST:
				// Both the toast and error codes expect a String in msg.obj.
				Toast.makeText(getActivity(), (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case RECEIVEMSG_ERR:
				Toast.makeText(getActivity(), (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The layout is inflated and its widgets are bound before the view is returned; father
		// must already be set by onAttach.
		View view = inflater.inflate(R.layout.main_context_pc60nw, container, false);
		initWidget(view);
		return view;
	}
	
	private void initWidget(View view) {
		settingEdit = SettingEdit.getSharedPre(father);
		proTextView = (TextView) view.findViewById(R.id.realplay_spo2_pro_text);
		progressBar = (MyProgressBar) view.findViewById(R.id.realplay_spo2_pro);
		tv_PR = (TextView) view.findViewById(R.id.realplay_spo2_pr);
		tv_PI = (TextView) view.findViewById(R.id.realplay_spo2_pi);
		imgPulse = (ImageView) view.findViewById(R.id.realplay_spo2_pulse);
		imgBattery = (ImageView) view.findViewById(R.id.realplay_spo2_battery);
		BackGround drawbg = (BackGround) view.findViewById(R.id.realplay_spo2_draw_bg);
		drawrunble = (DrawSPOWave) view.findViewById(R.id.realplay_spo2_draw_wave);
		drawPC300SPO2Rect = (DrawPC300SPO2Rect) view.findViewById(R.id.realplay_spo2_draw_rect);
		
		RelativeLayout rl_sp20_temp = (RelativeLayout) view.findViewById(R.id.rl_sp20_temp);
		RelativeLayout rl_sp20_spo = (RelativeLayout) view.findViewById(R.id.rl_sp20_spo);
		RelativeLayout rl_pod_spo = (RelativeLayout) view.findViewById(R.id.rl_pod_spo);
		
		tv_sp20_temp = (TextView) view.findViewById(R.id.tv_sp20_temp);
		tv_countTime = (TextView) view.findViewById(R.id.tv_countTime);
		
		// A classic Bluetooth device is connected without BLE. Its name becomes the title, and
		// names containing "SP-20" switch to the SP-20 SpO2 view, show the temperature panel and
		// enable menu item 0.
		if (!MainActivity.bBLEConnected && MyBluetooth.getConDevice() != null) {
			String name = MyBluetooth.getConDevice().getName();
			father.tv_toolbarTitle.setText(name);
			tv_SPO2 = (TextView) view.findViewById(R.id.realplay_pod_spo2);
			if (name != null && name.contains("SP-20")) {
				tv_SPO2 = (TextView) view.findViewById(R.id.realplay_sp20_spo2);
				rl_sp20_temp.setVisibility(View.VISIBLE);
				rl_sp20_spo.setVisibility(View.VISIBLE);
				rl_pod_spo.setVisibility(View.GONE);
				father.updateMenu(0, true);
			}
		}else {
			// On the BLE path (or when nothing is connected) the POD SpO2 view is used, and the
			// title is the BLE target's name when there is one.
			tv_SPO2 = (TextView) view.findViewById(R.id.realplay_pod_spo2);
			if (BLEManager.getTargetDevice()!= null) {
				father.tv_toolbarTitle.setText(BLEManager.getTargetDevice().getName());
			}
		}
		
		drawbg.setDrawScale(false);
		drawrunble.setmHandler(mHandler);
		
		// mHandler becomes the target for parsed device data; onDestroyView removes it again.
		StaticReceive.setmHandler(mHandler);
		// Without Bluetooth, MainActivity's demo device sends its values here too.
		father.startDemo(mHandler);
		
		// Progress is shown only when a user is set; onResume later sets visibility again from the
		// isSpoData setting.
		if (MainActivity.userInfo == null) {
			proTextView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}else {
			proTextView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}
		// 20 is the normal-mode maximum; the PC-60F path raises it to 30.
		progressBar.setMax(20);
		progressBar.setBackgroundColor(Color.rgb(0xee, 0xee, 0xee));
		progressBar.setProgressColor(Color.GREEN);
		
		// The help screen opens until this screen has been left once ("PC-60nw" is then false).
		if (SettingEdit.getSharedPre(father).getBoolean("PC-60nw", true)) {
			Intent intent = new Intent(father, HelpActivity.class);
			intent.putExtra("resID", R.mipmap.help_pc60nw);
			father.startActivity(intent);
		}
		
		// These arrays are indexed by MeasureResult ranks and by the PC-60F result index in the
		// handler.
		arrSpo2Rank = getResources().getStringArray(R.array.spo2_rank);
		arrPrRank = getResources().getStringArray(R.array.pr_rank);
		pc60f_prResult = getResources().getStringArray(R.array.pc60f_pr_result);
	}
	
	
	private void setProgroess(int progress){
		// Progress changes only in PC-60F mode or when isSpoData is off. In normal mode, progress
		// 10 gives 100 * 10 / 20f = 50.0%. In PC-60F mode the division is integer, so progress 7
		// gives 700 / 30 = 23, shown as "23.0%". progressVal is kept so that onResume can restore
		// the bar.
		if (isPro60F || !settingEdit.isSpoData()) {
			if (proTextView != null) {
				progressBar.setProgress(progress);
				float probar;
				if (isPro60F) {
					probar = 100 * progress / 30 ;
				}else {
					probar = 100 * progress / 20f;
				}
				proTextView.setText(father.getResources().getString(R.string.measure_spo2_progress) + probar + "%");
				progressVal = progress;
			}
		}
	}
	
	public MainPCNW() {
	}
	
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	public void onPause() {
		super.onPause();
		pauseDraw();
	};
	
	public void onResume() {
		super.onResume();
		// The speech helper is created on demand, because the handler calls father.speech for
		// probe-off and result messages.
		if (father.speech == null) {
			father.speech = MySpeech.getInstance(father);
		}
		// The bar is cleared first and then restored from progressVal by setProgroess once drawing
		// has restarted.
		progressBar.setProgress(0);
		if (settingEdit.isSpoData()) {
			progressBar.setVisibility(View.GONE);
			proTextView.setVisibility(View.GONE);
		}else {
			progressBar.setVisibility(View.VISIBLE);
			proTextView.setVisibility(View.VISIBLE);
		}
		startDraw();
		setProgroess(progressVal);
	}

	public void onDestroyView() {
		super.onDestroyView();
		// The drawing threads are stopped before the handler is detached and its queue is cleared.
		stopDraw();
		// StaticReceive no longer reaches the view, and nothing queued for it (a blink, a battery level) runs after it.
		StaticReceive.removeHandler(mHandler);
		mHandler.removeCallbacksAndMessages(null);
		if (manager != null) {
			manager.cancelTimer();
			manager.closeDialog();
			manager = null;
		}
		SettingEdit.getSharedPre(father).setValuseBoolean("PC-60nw", false);
		father.tv_toolbarTitle.setText("");
		if (father.devInfoDialog != null) {
			father.devInfoDialog.dismiss();
		}
		// A BLE link is closed through the manager; a classic Bluetooth link is closed by
		// broadcasting "disconnect".
		if (MainActivity.bBLEConnected) {
			if (MainActivity.mManager != null) {
				MainActivity.mManager.disconnect();
			}
			MainActivity.bBLEConnected = false;
		}else {
			getActivity().sendBroadcast(new Intent("disconnect"));
		}
		
		father.updateMenu(0, false);
		// PC-60F state is reset so that the next view starts in normal mode with a maximum of 20.
		isPro60F = false;
		progressBar.setMax(20);
		pro60F = 0;
		progressVal = 0;
		
	}
	
	private void setTVSPO2(String str)
	{
		setTVtext(tv_SPO2, str);
	}
	
	private void setTVPR(String str)
	{
		setTVtext(tv_PR, str);
	}
	
	private void setTVPI(String str)
	{
		setTVtext(tv_PI, str);
	}
	
	private void setTVtext(TextView tv, String str)
	{
		// Null or empty text leaves the view unchanged; "0" and "0.0" show the no-data string
		// instead of a number.
		if (tv != null && str != null && !str.equals("")) {
			if(str.equals("0") || str.equals("0.0"))
			{
				tv.setText(father.getResources().getString(R.string.const_data_nodata));
			}
			else
			{
				tv.setText(str);
			}
		}
	}
	
	private TextView tv_sp20_temp;
	private void showTempValue(Bundle bundle) {
		// Status 0 is a valid reading. With unit 0, the value is floored to one decimal, so 36.57
		// becomes floor(365.7) / 10 = 36.5; any other unit leaves the text empty. Status 1 shows
		// "L" and status 2 shows "H". A valid reading is also queued in the upload manager as type
		// 2.
		float tValue = bundle.getFloat("value");
		int unit = bundle.getInt("unit");
		if (bundle.getInt("status") == 0) {
			String tTemp = "";
			if (unit == 0) {
				tTemp = Math.floor(tValue * 10) / 10 + "";
			}
			tv_sp20_temp.setText(tTemp);
			if (manager != null) manager.addDialog(tTemp, 2);
		}else if (bundle.getInt("status") == 1){
			tv_sp20_temp.setText("L");
		}else if (bundle.getInt("status") == 2) {
			tv_sp20_temp.setText("H");
		}
	}
	/**
	 * Icons indexed by battery level 0 to 3.
	 */
	private int[] batteryRes = {R.mipmap.battery_0,
			R.mipmap.battery_1,
			R.mipmap.battery_2,
			R.mipmap.battery_3};
	
	private void setBattery(int nCode) {
		// Level 0 starts the blink only if none is queued; two blink chains would toggle the icon
		// twice per period. Any higher level makes the icon visible and ends the blink.
		imgBattery.setImageResource(batteryRes[nCode]);
		if (nCode == 0) {
			if (!mHandler.hasMessages(BATTERY_ZERO)) {
				mHandler.sendEmptyMessage(BATTERY_ZERO);
			}
		}else {
			imgBattery.setVisibility(View.VISIBLE);
			if (mHandler.hasMessages(BATTERY_ZERO)) {
				mHandler.removeMessages(BATTERY_ZERO);
			}
		}
	}
	

	private void startDraw()
	{
		// The first call creates and starts both threads; later calls only resume them, and the
		// wave's paused state decides this for both.
		if(drawThread == null)
		{			
			drawThread = new Thread(drawrunble, "DrawPC60NWThread"); 
			drawThread.start();
			
			drawPC300SPO2RectThread = new Thread(drawPC300SPO2Rect, "DrawPC300RectThread");
			drawPC300SPO2RectThread.start();
		}
		else
		{
			if(drawrunble.isPause())
			{
				drawrunble.Continue();	
				drawPC300SPO2Rect.Continue();
			}
		}
	}
	
	private void stopDraw()
	{
		// Both runnables are stopped only if the wave is still running; the thread fields are
		// always cleared.
		if(!drawrunble.isStop())
		{			
			drawrunble.Stop();
			drawPC300SPO2Rect.Continue();
			drawPC300SPO2Rect.Stop();
			drawPC300SPO2Rect = null;
		}
		drawThread = null;
		drawPC300SPO2RectThread = null;
	}
	
	private void pauseDraw()
	{
		// Both runnables are paused, but only if the threads were started and the wave is not
		// already paused.
		if(drawThread != null)
		{
			if(!drawrunble.isPause())
			{				
				drawrunble.Pause();
				drawPC300SPO2Rect.Pause();
			}
		}
	}

	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity, or the cast throws; the upload manager lives from here
		// until onDestroyView.
		father = (MainActivity) activity;
		manager = new UploadDialogManager(father);
	}

}
