package com.fennolor.SpotCheck;

/**
 * Progress of a firmware update (IAP). onIAP_end comes last, whether the update worked or not.
 */
public interface IIAPCallBack {
	/** the device entered its loader */
	void onIAP_enter();

	/** the image is about to be sent */
	void onIAP_start();

	/** percent of the image the device has taken, 0-100 */
	void onIAP_programing(int progress);

	/** the device's verdict, or what went wrong */
	void onIAP_check(String msg);

	/**
	 * Called last, from the finally block of IAP.run, after the image stream is closed.
	 */
	void onIAP_end();
}
