/*
 * Shows live readings for a point-measurement monitor. StaticReceive posts parsed results to
 * mHandler, which updates the value labels, the battery icon and the ECG scaling. Finished results
 * are spoken through the activity's MySpeech, and those with a type of 0 or more are queued as
 * upload dialogs in UploadDialogManager. DrawSPOWave runs on its own thread from the first
 * onResume, is paused in onPause and is stopped in onDestroyView. Destroying the view also
 * detaches the handler, closes the dialogs and ends the device link: BLE through
 * MainActivity.mManager, otherwise with a disconnect broadcast.
 */
package com.fennolor.Health;

import android.app.Activity;
import android.content.Intent;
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
import com.fennolor.bluetooth.MyBluetooth;
import com.fennolor.draw.DrawSPOWave;
import com.fennolor.recvdata.StaticReceive;
import com.fennolor.tools.MySpeech;
import com.fennolor.tools.UploadDialogManager;

import java.util.Locale;

/**
 * 点测设备（PC-300SNT、PC-200、PC-100）的测量页面：血氧、血压、体温、血糖、尿酸、胆固醇和心电。
 * StaticReceive已保存各结果并排入上传队列，这里显示、播报并提供上传（类型0血压，1血氧，2体温，3血糖，5心电）。
 */
public class MainPC300 extends Fragment {

	/**
	 * The host MainActivity, set in onAttach; the cast there fails if any other activity hosts
	 * this fragment.
	 */
	private MainActivity father;
	private UploadDialogManager manager;
	private DrawSPOWave drawWave;
	private Thread drawThread;
	private ImageView imgBattery;
	private TextView tv_SPO2, tv_PR, tv_PI, tv_NIBP, tv_TEMP, tv_GLU, tv_UA, tv_CHOL, tv_HR;
	private String[] ecgResult;

