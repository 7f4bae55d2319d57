/*
 * BLE side of a device stand-in (test code): under Robolectric's shadows the device answers the
 * app's LE scan under its name and serves a GATT serial service (notify characteristic for the
 * device's frames, write characteristic for the app's commands), the one com.ble.service uses.
 */
package example.devices;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.ble.service.BLEHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

class BleLink {
	/** bytes per notification */
	private static final int MTU = 20;

	private DeviceStandIn mDevice;
	private BluetoothDevice device;
	private volatile boolean stopped;
	private volatile BluetoothGatt current;

	BleLink(DeviceStandIn standIn) {
		mDevice = standIn;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(String.format("00:15:83:01:%02X:%02X", standIn.name.length(),
				Math.abs(standIn.name.hashCode()) % 256));
		shadowOf(device).setName(standIn.name);
		shadowOf(device).setGattConnectionInterceptor(gatt -> accept(gatt));
		// answers each LE scan the app starts
		Thread t = new Thread(standIn.name + " advertising") {
			@Override
			public void run() {
				Set<BluetoothAdapter.LeScanCallback> answered = new HashSet<BluetoothAdapter.LeScanCallback>();
				while (!stopped) {
					for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(
							shadowOf(adapter).getLeScanCallbacks())) {
						if (answered.add(cb)) {
							// Each scan callback hears the device only once, with RSSI -50 and an
							// empty scan record, where Android passes the bytes of the received
							// advertisement.
							cb.onLeScan(device, -50, new byte[0]);
						}
					}
					try {
						sleep(50);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	void stop() {
		stopped = true;
		BluetoothGatt gatt = current;
		if (gatt != null) {
			shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
					BluetoothProfile.STATE_DISCONNECTED);
		}
	}

	/** The app's connectGatt: offer the service and connect. */
	private void accept(final BluetoothGatt gatt) {
		if (stopped) {
			return;
		}
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(BLEHelper.SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BLEHelper.NOTIFY_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(BLEHelper.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BLEHelper.WRITE_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(notify);
		service.addCharacteristic(write);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);

		final BluetoothGattCallback app = shadow.getGattCallback();
		final DeviceStandIn.Link link = new DeviceStandIn.Link() {
			@Override
			public synchronized void write(byte[] data) throws IOException {
				if (current != gatt) {
					throw new IOException("not connected");
				}
				for (int off = 0; off < data.length; off += MTU) {
					byte[] part = new byte[Math.min(MTU, data.length - off)];
					System.arraycopy(data, off, part, 0, part.length);
					notify.setValue(part);
					// Each 20-byte part reaches the app's onCharacteristicChanged at once, on the
					// thread that called write. Android instead delivers GATT callbacks on its own
					// Bluetooth binder thread.
					app.onCharacteristicChanged(gatt, notify);
				}
			}
		};
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				if (newState == BluetoothProfile.STATE_DISCONNECTED && current == gatt) {
					current = null;
					mDevice.sessionEnded(link);
				}
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				app.onDescriptorWrite(g, d, status);
				if (current != gatt) {
					current = gatt;
					mDevice.sessionStarted(link);
				}
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				try {
					mDevice.received(c.getValue());
				} catch (IOException e) {
					// the answer could not go out
				}
				app.onCharacteristicWrite(g, c, status);
			}
		});
		gatt.connect();
	}
}
