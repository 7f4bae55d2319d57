package com.fennolor.ap_sp_oximeter;

import com.fennolor.base.BaseDate;

import java.util.List;

/**
 * What the AP-20/AP-10/SP-20/PC-66B parser (AnalyseData) and its command thread report. Values are
 * as the device sends them (see AnalyseData for each frame).
 */
public interface IAP_SP_OximeterCallBack {
	/** the heartbeat could not be sent */
	void OnConnectLose();

	/** hardware "h.l.h.l", software "h.l", device name */
	void onGetDeviceVer(String hardWareVer, String softWareVer, String deviceName);

	void onGetDeviceSN(String deviceSN);

	/**
	 * @param isFingerOut
	 *            true while a finger is in the probe
	 * @param isProbeOut
	 *            bad-finger code 0-3
	 * @param isFingerOverTime
	 *            searching-too-long code 0-3
	 */
	void OnGetSpO2Param(int spo2, int pr, float pi, boolean isFingerOut, int isProbeOut, int isFingerOverTime);

	/** samples 0-127, flag 1 on a pulse beat */
	void onGetSpo2Wave(List<BaseDate.Wave> waveList);

	void onGetSpO2AlertInfo(int alert, int param);

	void onSetSpO2AlertResult(int alert, int isSettingSuccess);

	/** "yyyy-MM-dd HH:mm:ss" */
	void onGetDeviceTime(String deviceTime);

	void onSetTimeResult(int isSuccess);

	/** battery level 0-3 */
	void onGetDeviceCharge(int charge);

	void onSetEnableWaveResult_SpO2(int isSuccess);

	void onSetEnableParamResult_SpO2(int isSuccess);

	void onRespirationAndSnoreWave_ap(int waveRespiration, int waveSnore);

	void onRespirationRate_ap(int respirationRate);

	void onSetEnableParamResult_Snore_ap(int isSuccess);

	void onSetEnableWaveResult_Snore_ap(int isSuccess);

	/** temperature in degrees; unit = state bit 0, status = state bits 1-2 */
	void onGetTemperature_sp(float temper, int unit, int status);

	void onGetCustomInfo_ap(String customInfo);

	void onException(String msg);

	void onGetBackLight_ap(int lightLvl);

	void onSetUserIdResult_ap(int isSuccess);

	void onSetBackLight_ap(int lightLvl);

	void onSetEnableWaveResult_3Asix_ap(int isSuccess);

	/** 12-bit values */
	void onGet3AsixAccelerometerWave_ap(int waveX, int waveY, int waveZ);

	void onGetUserId(String userId);
}
