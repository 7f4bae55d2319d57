package com.fennolor.ap_sp_oximeter;

import com.fennolor.base.Ireader;
import com.fennolor.base.Isender;
import com.fennolor.base.Receive;

/**
 * AP-20/AP-10/SP-20/PC-66B: a reader thread filling Receive.originalData, the parser thread
 * AnalyseData, and the command thread ApSpSendCMDThread, whose heartbeat also finds a lost link.
 * The commands themselves are ApSpSendCMDThread's static methods, usable once this is built.
 */
public class AP_SP_Oximeter {
	private Receive mReceive;
	private AnalyseData mAnalyse;
	private ApSpSendCMDThread mSendCMD;

	public AP_SP_Oximeter(Ireader reader, Isender sender, IAP_SP_OximeterCallBack callBack) {
		// a lost link is reported once, by the heartbeat's failed send
		mReceive = new Receive(reader, null);
		mAnalyse = new AnalyseData(callBack);
		mSendCMD = new ApSpSendCMDThread(sender, callBack);
	}

	public void Start() {
		// Clears the shared buffer before the reader starts, so bytes from an earlier link are not
		// parsed.
		Receive.originalData.clear();
		mReceive.start();
		mAnalyse.start();
		mSendCMD.start();
	}

	public void Stop() {
		mReceive.Stop();
		mAnalyse.Stop();
		mSendCMD.Stop();
	}
}
