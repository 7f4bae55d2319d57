package com.fennolor.FingerOximeter;

import com.fennolor.base.BaseDate;

import java.util.List;

/**
 * What a finger oximeter (FingerOximeter) reports.
 */
public interface IFingerOximeterCallBack {
	/**
	 * FingerOximeter calls this on every link loss it learns of. It is its only disconnect signal,
	 * with no reason attached.
	 */
	void OnConnectLose();

	/** hardware and software "h.l", device name */
	void OnGetDeviceVer(String hardVer, String softVer, String deviceName);

	/**
	 * @param pi
	 *            perfusion index in %
	 * @param isFingerOut
	 *            true while a finger is in the probe
	 * @param isProbeOut
	 *            probe fault code 0-3
	 * @param fFingerNew
	 *            battery voltage in volts, 0 when the device does not measure it
	 * @param nBattery
	 *            battery level 0-3
	 */
	void OnGetSpO2Param(int spo2, int pr, float pi, boolean isFingerOut, int isProbeOut, float fFingerNew,
			int nBattery);

	/** samples 0-127, flag 1 on a pulse beat */
	void OnGetSpO2Wave(List<BaseDate.Wave> waveList);
}
