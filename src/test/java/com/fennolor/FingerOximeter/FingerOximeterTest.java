/*
 * Drives FingerOximeter over a FakeLink. The link is both its input and its output, and it records
 * calls on the two callback interfaces. The tests check the bytes sent, the callbacks decoded from
 * incoming frames, and the report of a lost link.
 */
package com.fennolor.FingerOximeter;

import static com.fennolor.base.SendThread.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fennolor.base.FakeLink;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FingerOximeterTest {
	private FakeLink link = new FakeLink();
	private FingerOximeter finger = new FingerOximeter(link, link,
			link.callBack(IFingerOximeterCallBack.class, IPC60FCallBack.class));

	@After
	public void stop() {
		finger.Stop();
	}

	@Test
	public void framesReachTheCallbacks() throws Exception {
		finger.Start();
		finger.SetWaveAction(true);
		assertArrayEquals(frame(0x0F, 0x85, 1), link.nextSent(0x0F, 0x85));

		byte[] param = frame(0x0F, 0x01, 97, 66, 0, 31, 0, 2, 29);
		// A frame with a bad CRC and a 0x6E frame arrive first, and the 0x01 frame is cut after
		// four bytes across two reads. The assertions below therefore show that decoding resumes
		// across chunks and that the corrupted frame gives no earlier OnGetSpO2Param.
		link.toApp.add(FakeLink.concat(FakeLink.badCrc(frame(0x0F, 0x01, 1, 1, 0, 1, 2, 0, 0)), frame(0x0F, 0x6E, 5),
				Arrays.copyOf(param, 4)));
		link.toApp.add(FakeLink.concat(Arrays.copyOfRange(param, 4, param.length), frame(0x0F, 0x03, 1, 3, 96, 70, 0)));

		assertEquals("OnGetSpO2Param[97, 66, 3.1, true, 0, 2.9, 2]", link.next("OnGetSpO2Param"));
		assertEquals("onGetWorkStatus_60F[1, 3, 96, 70]", link.next("onGetWorkStatus_60F"));
	}

	@Test
	public void aLostLinkIsReportedOnce() throws Exception {
		finger.Start();
		link.broken = true;
		assertEquals("OnConnectLose[]", link.next("OnConnectLose"));
		assertNull(link.next("OnConnectLose"));
	}
}
