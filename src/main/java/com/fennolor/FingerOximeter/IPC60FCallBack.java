package com.fennolor.FingerOximeter;

/**
 * The PC-60F's work status, reported by FingerOximeter when its callback also implements this.
 */
public interface IPC60FCallBack {
	/**
	 * @param mode
	 *            1 point measurement, 2 continuous
	 * @param pointMeasureStep
	 *            1 started, 2 counting (spo2 = seconds left), 3 result (spo2, pr), 4 result code in
	 *            spo2 (0x0A, 0xFF or an index)
	 */
	void onGetWorkStatus_60F(int mode, int pointMeasureStep, int spo2, int pr);
}
