package com.fennolor.base;

import com.fennolor.tools.BaseThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Reader thread of the connected device: appends every received byte to originalData, where the
 * parser thread takes whole frames from the head. One device is connected at a time, so the
 * buffer is shared by all parsers.
 */
public class Receive extends BaseThread {
	/** received bytes not parsed yet (a Vector: this thread appends while the parser removes) */
	public static final Vector<Byte> originalData = new Vector<Byte>();

	private Ireader mReader;
	private Runnable mOnLost;

	/**
	 * @param onLost
	 *            run when the link fails while the thread is not stopped; may be null
	 */
	public Receive(Ireader reader, Runnable onLost) {
		mReader = reader;
		mOnLost = onLost;
	}

	@Override
	public void run() {
		// At most 512 bytes per read; anything more is taken on the next pass.
		byte[] buf = new byte[512];
		try {
			while (!stop) {
				synchronized (this) {
					if (pause) {
						wait();
					}
				}
				int n = mReader.read(buf);
				// Checked after the read so bytes read after stop are not added to the shared
				// buffer.
				if (stop) {
					break;
				}
				if (n > 0) {
					// Copied first so the lock is held only for one addAll.
					List<Byte> bytes = new ArrayList<Byte>(n);
					for (int i = 0; i < n; i++) {
						bytes.add(buf[i]);
					}
					synchronized (originalData) { // the lock FrameParser takes frames under
						originalData.addAll(bytes);
					}
				} else {
					// read never blocks, so an empty read waits 20 ms before trying again.
					sleep(20);
				}
			}
		} catch (IOException e) {
			// A failure after stop is set is not reported as a lost link.
			if (!stop && mOnLost != null) {
				mOnLost.run();
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}
}
