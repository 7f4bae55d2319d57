package com.fennolor.SpotCheck;

import android.util.Log;

import com.fennolor.base.Isender;
import com.fennolor.base.SendThread;

/**
 * Commands of the spot-check monitors (frames in SpotCheck). The static methods go through the
 * thread of the current connection; as a thread it sends the heartbeat.
 */
public class SpotSendCMDThread extends SendThread {
	private static final String TAG = "frf";
	public static boolean bPrint;
	/**
	 * The most recently built thread, which receives the static commands.
	 */
	private static SpotSendCMDThread current;

	public SpotSendCMDThread(Isender sender, Runnable onLost) {
		// The heartbeat frame is F0/80.
		super(sender, frame(SpotCheck.ID_INFO, 0x80), onLost);
		// A newer connection replaces the older one as the target of commands.
		current = this;
	}

	/** Asks for 12-bit ECG samples. */
	public static void Send12BitECG() {
		sendCMD(frame(SpotCheck.ID_ECG, 0x86));
	}

	/** Accepts the glucose meter type the device reported. */
	public static void responseGLU_DeviceType() {
		sendCMD(frame(SpotCheck.ID_GLU, 0x84));
	}

	static void QueryDeviceVer() {
		sendCMD(frame(SpotCheck.ID_INFO, 0x81));
	}

	private static void sendCMD(byte[] cmd) {
		SpotSendCMDThread t = current;
		// With no running connection the command is dropped silently.
		if (t != null) {
			t.send(cmd);
			if (bPrint) {
				StringBuilder msg = new StringBuilder();
				for (byte b : cmd) {
					msg.append(String.format("%02x ", b));
				}
				Log.i(TAG, "send cmd->" + msg);
			}
		}
	}

	@Override
	public void run() {
		try {
			super.run();
		} finally {
			// Only the current thread clears itself, so an older thread ending does not cut off a
			// newer one.
			if (current == this) {
				current = null;
			}
		}
	}
}
