/*
 * Feeds byte chunks through FakeLink to the spot-check parser and checks the callbacks it makes.
 * It also runs the firmware updater against a loader that answers each command as soon as the
 * command is whole. Frames come from SendThread.frame, so their header, length and CRC match what
 * the parsers expect.
 */
package com.fennolor.SpotCheck;

import static com.fennolor.base.SendThread.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fennolor.base.BaseProtocol;
import com.fennolor.base.FakeLink;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpotCheckTest {
	private FakeLink link = new FakeLink();
	/**
	 * One link serves as both reader and sender, and the callback proxy records each call in
	 * link.calls for next to find.
	 */
	private SpotCheck spot = new SpotCheck(link, link, link.callBack(ISpotCheckCallBack.class));

	@After
	public void stop() {
		// Stops the parser so its threads do not outlive the test.
		spot.Stop();
	}

	@Test
	public void measurementsReachTheCallbacks() throws Exception {
		spot.Start();
		spot.QueryDeviceVer();
		assertArrayEquals(frame(0xF0, 0x81), link.nextSent(0xF0, 0x81));

		byte[] nibp = frame(0x40, 0x03, 0, 75, 93, 120, 0, 80, 1, 10);
		// The first chunk holds an unknown type, a bad-CRC frame and only the first six bytes of
		// the NIBP frame, its five header bytes and one payload byte. The rest of that frame opens
		// the next chunk, so the parser must keep the partial frame across reads.
		link.toApp.add(FakeLink.concat(frame(0x40, 0x7F), FakeLink.badCrc(frame(0x60, 0x01, 0, 0x42, 0x0E, 0, 0)),
				Arrays.copyOf(nibp, 6)));
		link.toApp.add(FakeLink.concat(Arrays.copyOfRange(nibp, 6, nibp.length), frame(0x70, 0x01, 55, 0, 0, 0),
				frame(0x30, 0x02, 1, 70, 1, 0x00, 0x08, 0xFF, 0x0F)));

		assertEquals("OnGetNIBPResult[false, 75, 93, 120, 80, 1, 10]", link.next("OnGetNIBPResult"));
		assertEquals("OnGetGlu[5.5, 0, 0]", link.next("OnGetGlu"));
		String ecg = link.next("OnGetECGRealTime");
		// The first argument is cut off so that only the fields after it are compared. The last
		// two payload bytes, low byte first, give 0x0FFF, which is 4095.
		assertEquals("70, true, 4095]", ecg.substring(ecg.indexOf(',') + 2));
	}

	@Test
	public void firmwareUpdateSendsTheImageInBlocks() throws Exception {
		byte[] image = new byte[200];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) i;
		}
		Loader loader = new Loader();
		// run() is called on this thread, so the updater has finished and all its callbacks are
		// recorded before the asserts.
		new IAP(loader.toApp, loader, new ByteArrayInputStream(image), IAP.MCUType.MAIN,
				link.callBack(IIAPCallBack.class)).run();

		assertEquals(Arrays.asList("onIAP_enter[]", "onIAP_start[]", "onIAP_programing[50]", "onIAP_programing[100]",
				"onIAP_check[ok]", "onIAP_end[]"), new ArrayList<String>(link.calls));
		// Data commands carry the image bytes between index 7 and the CRC, so the loader's copy
		// equals the image only if every block went out once and in order.
		assertArrayEquals(image, loader.written.toByteArray());
	}

	/** A device loader that answers each IAP command as it is written. */
	private static class Loader extends OutputStream {
		/**
		 * Image bytes collected from the data commands.
		 */
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		/**
		 * Bytes of the command being received; cleared after each complete frame.
		 */
		List<Byte> cmd = new ArrayList<Byte>();
		/**
		 * The answers, which the updater reads as its input stream.
		 */
		Answers toApp = new Answers();

		@Override
		public void write(int b) {
			cmd.add((byte) b);
			// checkIntactCnt returns 1 once the bytes held form one whole frame; until then each
			// byte is only kept.
			if (new BaseProtocol().checkIntactCnt(cmd) == 1) {
				// Index 4 is the type byte; its high bit is masked off so the answer carries the
				// plain type.
				int type = cmd.get(4) & 0x7F;
				if (type == 0x02) {
					for (int i = 7; i < cmd.size() - 1; i++) {
						written.write(cmd.get(i));
					}
					// A data command's two bytes after the type are echoed back, followed by a 0.
					toApp.add(frame(0x10, 0x02, cmd.get(5), cmd.get(6), 0));
				} else {
					// Any other command is answered with its type and a 0.
					toApp.add(frame(0x10, type, 0));
				}
				cmd.clear();
			}
		}
	}

	/**
	 * An InputStream that hands out answers only after they are added; read returns -1 when
	 * nothing is waiting instead of blocking.
	 */
	private static class Answers extends InputStream {
		private ByteArrayOutputStream pending = new ByteArrayOutputStream();
		private byte[] data = new byte[0];
		private int pos;

		void add(byte[] f) {
			pending.write(f, 0, f.length);
		}

		@Override
		public int available() {
			// Once the current bytes are used up, everything added since is moved in, so answers
			// added while the updater writes become readable on the next call.
			if (pos == data.length) {
				data = pending.toByteArray();
				pending.reset();
				pos = 0;
			}
			return data.length - pos;
		}

		@Override
		public int read() throws IOException {
			return available() > 0 ? data[pos++] & 0xFF : -1;
		}
	}
}
