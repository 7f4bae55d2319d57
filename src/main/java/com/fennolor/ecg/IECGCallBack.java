package com.fennolor.ecg;

import com.fennolor.base.BaseDate;

import java.util.Vector;

/**
 * What an ECG recorder (ECG: PC-80B, H600) reports; see AnalyseData for the frame behind each
 * call.
 */
public interface IECGCallBack {
	/**
	 * A transfer begins.
	 * 
	 * @param smoothingMode
	 *            0x80 = smoothing on
	 * @param msg_Code
	 *            0 real-time measuring, 1 a recorded file follows
	 */
	void OnGetRequest(String mac, String model, int smoothingMode, int msg_Code);

	/**
	 * @param isLeadOff
	 *            true while the electrodes do not touch
	 * @param recTp
	 *            0 measuring, 2 the last frame
	 * @param power
	 *            battery 0-3
	 */
	void OnGetRealTimeMeasure(boolean isLeadOff, BaseDate.ECGData ecgData, int recTp, int heartRate, int power,
			int smoothingMode);

	/** isLeadOff: true while the electrodes do not touch */
	void OnGetRealTimePrepare(boolean isLeadOff, BaseDate.ECGData ecgData, int smoothingMode);

	/**
	 * @param upLoadTime
	 *            "yyyy-MM-dd HH:mm:ss" of the measurement
	 * @param msg_Code
	 *            analysis result index, 0xFF = none
	 */
	void OnGetRealTimeResult(String upLoadTime, int recTp, int msg_Code, int heartRate);

	/**
	 * @param result
	 *            1 the whole file arrived (files = its samples), 3 the file was broken off
	 */
	void OnGetFileTransmit(int result, Vector<Integer> files);

	/** packets of the file received so far */
	void OnGetFileProgress(int value);

	/** a file transfer stopped coming; status 0 */
	void OnReceiveTimeOut(int status);

	/** versions "h.l" */
	void OnGetDeviceVer(String hardwareVer, String softwareVer, String algorithmVer);

	/**
	 * Called from ECG.onConnectLose. On OnGetRealTimeMeasure and OnGetRealTimePrepare, the last
	 * argument carries the frame's gain byte (0 = ×0.5).
	 */
	void OnConnectLose();

	/** battery 0-3 */
	void OnGetPower(int power);
}
