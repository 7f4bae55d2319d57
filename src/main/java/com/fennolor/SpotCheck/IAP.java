package com.fennolor.SpotCheck;

import android.util.Log;

import com.fennolor.base.BaseProtocol;
import com.fennolor.base.SendThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Firmware update of a spot-check monitor over its classic link, while its SpotCheck is paused.
 * Frames as in SpotCheck; each step waits up to 3 s for the device's answer:
 * 
 * <pre>
 *   10/81 mcu                  enter the loader        -> 10/01 status (0 = ready)
 *   10/82 idxL idxH data(128)  one block of the image  -> 10/02 idxL idxH status (0 = written)
 *   10/83 s0 s1 s2 s3          image size, finish      -> 10/03 status (0 = image good)
 * </pre>
 */
public class IAP implements Runnable {
	private static final String TAG = "frf";
	private static final int ID_IAP = 0x10;
	private static final int BLOCK = 128;
	/**
	 * Milliseconds each request waits for its answer.
	 */
	private static final long WAIT = 3000;

	public enum MCUType {
		MAIN
	}

	private InputStream mIn;
	private OutputStream mOut;
	private InputStream mImage;
	private MCUType mType;
	private IIAPCallBack mCallBack;
	/**
	 * Bytes read but not yet taken as frames. The list is kept between requests, so frames after a
	 * matched answer are seen by the next request.
	 */
	private List<Byte> received = new ArrayList<Byte>();
	private BaseProtocol mProtocol = new BaseProtocol();

	public IAP(InputStream in, OutputStream out, InputStream image, MCUType type, IIAPCallBack callBack) {
		mIn = in;
		mOut = out;
		mImage = image;
		mType = type;
		mCallBack = callBack;
	}

	@Override
	public void run() {
		try {
			// The whole image is read first, so its size is known for the block count and the
			// finish command.
			byte[] image = readImage();
			if (request(SendThread.frame(ID_IAP, 0x81, mType.ordinal()), 0x01)[0] != 0) {
				mCallBack.onIAP_check("device refused the update");
				return;
			}
			mCallBack.onIAP_enter();
			mCallBack.onIAP_start();
			// Rounds up, e.g. 300 bytes give 3 blocks with 44 bytes in the last. An empty image
			// gives no blocks.
			int blocks = (image.length + BLOCK - 1) / BLOCK;
			for (int i = 0; i < blocks; i++) {
				int len = Math.min(BLOCK, image.length - i * BLOCK);
				int[] cmd = new int[len + 2];
				// The block index is sent low byte first.
				cmd[0] = i & 0xFF;
				cmd[1] = i >> 8;
				for (int j = 0; j < len; j++) {
					cmd[2 + j] = image[i * BLOCK + j];
				}
				byte[] answer = request(SendThread.frame(ID_IAP, 0x82, cmd), 0x02);
				if (answer[2] != 0) {
					mCallBack.onIAP_check("block " + i + " not written");
					return;
				}
				// Percent after each written block, e.g. 33, 66, 100 for three blocks.
				mCallBack.onIAP_programing((i + 1) * 100 / blocks);
			}
			int n = image.length;
			// The image size is sent in four bytes, low byte first.
			byte[] answer = request(SendThread.frame(ID_IAP, 0x83, n, n >> 8, n >> 16, n >> 24), 0x03);
			mCallBack.onIAP_check(answer[0] == 0 ? "ok" : "image check failed");
		} catch (IOException e) {
			Log.e(TAG, "IAP: " + e.getMessage());
			mCallBack.onIAP_check(e.getMessage());
		} finally {
			try {
				mImage.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mCallBack.onIAP_end();
		}
	}

	private byte[] readImage() throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		// read returns -1 at the end of the stream, which ends the loop.
		while ((n = mImage.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** Sends cmd and returns the payload of the device's IAP answer of the given type. */
	private byte[] request(byte[] cmd, int type) throws IOException {
		mOut.write(cmd);
		mOut.flush();
		long end = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < end) {
			int avail = mIn.available();
			if (avail > 0) {
				byte[] buf = new byte[avail];
				int n = mIn.read(buf);
				for (int i = 0; i < n; i++) {
					received.add(buf[i]);
				}
				int frames = mProtocol.checkIntactCnt(received);
				for (int f = 0; f < frames; f++) {
					// The length byte counts everything after itself, so a frame is len + 4 bytes;
					// e.g. len 3 gives 7 bytes with a 1-byte payload. Clearing the sub-list
					// removes the frame from received.
					List<Byte> head = received.subList(0, (received.get(3) & 0xFF) + 4);
					byte[] frame = new byte[head.size()];
					for (int j = 0; j < frame.length; j++) {
						frame[j] = head.get(j);
					}
					head.clear();
					// other frames the device still sends are passed over
					if ((frame[2] & 0xFF) == ID_IAP && frame[4] == type) {
						// The payload starts after the type byte and stops before the CRC byte.
						byte[] payload = new byte[frame.length - 6];
						System.arraycopy(frame, 5, payload, 0, payload.length);
						return payload;
					}
				}
			} else {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// An interrupt ends the update as an IO failure.
					throw new IOException("interrupted");
				}
			}
		}
		throw new IOException("no answer from the device");
	}
}
