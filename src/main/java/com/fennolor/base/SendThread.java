package com.fennolor.base;

import android.util.Log;

import com.fennolor.tools.BaseThread;

import java.io.IOException;

/**
 * Command sender of the Finger, Spot and ECG families. As a thread it sends a heartbeat frame
 * every 1.2 s; a failed send means the link is lost.
 */
public class SendThread extends BaseThread {
	private static final String TAG = "frf";
	private Isender mSender;
	private byte[] mBeat;
	private Runnable mOnLost;

	public SendThread(Isender sender, byte[] beat, Runnable onLost) {
		mSender = sender;
		mBeat = beat;
		mOnLost = onLost;
	}

	/**
	 * Builds AA 55 id len type payload CRC.
	 */
	public static byte[] frame(int id, int type, int... payload) {
		byte[] f = new byte[payload.length + 6];
		f[0] = (byte) 0xAA;
		f[1] = (byte) 0x55;
		f[2] = (byte) id;
		// len counts payload, type and CRC. Three payload bytes give len 5 and a 9-byte frame. A
		// payload above 253 bytes no longer fits the len byte.
		f[3] = (byte) (payload.length + 2);
		f[4] = (byte) type;
		for (int i = 0; i < payload.length; i++) {
			// Only the low 8 bits of each int are kept.
			f[5 + i] = (byte) payload[i];
		}
		BaseProtocol.getCRC(f, f.length);
		return f;
	}

	/** Sends a command; a failure is only logged, the heartbeat reports the lost link. */
	public void send(byte[] frame) {
		try {
			mSender.send(frame);
		} catch (IOException e) {
			Log.e(TAG, "send failed: " + e.getMessage());
		}
	}

	@Override
	public void run() {
		try {
			while (!stop) {
				synchronized (this) {
					if (pause) {
						wait();
					}
				}
				// A failed heartbeat ends the loop, so onLost runs at most once per thread.
				mSender.send(mBeat);
				sleep(1200);
			}
		} catch (IOException e) {
			if (!stop) {
				mOnLost.run();
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}
}
