package com.fennolor.SpotCheck;

import com.fennolor.base.BaseDate;

/**
 * What a spot-check monitor (SpotCheck: PC-300SNT, PC-200, PC-100) reports; see SpotCheck for the
 * frame behind each call.
 */
public interface ISpotCheckCallBack {
	/**
	 * Reported at most once per connection, and never after Stop.
	 */
	void OnConnectLose();

	void OnGetDeviceName(String deviceName);

	/** versions "h.l"; smoothingMode as the device sends it; battery level 0-3 */
	void OnGetDeviceVer(String hardVer, String softVer, int smoothingMode, int power);

	/** isFingerOut: true while a finger is in the probe; isProbeOut: probe fault code 0-3 */
	void OnGetSpO2Param(int spo2, int pr, float pi, boolean isFingerOut, int isProbeOut);

	void onGetECGGain(int gain, int showGain);

	/** is12Frame: 12-bit samples; max: 255 for 8-bit samples, 4095 for 12-bit */
	void OnGetECGRealTime(BaseDate.ECGData ecgData, int hr, boolean is12Frame, int max);

	/** lead: analysis result code, 255 = none */
	void OnGetECGResult(int lead, int hr);

	/**
	 * mac comes as six upper-case hex pairs joined by colons.
	 */
	void OnGetECGVer(String mac, String model);

	/** 0 idle, 1 measuring */
	void OnGetECGAction(int action);

	void OnGetNIBPAction(int action);

	/** gas_finish: deflation done; speed: cuff pressure in mmHg */
	void OnGetNIBPRealTime(boolean gas_finish, int speed);

	/** compare: irregular heartbeat; error 10 = a valid result, others are fault codes */
	void OnGetNIBPResult(boolean compare, int hr, int mean, int sys, int dia, int rank, int error);

	/** cholesterol in mg/dL */
	void OnGetCHOL(float chol, int unit);

	/** uric acid in mg/dL */
	void OnGetUA(float ua, int unit);

	void OnGetNIBPMode(int mode);

	void NIBP_StartStaticAdjusting();

	void OnGetPowerOff();

	/** status 0 = a valid reading */
	void OnGetTmp(boolean manual_start, boolean isProbleOut, float tmp, int unit, int status);

	void OnGetTmpStatus(int hardVer, int softVer, int deviceID, int deviceModel, int result);

	void OnGetSpO2Action(int action);

	void OnGetSpO2Status(int mode, int reportMode, int intervalTime, int result, int hz);

	void OnGetGluStatus(int duration, int stoptime, int measure_unit, int resultUnit, int hz);

	void OnGetNIBPStatus(int cuffDiffEnable, int nibpAdjust, int overPressure, int calResult, int hz);

	void OnGetTMPAction(int action);

	void OnGetGLUAction(int action);

	/** size 0 = the final result; status 0 mmol/L, 1 mg/dL */
	void OnGetGlu(float current, int size, int status);

	/** 2 = the meter also measures uric acid */
	void OnGetGLU_DeviceType(int type);

	/** 1 = accepted */
	void OnSetGLU_DeviviceType(int type);

	void onCustomUserId(String userId);

	void onGetTMP_Mode(int mode, int unit);

	/**
	 * time is bytes 1-2 read as one little-endian value. firware is the raw signed byte.
	 */
	void onIAP_version(int hardware, int time, byte firware);
}
