package com.fennolor.ecg;

import com.fennolor.base.Ireader;
import com.fennolor.base.Isender;
import com.fennolor.base.Receive;
import com.fennolor.base.SendThread;

/**
 * ECG recorders PC-80B (classic Bluetooth) and H600 (BLE): reader thread, parser (AnalyseData,
 * where the frames are listed) and the battery-query heartbeat.
 */
public class ECG {
	private IECGCallBack mCallBack;
	private Receive mReceive;
	private AnalyseData mParser;
	private SendThread mSend;
	private boolean stopped, lost;

	public ECG(Ireader reader, Isender sender, IECGCallBack callBack) {
		mCallBack = callBack;
		Runnable onLost = new Runnable() {
			@Override
			public void run() {
				lost();
			}
		};
		mReceive = new Receive(reader, onLost);
		mSend = new SendThread(sender, SendThread.frame(AnalyseData.ID_INFO, 0x83), onLost);
		mParser = new AnalyseData(callBack, mSend);
	}

	private synchronized void lost() {
		if (!stopped && !lost) {
			lost = true;
			mCallBack.OnConnectLose();
		}
	}

	public void Start() {
		Receive.originalData.clear();
		mReceive.start();
		mParser.start();
		mSend.start();
	}

	public synchronized void Stop() {
		stopped = true;
		mReceive.Stop();
		mParser.Stop();
		mSend.Stop();
	}

	public void Pause() {
		mReceive.Pause();
		mParser.Pause();
		mSend.Pause();
	}

	public void Continue() {
		mReceive.Continue();
		mParser.Continue();
		mSend.Continue();
	}

	public void QueryDeviceVer() {
		mSend.send(SendThread.frame(AnalyseData.ID_INFO, 0x81));
	}
}
