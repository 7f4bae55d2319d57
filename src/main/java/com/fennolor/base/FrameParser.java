package com.fennolor.base;

import android.util.Log;

import com.fennolor.tools.BaseThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser thread of the Finger, Spot and ECG families: takes each whole frame with a good CRC (see
 * BaseProtocol) from the head of Receive.originalData and hands it to onFrame. A frame is removed
 * whole before it is read, so a frame of unknown id or type is simply not acted on.
 */
public abstract class FrameParser extends BaseThread {
	private static final String TAG = "frf";
	private BaseProtocol mProtocol = new BaseProtocol();

	/**
	 * @param payload
	 *            the bytes between type and CRC
	 */
	protected abstract void onFrame(int id, int type, byte[] payload);

	/** Called each time the buffer holds no whole frame. */
	protected void onIdle() {
	}

	@Override
	public void run() {
		try {
			// While paused no frames are taken, so received bytes wait in Receive.originalData.
			while (!stop) {
				synchronized (this) {
					if (pause) {
						wait();
					}
				}
				List<byte[]> frames = takeFrames();
				if (frames.isEmpty()) {
					onIdle();
					// Polled every 50 ms, so onIdle runs about 20 times a second while no whole
					// frame is buffered.
					sleep(50);
					continue;
				}
				for (byte[] f : frames) {
					// Frame length minus 5 header bytes and the CRC. A len of 2 gives a 6-byte
					// frame and an empty payload; len is never below 2 here.
					byte[] payload = new byte[f.length - 6];
					System.arraycopy(f, 5, payload, 0, payload.length);
					// A failure reading one frame skips only that frame; the rest of the batch is
					// still handed over.
					try {
						onFrame(f[2] & 0xFF, f[4] & 0xFF, payload);
					} catch (RuntimeException e) {
						// a payload shorter than its type needs
						Log.e(TAG, "frame " + Integer.toHexString(f[2] & 0xFF) + "/"
								+ Integer.toHexString(f[4] & 0xFF) + " not read: " + e);
					}
				}
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}

	private List<byte[]> takeFrames() {
		List<byte[]> frames = new ArrayList<byte[]>();
		// The lock Receive appends under, so counting and removal see the same bytes.
		synchronized (Receive.originalData) {
			int n = mProtocol.checkIntactCnt(Receive.originalData);
			for (int i = 0; i < n; i++) {
				// Each pass takes the frame now at the head. Clearing the subList removes it from
				// the Vector, so the next frame moves to index 0.
				List<Byte> head = Receive.originalData.subList(0, (Receive.originalData.get(3) & 0xFF) + 4);
				byte[] f = new byte[head.size()];
				for (int j = 0; j < f.length; j++) {
					f[j] = head.get(j);
				}
				head.clear();
				frames.add(f);
			}
		}
		return frames;
	}

	/** Unsigned byte at i. */
	protected static int u(byte[] b, int i) {
		return b[i] & 0xFF;
	}

	/** Unsigned little-endian 16-bit value at i. */
	protected static int u16(byte[] b, int i) {
		// Bytes 34 12 give 0x1234.
		return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
	}

	/** "yyyy-MM-dd HH:mm:ss" from yH yL mo d h mi s at i. */
	protected static String time(byte[] b, int i) {
		// The year is high byte first, unlike u16: bytes 01 02 give 258.
		return String.format(java.util.Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", u(b, i) << 8 | u(b, i + 1),
				u(b, i + 2), u(b, i + 3), u(b, i + 4), u(b, i + 5), u(b, i + 6));
	}

	/** "h.l" from the two nibbles of a version byte. */
	protected static String ver(byte b) {
		return BYTEO.getH4(b) + "." + BYTEO.getL4(b);
	}

	/** The ASCII text from i to the end. */
	protected static String text(byte[] b, int i) {
		// Decoded with the platform default charset; i equal to b.length gives an empty string.
		return new String(b, i, b.length - i);
	}
}
