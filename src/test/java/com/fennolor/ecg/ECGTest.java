/*
 * Feeds frames to the ECG parser through FakeLink or a reader lambda and checks the callbacks. A
 * recorded-file request is accepted and its packets are joined, and a packet out of order ends the
 * transfer. A measuring frame's samples are decoded, a long stream of frames all arrives, and
 * heart-rate and wave frames reach their callbacks. The callback proxy also implements
 * AnalyseData.IH600HR, so heart-rate calls are recorded too.
 */
package com.fennolor.ecg;

import static com.fennolor.base.SendThread.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fennolor.base.BaseDate;
import com.fennolor.base.FakeLink;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class ECGTest {
	private FakeLink link = new FakeLink();
	private ECG ecg = new ECG(link, link, link.callBack(IECGCallBack.class, AnalyseData.IH600HR.class));

	@After
	public void stop() {
		ecg.Stop();
	}

	@Test
	public void aRecordedFileArrivesWholeAfterItsRequestIsAccepted() throws Exception {
		ecg.Start();
		// The first six payload bytes become the colon-separated address. 0x80 shows up as 128 in
		// the callback, followed by 1 and then the name bytes.
		byte[] request = frame(0x80, 0x01, 0, 1, 2, 3, 4, 5, 0x80, 1, 'P', 'C', '8', '0', 'B');
		byte[] second = frame(0x80, 0x05, 1, 1, 130, 131);
		// The bad-CRC packet and the unknown type 0x7A come before packet 0, so both must be
		// skipped without breaking the transfer; packet 1 is split after its five header bytes.
		link.toApp.add(FakeLink.concat(request, FakeLink.badCrc(frame(0x80, 0x05, 0, 0, 9)), frame(0x80, 0x7A, 1),
				frame(0x80, 0x05, 0, 0, 128, 129), Arrays.copyOf(second, 5)));
		link.toApp.add(Arrays.copyOfRange(second, 5, second.length));

		assertEquals("OnGetRequest[00:01:02:03:04:05, PC80B, 128, 1]", link.next("OnGetRequest"));
		// The parser answers the request by itself with this frame, and nextSent matches it by id
		// and type.
		assertArrayEquals(frame(0x80, 0x81, 1), link.nextSent(0x80, 0x81));
		// The prefix includes the value, so earlier progress calls are skipped until the progress
		// reaches 2.
		assertEquals("OnGetFileProgress[2]", link.next("OnGetFileProgress[2]"));
		// The file holds both packets' payloads after their first two bytes, in packet order.
		assertEquals("OnGetFileTransmit[1, [128, 129, 130, 131]]", link.next("OnGetFileTransmit"));
	}

	@Test
	public void aPacketOutOfOrderBreaksTheFileOff() throws Exception {
		ecg.Start();
		// The first packet is numbered 1 instead of 0, so the transfer ends with 3 and an empty
		// list.
		link.toApp.add(FakeLink.concat(frame(0x80, 0x01, 0, 1, 2, 3, 4, 5, 0, 1), frame(0x80, 0x05, 1, 0, 128)));
		assertEquals("OnGetFileTransmit[3, []]", link.next("OnGetFileTransmit"));
	}

	@Test
	public void pc80bMeasuringFrameCarries12BitSamples() {
		BaseDate.ECGData[] wave = new BaseDate.ECGData[1];
		// A proxy that keeps only the wave argument of OnGetRealTimeMeasure.
		IECGCallBack cb = (IECGCallBack) Proxy.newProxyInstance(IECGCallBack.class.getClassLoader(),
				new Class<?>[] { IECGCallBack.class }, (proxy, m, args) -> {
					if (m.getName().equals("OnGetRealTimeMeasure")) {
						wave[0] = (BaseDate.ECGData) args[1];
					}
					return null;
				});
		// st tp hr pw gain n, then the samples 0x0800 and 0x0BC0 as wL wH
		new AnalyseData(cb, null).onFrame(0x80, 0x03, new byte[] { 0, 2, 75, 3, 2, 7, 0x00, 0x08, (byte) 0xC0, 0x0B });
		assertEquals(7, wave[0].frameNum);
		assertEquals(2, wave[0].data.size());
		// Samples are low byte first: 0x00, 0x08 gives 0x0800, which is 2048, and 0xC0, 0x0B gives
		// 0x0BC0, which is 3008.
		assertEquals(2048, wave[0].data.get(0).data);
		assertEquals(3008, wave[0].data.get(1).data);
	}

	/** Frames that arrive while earlier ones are being taken off the buffer all reach the callback. */
	@Test
	public void framesArrivingDuringParsingAllArrive() throws Exception {
		final byte[] hr = frame(0x81, 0x01, 72);
		// The burst counter sits in an array so the lambda can decrement it.
		final int[] bursts = { 400 };
		// 73 frames every 5 ms, so that the reader appends while the parser takes frames
		ECG device = new ECG(buf -> {
			if (bursts[0] == 0) {
				return 0;
			}
			bursts[0]--;
			LockSupport.parkNanos(5000000);
			for (int i = 0; i < 73; i++) {
				// Each read fills the buffer with 73 copies of the 7-byte heart-rate frame, 511
				// bytes in all.
				System.arraycopy(hr, 0, buf, i * hr.length, hr.length);
			}
			// After 400 bursts the reader returns 0, meaning no bytes.
			return 73 * hr.length;
		}, link, link.callBack(IECGCallBack.class, AnalyseData.IH600HR.class));
		device.Start();
		try {
			// 400 bursts of 73 frames give 29200 calls; each must come within next's 3 s, so a
			// lost frame fails the test.
			for (int i = 0; i < 400 * 73; i++) {
				assertEquals("onGetH600HR[72]", link.next("onGetH600HR"));
			}
		} finally {
			// Stopped in finally so the parser's threads end even when an assert fails.
			device.Stop();
		}
	}

	@Test
	public void h600WaveAndHeartRate() throws Exception {
		ecg.Start();
		link.toApp.add(FakeLink.concat(frame(0x81, 0x01, 72), frame(0x81, 0x03, 1, 0x00, 0x08, 0x10, 0x08)));
		assertEquals("onGetH600HR[72]", link.next("onGetH600HR"));
		String wave = link.next("OnGetRealTimeMeasure");
		// Only the start and end of the wave callback's text are compared; the end holds 72, the
		// value the heart-rate frame carries.
		assertTrue(wave, wave.startsWith("OnGetRealTimeMeasure[true, ") && wave.endsWith(", 0, 72, 0, 0]"));
	}
}
