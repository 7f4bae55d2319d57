/*
 * Live pulse-oximeter screen. StaticReceive delivers status, battery, pulse, respiration and
 * result messages to mHandler, which updates the text views, the blinking battery and pulse icons,
 * the 20-step progress bar, and the speech and upload dialogs. Wave samples skip the handler and
 * go through the IAPSPListener straight to the WaveSurfaceView. onAttach must run before
 * onCreateView, because initWidget and the handler use father and manager. onResume starts or
 * resumes the drawing thread and onPause pauses it. onDestroyView detaches the handler and
 * listener, disconnects the device and clears the toolbar.
 */
package com.fennolor.Health;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ble.service.BLEManager;
import com.fennolor.base.BaseDate;
import com.fennolor.database.SettingEdit;
import com.fennolor.draw.DrawPC300SPO2Rect;
import com.fennolor.draw.MyProgressBar;
import com.fennolor.draw.WaveSurfaceView;
import com.fennolor.recvdata.StaticReceive;
import com.fennolor.tools.MeasureResult;
import com.fennolor.tools.MySpeech;
import com.fennolor.tools.NumUtil;
import com.fennolor.tools.UploadDialogManager;

import java.util.List;

public class MainAP20 extends Fragment {
	/**
	 * Posted after each pulse beat so that the pulse icon goes dark again.
	 */
	public static final int RECEIVEMSG_PULSE_OFF  = 0x115;
	
	private final static String TAG = "frf";
	/**
	 * Private self-reposting message code that drives the blinking of the empty-battery icon.
	 */
	private static final int BATTERY_ZERO = 0x302;
	private WaveSurfaceView mSurfaceView;
	private MainActivity father;
	private SettingEdit settingEdit;
	private TextView proTextView;
	private MyProgressBar progressBar;
	private TextView tv_PR;
	private TextView tv_PI;
	private ImageView imgPulse;
	private ImageView imgBattery;
	private DrawPC300SPO2Rect drawPC300SPO2Rect;
	private Thread drawPC300SPO2RectThread;
	
	private TextView tv_SPO2;
	private TextView tv_RR;
	
	public int progressVal = 0;
	
	/**
	 * Last pulse rate from MSG_DATA_SPO2_PARA; it sets how long the pulse icon stays lit.
	 */
	private int nPRValus = 0;;
	
	/**
	 * Indexed by the rank values from MeasureResult when a final result is announced.
	 */
	private String[] arrSpo2Rank;
	private String[] arrPrRank;
	
