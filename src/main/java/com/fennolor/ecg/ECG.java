package com.fennolor.ecg;

import com.fennolor.base.BaseDevice;
import com.fennolor.base.Ireader;
import com.fennolor.base.Isender;
import com.fennolor.base.SendThread;

/**
 * ECG recorders PC-80B (classic Bluetooth) and H600 (BLE): reader thread, parser (AnalyseData,
 * where the frames are listed) and the battery-query heartbeat.
 */
public class ECG extends BaseDevice {
	private IECGCallBack mCallBack;

	public ECG(Ireader reader, Isender sender, IECGCallBack callBack) {
		super(reader);
		mCallBack = callBack;
		// The battery query F0/83 is handed to SendThread as the heartbeat frame, and its answers
		// keep AnalyseData's power value current.
		mSend = new SendThread(sender, SendThread.frame(AnalyseData.ID_INFO, 0x83), onLost);
		// The parser shares mSend because it must acknowledge 80/01 itself.
		mParser = new AnalyseData(callBack, mSend);
	}

	@Override
	protected void onConnectLose() {
		mCallBack.OnConnectLose();
	}

	/**
	 * The answer comes back as OnGetDeviceVer.
	 */
	public void QueryDeviceVer() {
		mSend.send(SendThread.frame(AnalyseData.ID_INFO, 0x81));
	}
}
