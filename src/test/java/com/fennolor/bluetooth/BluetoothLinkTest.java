/*
 * Runs the Bluetooth paths end to end under Robolectric. A classic device is discovered, bonded
 * and connected, then talks to the oximeter parser over its socket streams. A BLE device is
 * connected through BLEManager and talks to the ECG parser. A second scan after one that found a
 * device must still report that discovery ended. Broadcasts are logged in events, and waitFor
 * polls that log while idling the main looper. MyBluetooth and BLEManager keep connection state in
 * static fields, which the tests read directly.
 */
package com.fennolor.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.ble.service.BLEManager;
import com.ble.service.ReaderBLE;
import com.ble.service.SenderBLE;
import com.fennolor.ap_sp_oximeter.AP_SP_Oximeter;
import com.fennolor.ap_sp_oximeter.ApSpSendCMDThread;
import com.fennolor.ap_sp_oximeter.IAP_SP_OximeterCallBack;
import com.fennolor.base.FakeLink;
import com.fennolor.base.InputStreamReader;
import com.fennolor.base.OutputStreamSender;
import com.fennolor.ecg.AnalyseData;
import com.fennolor.ecg.ECG;
import com.fennolor.ecg.IECGCallBack;

import example.devices.DeviceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The links with the device stand-ins, from connect to disconnect. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {
	private Context context = RuntimeEnvironment.getApplication();
	/**
	 * Broadcast log: each entry is the action plus, when present, a space and the arg1 extra.
	 */
	private List<String> events = new ArrayList<String>();
	/**
	 * Used only for its callback recorder; its link ends are not used here.
	 */
	private FakeLink calls = new FakeLink();
	private DeviceStandIn device;

	@After
	public void tearDown() {
		// Tests that pair no device leave this field null.
		if (device != null) {
			device.stop();
		}
	}

	@Test
	public void classicDeviceIsFoundBondedConnectedAndLeft() throws Exception {
		device = DeviceStandIn.pair("SP-20");
		listen("state_change");
		MyBluetooth bluetooth = new MyBluetooth(context);
		bluetooth.startDiscovery(0);
		await("state_change CONNECTED");
		// "state_change " is 13 characters, so substring(13) is the arg1 of the first state event,
		// which must be CONNECTING.
		assertEquals("CONNECTING", events.get(0).substring(13));
		assertEquals("SP-20", MyBluetooth.getConDevice().getName());

		// The parser reads and writes the connected socket's streams, so its frames travel to the
		// paired device and back.
		AP_SP_Oximeter oximeter = new AP_SP_Oximeter(new InputStreamReader(MyBluetooth.bluSocket.getInputStream()),
				new OutputStreamSender(MyBluetooth.bluSocket.getOutputStream()), calls.callBack(IAP_SP_OximeterCallBack.class));
		oximeter.Start();
		ApSpSendCMDThread.inquireVersion();
		ApSpSendCMDThread.sendEnalbePara_SpO2(1);
		assertEquals("onGetDeviceVer[1.2.3.4, 5.6, SP-20]", calls.next("onGetDeviceVer"));
		assertEquals("OnGetSpO2Param[98, 72, 2.5, true, 0, 0]", calls.next("OnGetSpO2Param"));

		oximeter.Stop();
		bluetooth.disConnected();
		assertFalse(MyBluetooth.isConnected);
		// The device side sees the link drop on its own thread, so this waits rather than checking
		// at once.
		waitFor(() -> !device.isLinked());
	}

	@Test
	public void bleDeviceIsScannedLinkedAndLeft() throws Exception {
		device = DeviceStandIn.pair("H600");
		// Both actions are registered up front, since the disconnect is awaited after the connect.
		listen(BLEManager.ACTION_GATT_CONNECTED, BLEManager.ACTION_GATT_DISCONNECTED);
		BLEManager manager = new BLEManager(context);
		manager.connect(MyBluetooth.bluetoothArray[6]);
		await(BLEManager.ACTION_GATT_CONNECTED);
		assertEquals("H600", BLEManager.getTargetDevice().getName());

		ECG ecg = new ECG(new ReaderBLE(BLEManager.mBleHelper), new SenderBLE(BLEManager.mBleHelper),
				calls.callBack(IECGCallBack.class, AnalyseData.IH600HR.class));
		ecg.Start();
		ecg.QueryDeviceVer();
		assertEquals("OnGetDeviceVer[1.0, 2.0, 3.0]", calls.next("OnGetDeviceVer"));
		assertEquals("onGetH600HR[72]", calls.next("onGetH600HR"));

		ecg.Stop();
		manager.disconnect();
		// Disconnect is reported by broadcast, so the device's link is checked only after that
		// broadcast arrives.
		await(BLEManager.ACTION_GATT_DISCONNECTED);
		assertFalse(device.isLinked());
	}

	/** A scan after one that found a PC-100 over BLE, and finds nothing, still ends with DISCOVERYED. */
	@Test
	public void aScanAfterAPc100BleFindEnds() throws Exception {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The device is made known to the shadow adapter and named before any scan sees it.
		BluetoothDevice pc100 = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(pc100).setName("PC-100:BLE");
		listen("state_change", "find_device");
		MyBluetooth bluetooth = new MyBluetooth(context);
		bluetooth.startDiscovery(3);
		// Found and finished broadcasts are sent only once the adapter reports discovering.
		waitFor(adapter::isDiscovering);
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pc100));
		await("find_device");
		bluetooth.stopDiscoveryPC100_BLE(); // as ReceiveService does on find_device
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Idling handles the first scan's finish before the second scan starts.
		shadowOf(Looper.getMainLooper()).idle();

		bluetooth.startDiscovery(3);
		waitFor(adapter::isDiscovering);
		// Nothing is found this time; only the finish broadcast arrives.
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		await("state_change DISCOVERYED");
		// Clearing the static target keeps the device found here out of later tests.
		BLEManager.setTargetDevice(null);
	}

	private void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String a : actions) {
			filter.addAction(a);
		}
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Broadcasts without arg1 are logged as the bare action.
				String arg = intent.getStringExtra("arg1");
				events.add(intent.getAction() + (arg == null ? "" : " " + arg));
			}
		}, filter);
	}

	private void await(String event) throws InterruptedException {
		waitFor(() -> events.contains(event));
	}

	/**
	 * Polls for up to 5 s. Each round idles the main looper so queued broadcasts reach the
	 * receivers, then sleeps 20 ms so other threads can progress.
	 */
	private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The condition is checked once more after the loop, and the event log becomes the failure
		// message.
		assertTrue(events.toString(), done.getAsBoolean());
	}
}