	/**
	 * One icon per battery level from 0 to 3.
	 */
	private int[] batteryRes = {R.mipmap.battery_0, R.mipmap.battery_1, R.mipmap.battery_2, R.mipmap.battery_3};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			switch (msg.what) {
			case 1: // 上传结果
				// arg1 of 1 means success. The dialog is skipped once the view is torn down
				// (manager is null) or the activity is finishing.
				if (manager != null && !father.isFinishing()) {
					manager.showHookDialog(father.getString(msg.arg1 == 1 ? R.string.measure_upLoad_success
							: R.string.measure_upLoad_fail), msg.arg1 == 1);
				}
				break;
			case StaticReceive.MSG_DATA_BATTERY: // 点测设备：arg2为电量
				// Levels outside 0 to 3 leave the icon unchanged.
				if (msg.arg2 >= 0 && msg.arg2 < batteryRes.length) {
					imgBattery.setImageResource(batteryRes[msg.arg2]);
				}
				break;
			case StaticReceive.MSG_DATA_SPO2_PARA:
				// When nStatus is false, all three fields show the no-data text instead of old
				// numbers.
				if (data.getBoolean("nStatus")) {
					setValue(tv_SPO2, R.string.const_spo2_text, data.getInt("nSpO2") + " %");
					setValue(tv_PR, R.string.const_pr_text, data.getInt("nPR") + " bpm");
					setValue(tv_PI, R.string.const_pi_text, data.getFloat("nPI") + " %");
				} else {
					setValue(tv_SPO2, R.string.const_spo2_text, father.getString(R.string.const_data_nodata));
					setValue(tv_PR, R.string.const_pr_text, father.getString(R.string.const_data_nodata));
					setValue(tv_PI, R.string.const_pi_text, father.getString(R.string.const_data_nodata));
				}
				break;
			case StaticReceive.MSG_SAVE_SPO_DATA: // 20个血氧值的均值已保存
				// arg1 is the SpO2 value and arg2 the pulse rate; type 1 offers the saved values
				// for upload.
				showResult(father.getString(R.string.measure_over_saved) + ", " + father.getString(R.string.const_spo2_text) + ": "
						+ msg.arg1 + ", " + father.getString(R.string.const_pr_text) + ": " + msg.arg2, 1);
				break;
			case StaticReceive.MSG_DATA_NIBP_REALTIME: // arg2为袖带压力
				setValue(tv_NIBP, R.string.const_cuff_text, msg.arg2 + " mmHg");
				break;
			case StaticReceive.MSG_DATA_NIBP_END:
				// Only code 10 is treated as a finished reading. Any other code shows the error
				// text and passes it to speech without offering an upload.
				if (data.getInt("nBPErr") == 10) {
					String nibp = data.getInt("nSYS") + "/" + data.getInt("nDIA") + " mmHg, "
							+ father.getString(R.string.const_pr_text) + " " + data.getInt("nPulse") + " bpm";
					setValue(tv_NIBP, R.string.const_nibp_text, nibp);
					showResult(father.getString(R.string.const_nibp_text) + ": " + nibp, 0);
				} else {
					setValue(tv_NIBP, R.string.const_nibp_text, father.getString(R.string.measure_nibp_err));
					father.speech.showMsg(father.getString(R.string.measure_nibp_err), father.mHandler, false);
				}
				break;
			case StaticReceive.MSG_DATA_TEMP:
				// Only a status of 0 is shown. nTmpStatus 0 means Celsius and any other value
				// Fahrenheit. For example, 37.0f prints as "37.0 °C", and Locale.US keeps the
				// decimal point from becoming a comma.
				if (data.getInt("nResultStatus") == 0) {
					String temp = String.format(Locale.US, "%.1f", data.getFloat("nTmp"))
							+ (data.getInt("nTmpStatus") == 0 ? " °C" : " °F");
					setValue(tv_TEMP, R.string.const_temp_text, temp);
					showResult(father.getString(R.string.const_temp_text) + ": " + temp, 2);
				}
				break;
			case StaticReceive.MSG_DATA_GLU: // arg1为0时为结果，arg2单位 0 mmol/L，1 mg/dL
				if (msg.arg1 == 0) {
					String glu = msg.obj + (msg.arg2 == 1 ? " mg/dL" : " mmol/L");
					setValue(tv_GLU, R.string.const_glu_text, glu);
					showResult(father.getString(R.string.const_glu_text) + ": " + glu, 3);
				}
				break;
			case StaticReceive.MSG_DATA_UA:
				// UA and cholesterol pass type -1, so they are spoken but never queued for upload.
				setValue(tv_UA, R.string.const_ua_text, msg.obj + " mg/dL");
				showResult(father.getString(R.string.const_ua_text) + ": " + msg.obj + " mg/dL", -1);
				break;
			case StaticReceive.MSG_DATA_CHOL:
				setValue(tv_CHOL, R.string.const_chol_text, msg.obj + " mg/dL");
				showResult(father.getString(R.string.const_chol_text) + ": " + msg.obj + " mg/dL", -1);
				break;
			case StaticReceive.MSG_DATA_ECG_WAVE:
				drawWave.setNewH600(data.getInt("max") == 4095); // 12-bit samples are centred on 2048
				setValue(tv_HR, R.string.const_hr_text, data.getInt("nHR") + " bpm");
				break;
			case StaticReceive.MSG_DATA_ECG_STATUS_CH: // arg1为3时：arg2分析结果，obj心率
				// Only arg1 of 3 carries a result. arg2 indexes the ecg_measureres array, and
				// values outside it are ignored.
				if (msg.arg1 == 3 && msg.arg2 >= 0 && msg.arg2 < ecgResult.length) {
					String ecg = ecgResult[msg.arg2] + ", " + father.getString(R.string.const_hr_text) + " " + msg.obj + " bpm";
					setValue(tv_HR, R.string.const_hr_text, msg.obj + " bpm");
					showResult(ecg, 5);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		father = (MainActivity) activity;
		// The manager is created here and set to null in onDestroyView, which is what the handler
		// checks.
		manager = new UploadDialogManager(father);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_context_pc300, container, false);
		imgBattery = (ImageView) view.findViewById(R.id.pc300_battery);
		tv_SPO2 = (TextView) view.findViewById(R.id.pc300_spo2);
		tv_PR = (TextView) view.findViewById(R.id.pc300_pr);
		tv_PI = (TextView) view.findViewById(R.id.pc300_pi);
		tv_NIBP = (TextView) view.findViewById(R.id.pc300_nibp);
		tv_TEMP = (TextView) view.findViewById(R.id.pc300_temp);
		tv_GLU = (TextView) view.findViewById(R.id.pc300_glu);
		tv_UA = (TextView) view.findViewById(R.id.pc300_ua);
		tv_CHOL = (TextView) view.findViewById(R.id.pc300_chol);
		tv_HR = (TextView) view.findViewById(R.id.pc300_hr);
		drawWave = (DrawSPOWave) view.findViewById(R.id.pc300_wave);
		drawWave.setmHandler(mHandler);
		ecgResult = getResources().getStringArray(R.array.ecg_measureres);

		// The title shows the BLE target's name when a BLE link is up; otherwise it shows the
		// classic device's name, if there is one.
		if (MainActivity.bBLEConnected) {
			if (BLEManager.getTargetDevice() != null) {
				father.tv_toolbarTitle.setText(BLEManager.getTargetDevice().getName());
			}
		} else if (MyBluetooth.getConDevice() != null) {
			father.tv_toolbarTitle.setText(MyBluetooth.getConDevice().getName());
		}
		// From here on StaticReceive sends results to this handler, until onDestroyView removes
		// it.
		StaticReceive.setmHandler(mHandler);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (father.speech == null) {
			father.speech = MySpeech.getInstance(father);
		}
		// The draw thread starts once per view; later resumes only wake it.
		if (drawThread == null) {
			drawThread = new Thread(drawWave, "DrawPC300Thread");
			drawThread.start();
		} else if (drawWave.isPause()) {
			drawWave.Continue();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drawing stops while the fragment is not visible.
		if (!drawWave.isPause()) {
			drawWave.Pause();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// 暂停中的绘制线程需先唤醒才能结束
		drawWave.Continue();
		drawWave.Stop();
		// Cleared so that a new view for this fragment starts a fresh thread.
		drawThread = null;
		StaticReceive.removeHandler(mHandler);
		if (manager != null) {
			manager.cancelTimer();
			manager.closeDialog();
			manager = null;
		}
		father.tv_toolbarTitle.setText("");
		if (father.devInfoDialog != null) {
			father.devInfoDialog.dismiss();
		}
		// BLE连接（PC-100）直接断开，经典蓝牙发送断开广播
		if (MainActivity.bBLEConnected) {
			if (MainActivity.mManager != null) {
				MainActivity.mManager.disconnect();
			}
			// Cleared here because MainActivity clears it only when a link it made gets a GATT
			// disconnect.
			MainActivity.bBLEConnected = false;
		} else {
			// The classic link is ended with a plain "disconnect" broadcast.
			father.sendBroadcast(new Intent("disconnect"));
		}
	}

	/** 显示并播报（或提示）结果，type>=0时提供上传 */
	private void showResult(String text, int type) {
		father.speech.showMsg(text, father.mHandler, true);
		// Negative types skip the upload queue. After onDestroyView the manager is null, so
		// nothing is queued.
		if (type >= 0 && manager != null) {
			manager.addDialog(text, type);
		}
	}

	private void setValue(TextView tv, int labelRes, String value) {
		// Each label reads as label, colon, value, for example "SpO2: 98 %".
		tv.setText(father.getString(labelRes) + ": " + value);
	}
}