	private UploadDialogManager manager;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity. father supplies resources, speech, the toolbar and the
		// menu throughout.
		father = (MainActivity) activity;
		manager = new UploadDialogManager(father);
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_main_ap20, container ,false);
		initWidget(mView);
		return mView;
	}
	
	private void initWidget(View mView) {
		settingEdit = SettingEdit.getSharedPre(father);
		
		proTextView = (TextView) mView.findViewById(R.id.realplay_spo2_pro_text);
		progressBar = (MyProgressBar) mView.findViewById(R.id.realplay_spo2_pro);
		tv_PR = (TextView) mView.findViewById(R.id.realplay_pr);
		tv_PI = (TextView) mView.findViewById(R.id.realplay_pi);
		imgPulse = (ImageView) mView.findViewById(R.id.realplay_spo2_pulse);
		imgBattery = (ImageView) mView.findViewById(R.id.realplay_spo2_battery);
		drawPC300SPO2Rect = (DrawPC300SPO2Rect) mView.findViewById(R.id.realplay_spo2_draw_rect);
		
		tv_RR = (TextView) mView.findViewById(R.id.realplay_rr);
		tv_SPO2 = (TextView) mView.findViewById(R.id.realplay_spo2);
		
		mSurfaceView = (WaveSurfaceView) mView.findViewById(R.id.surfaceview);
		mSurfaceView.setHandler(mHandler);
		// Paired with updateMenu(2, false) in onDestroyView.
		father.updateMenu(2, true);
		// 设置标题为设备名称
		if(BLEManager.getTargetDevice() != null){
			father.tv_toolbarTitle.setText(BLEManager.getTargetDevice().getName());
		}
		
		// From here on, StaticReceive messages arrive in mHandler.
		StaticReceive.setmHandler(mHandler);
		
		// onResume sets these visibilities again from isSpoData, so this choice lasts only until
		// the first resume.
		if (MainActivity.userInfo == null)
		{
			proTextView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}
		else
		{
			proTextView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}
		
		// The 20-step scale matches setProgroess's percentage (n * 100 / 20) and the full value 20
		// set on a final result.
		progressBar.setMax(20);
		progressBar.setBackgroundColor(Color.rgb(0xee, 0xee, 0xee));
		progressBar.setProgressColor(Color.GREEN);
		
		arrSpo2Rank = getResources().getStringArray(R.array.spo2_rank);
		arrPrRank = getResources().getStringArray(R.array.pr_rank);
		
		StaticReceive.setAPSPLisiten(new StaticReceive.IAPSPListener() {
			
			@Override
			public void onGetSpo2Wave(List<BaseDate.Wave> lstWave) {
				// mSurfaceView is nulled in onDestroyView, so wave callbacks that arrive later are
				// dropped.
				if(mSurfaceView == null) return;
				mSurfaceView.addSpO2Wave(lstWave);
			}
			
			@Override
			public void onRespirationAndSnoreWave_ap(int respirationWave, int snoreWave) {
				if(mSurfaceView == null) return;
				mSurfaceView.addRespirationAndSnoreWave(respirationWave, snoreWave);
			}
		});
	}
	/**
	 * Built with no Looper argument, so it binds to the looper of the thread that constructs the
	 * fragment, and every case below runs there.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Upload result: arg1 == 1 means success. Skipped once the manager is gone or the
			// activity is finishing.
			case 1:
				if(manager == null || MainActivity.mContext == null || MainActivity.mContext.isFinishing()) break;
				if(msg.arg1 == 1){
					manager.showHookDialog(MainActivity.mContext.getString(R.string.measure_upLoad_success), true);
				}else{
					manager.showHookDialog(MainActivity.mContext.getString(R.string.measure_upLoad_fail), false);
				}
				break;
			case StaticReceive.MSG_DATA_BATTERY:// battery voltage / level
				// obj must be a Float voltage. A nonzero voltage maps to a level, for example 2.9
				// V is below 3 and gives level 2. A voltage of 0 uses arg1 directly, which must be
				// 0..3 because setBattery indexes a four-entry array.
				float fBatValue = ((Float)msg.obj).floatValue();
				int nBatInfo = msg.arg1;
				int nBatLevel = 0;
				if(fBatValue != 0)
				{
					if(fBatValue < 2.5f)
					{
						nBatLevel = 0;
					}else if(fBatValue < 2.8f)
					{
						nBatLevel = 1;
					}else if(fBatValue < 3f)
					{
						nBatLevel = 2;
					}else
					{
						nBatLevel = 3;
					}
				}else
				{
					nBatLevel = nBatInfo;
				}
				setBattery(nBatLevel);
				break;
			case BATTERY_ZERO://电池电量为0 闪烁
				if(imgBattery.isShown()){
					imgBattery.setVisibility(View.INVISIBLE);
				}else{
					imgBattery.setVisibility(View.VISIBLE);
				}
				// The message re-posts itself every 500 ms and toggles visibility, so the icon
				// blinks. This continues until setBattery gets a nonzero level, the probe goes
				// off or the view is destroyed.
				mHandler.sendEmptyMessageDelayed(BATTERY_ZERO, 500);
				break;
			case WaveSurfaceView.MSG_DATA_PULSE:// 接收到脉搏
				// The icon turns off after a third of one beat interval. At 75 bpm, 60000 / 75 =
				// 800 and 800 / 3 = 266 ms (integer division). With no rate yet, it stays lit 50
				// ms.
				imgPulse.setVisibility(View.VISIBLE);
				if(nPRValus > 0){
					mHandler.sendEmptyMessageDelayed(RECEIVEMSG_PULSE_OFF, 60 * 1000 / nPRValus / 3);
				}else{
					mHandler.sendEmptyMessageDelayed(RECEIVEMSG_PULSE_OFF, 50);
				}
				break;
			case RECEIVEMSG_PULSE_OFF:
				imgPulse.setVisibility(View.INVISIBLE);
				break;
			case StaticReceive.MSG_RESPIRATION_RATE:// respiration rate
				setTVtext(tv_RR, msg.arg1 + "");
				break;
			// Final result: arg1 is SpO2 and arg2 is PR. Each is turned into a rank that indexes
			// the rank string arrays. The bar is forced full first.
			case StaticReceive.MSG_SAVE_SPO_DATA:// 测量结果
				setProgroess(20);
				int spo2Value = msg.arg1;
				int spo2Index = MeasureResult.getSpO2Rank(spo2Value);
				int prValue = msg.arg2;
				int prIndex = MeasureResult.getPRRank(prValue);
				
				String strSpeech = father.getResources().getString(R.string.measure_over_saved) + ", " +
						father.getResources().getString(R.string.const_spo2percent_text) + ": " + NumUtil.analyzeFloat(spo2Value + "") + ", " +
						arrSpo2Rank[spo2Index] + ", " +
						father.getResources().getString(R.string.const_pr_text) + ": " + NumUtil.analyzeFloat(prValue + "") + "," +
						arrPrRank[prIndex];
				// The second text uses the plain SpO2 label and the raw integers. It is also
				// queued in the upload dialog manager with type 1.
				String strSpeech2 = father.getResources().getString(R.string.measure_over_saved) + ", " +
						father.getResources().getString(R.string.const_spo2_text) + ": " + spo2Value + ", " +
						arrSpo2Rank[spo2Index] + ", " +
						father.getResources().getString(R.string.const_pr_text) + ": " + prValue + "," +
						arrPrRank[prIndex];
				father.speech.showMsg(strSpeech , strSpeech2, father.mHandler, true);
				if (manager != null) manager.addDialog(strSpeech2, 1);
				break;
			case StaticReceive.MSG_DATA_SPO2_PARA:// receive status and live values
				boolean nStatus = msg.getData().getBoolean("nStatus");
				// Probe off: the shared rect buffer and progress reset, the loss is announced, and
				// the battery blink stops.
				if(!nStatus) {
					StaticReceive.SPORECT_BUFFER.clear();
					progressVal = 0;
					setProgroess(0);
					father.speech.showMsg(father.getResources().getString(R.string.measure_sonde_off), father.mHandler, false);
					mHandler.removeMessages(BATTERY_ZERO);
				} else {
					int SpO2 = msg.getData().getInt("nSpO2");
					// Stored in a field, not a local, so that the pulse case can time the icon
					// from it.
					nPRValus = msg.getData().getInt("nPR");
					String PI = msg.getData().getFloat("fPI") + "";
					setTVSPO2(SpO2 + "");
					setTVPR(nPRValus + "");
					setTVPI(PI);
				}
				break;
			case StaticReceive.MSG_SAVE_SPO_DATA_ADD:// measurement progress
				setProgroess(msg.arg1);
				break;
			default:
				break;
			}
		}
	};
	
	private void setProgroess(int nProgress)
	{
		// Nothing is shown or remembered while isSpoData is set.
		if(settingEdit.isSpoData()) return;
		if(proTextView == null) return;
		progressBar.setProgress(nProgress);
		// Example: 7 steps gives 7 * 100 / 20f = 35.0, shown as "35.0%". progressVal keeps the
		// value so onResume can restore it.
		proTextView.setText(father.getResources().getString(R.string.measure_spo2_progress) + (nProgress * 100 / 20f) + "%");
		progressVal = nProgress;
	}
	
	/**
	 * One icon per battery level 0..3.
	 */
	private int[] batteryRes = new int[]{R.mipmap.battery_0,R.mipmap.battery_1,R.mipmap.battery_2,R.mipmap.battery_3};
	/**
	 * Level 0 starts the blink loop once; the hasMessages guard prevents a second loop that would
	 * double the rate. Any other level shows the icon steadily and stops the loop.
	 */
	private void setBattery(int nBatLevel)
	{
		imgBattery.setImageResource(batteryRes[nBatLevel]);
		if(nBatLevel == 0)
		{
			if(!mHandler.hasMessages(BATTERY_ZERO)){
				mHandler.sendEmptyMessage(BATTERY_ZERO);
			}
		}else
		{
			imgBattery.setVisibility(View.VISIBLE);
			if(mHandler.hasMessages(BATTERY_ZERO)){
				mHandler.removeMessages(BATTERY_ZERO);
			}
		}
	}
	/**
	 * The first call starts a thread that runs drawPC300SPO2Rect as its Runnable. Later calls only
	 * resume it when it is paused.
	 */
	private void startDraw()
	{
		
		if(drawPC300SPO2RectThread == null)
		{
			drawPC300SPO2RectThread = new Thread(drawPC300SPO2Rect, "DrawPC300RectThread");
			drawPC300SPO2RectThread.start();
		}else if(drawPC300SPO2Rect.isPause())
		{
			drawPC300SPO2Rect.Continue();
		}
		
	}
	/**
	 * Stops the drawer unless it is already stopped, then drops the thread reference so that a
	 * later startDraw would create a new thread.
	 */
	private void stopDraw() {
		if (!drawPC300SPO2Rect.isStop()) {
			drawPC300SPO2Rect.Stop();
			drawPC300SPO2Rect = null;
		}
		drawPC300SPO2RectThread = null;
	}
	
	private void pauseDraw() {
		if (!drawPC300SPO2Rect.isPause()) {
			drawPC300SPO2Rect.Pause();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		pauseDraw();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Created lazily because the result and probe-off handling call father.speech.
		if(father.speech == null)
		{
			father.speech = MySpeech.getInstance(father);
		}
		// The bar is zeroed and then restored to the saved progressVal at the end of this method.
		progressBar.setProgress(0);
		if(settingEdit.isSpoData())
		{
			progressBar.setVisibility(View.GONE);
			proTextView.setVisibility(View.GONE);
		}else
		{
			progressBar.setVisibility(View.VISIBLE);
			proTextView.setVisibility(View.VISIBLE);
		}
		startDraw();
		setProgroess(progressVal);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The timers stop and the field is nulled; the handler cases check manager for null.
		if(manager != null){
			manager.cancelTimer();
			manager = null;
		}
		stopDraw();
		// StaticReceive no longer reaches the view, and nothing queued for it (a blink, a battery level) runs after it.
		StaticReceive.removeHandler(mHandler);
		mHandler.removeCallbacksAndMessages(null);
		SettingEdit.getSharedPre(father).setValuseBoolean("PC-60nw", false);
		father.tv_toolbarTitle.setText("");
		

		if(father.devInfoDialog != null)
		{
			father.devInfoDialog.dismiss();
		}
		if(MainActivity.mManager != null){
			// Disconnecting here means leaving this screen always drops the BLE link and clears
			// the shared connected flag.
			MainActivity.mManager.disconnect();
		}
		MainActivity.bBLEConnected = false;
		father.updateMenu(2, false);
		StaticReceive.removeAPSPListen();
		mSurfaceView = null;
	}
	
	private void setTVSPO2(String SPO2) {
		setTVtext(tv_SPO2, SPO2);
	}

	private void setTVPR(String PR) {
		setTVtext(tv_PR, PR);
	}

	private void setTVPI(String PI) {
		setTVtext(tv_PI, PI);
	}
	
	/**
	 * Null or empty strings are ignored. "0" and "0.0" show the no-data text, so a PI of 0.0f
	 * prints the no-data text instead of "0.0".
	 */
	private void setTVtext(TextView mTextView,String mStr){
		if(mTextView == null || mStr == null || mStr.equals("")) return;
		if(mStr.equals("0") || mStr.equals("0.0")){
			mTextView.setText(father.getResources().getString(R.string.const_data_nodata));
		}else{
			mTextView.setText(mStr);
		}
	}

}
