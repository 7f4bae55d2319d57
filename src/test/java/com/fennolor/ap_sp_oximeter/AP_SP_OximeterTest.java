/*
 * Runs the pulse oximeter parser over FakeLink. A version command must leave as exact bytes.
 * Chunks holding a bad CRC, an unknown type and a split frame must still yield the wave, parameter
 * and version callbacks. A second test sets the link broken before Start and expects the
 * lost-connection callback.
 */
package com.fennolor.ap_sp_oximeter;

import static com.fennolor.base.SendThread.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fennolor.base.FakeLink;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AP_SP_OximeterTest {
	private FakeLink link = new FakeLink();
	private AP_SP_Oximeter oximeter = new AP_SP_Oximeter(link, link, link.callBack(IAP_SP_OximeterCallBack.class));

	@After
	public void stop() {
		oximeter.Stop();
	}

	@Test
	public void commandsAndFramesGoThroughTheLink() throws Exception {
		oximeter.Start();
		ApSpSendCMDThread.inquireVersion();
		// These are the same bytes whose CRC BaseProtocolTest checks.
		assertArrayEquals(new byte[] { (byte) 0xAA, 0x55, (byte) 0xF0, 0x02, (byte) 0x81, 0x19 },
				link.nextSent(0xF0, 0x81));

		byte[] param = frame(0x0F, 0x01, 98, 72, 0, 25, 0, 0);
		// a frame with a bad CRC, an unknown type right before a wave frame, then a frame split
		// across two reads
		link.toApp.add(FakeLink.concat(FakeLink.badCrc(frame(0x0F, 0x01, 50, 60, 0, 10, 2, 0)),
				frame(0x0F, 0x7E, 1, 2, 3), frame(0x0F, 0x02, 0x85, 0x10), Arrays.copyOf(param, 7)));
		link.toApp.add(Arrays.copyOfRange(param, 7, param.length));

		// Each wave object prints as its class name, an @ and a hash, so counting "Wave@" counts
		// the samples: two, from the wave frame's two payload bytes.
		assertEquals(2, link.next("onGetSpo2Wave").split("Wave@").length - 1);
		// The 25 in the parameter frame appears as 2.5.
		assertEquals("OnGetSpO2Param[98, 72, 2.5, true, 0, 0]", link.next("OnGetSpO2Param"));
		assertEquals("onGetDeviceVer[1.2.3.4, 5.6, SP-20]",
				push(frame(0xF0, 0x01, 0x12, 0x34, 0x56, 'S', 'P', '-', '2', '0'), "onGetDeviceVer"));
	}

	@Test
	public void aFailedHeartbeatIsALostLink() throws Exception {
		// With broken set, every read and send on the link throws IOException.
		link.broken = true;
		oximeter.Start();
		assertEquals("OnConnectLose[]", link.next("OnConnectLose"));
	}

	/**
	 * Queues one frame, then waits up to 3 s for the first recorded call whose text starts with
	 * call.
	 */
	private String push(byte[] frame, String call) throws InterruptedException {
		link.toApp.add(frame);
		return link.next(call);
	}
}
