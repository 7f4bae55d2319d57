/*
 * Stand-in for com.ble.service.BLEManager of the BLE serial-link library the app was built with,
 * which is not available. Written from the app's calls, on android.bluetooth's LE scan and GATT API.
 */
package com.ble.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Finds one BLE device and links to it. The link is BLEManager.mBleHelper; it reports
 * ACTION_GATT_CONNECTED once it can carry data, and ACTION_GATT_DISCONNECTED when it ends (or
 * when no device was found).
 */
public class BLEManager {
	public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	private static final long SCAN_TIME = 10000;

	public static BLEHelper mBleHelper;
	private static BluetoothDevice targetDevice;

	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private String[] mNames;
	private boolean scanning;

	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (scanning && matches(device.getName())) {
				stopScan();
				setTargetDevice(device);
				connect(device);
			}
		}
	};

	private Runnable scanTimeout = new Runnable() {
		@Override
		public void run() {
			if (scanning) {
				stopScan();
				mContext.sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}
	};

	public BLEManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static void setTargetDevice(BluetoothDevice device) {
		targetDevice = device;
	}

	public static BluetoothDevice getTargetDevice() {
		return targetDevice;
	}

	/**
	 * Links to the target device when its name contains one of names, otherwise scans up to 10 s
	 * for such a device.
	 */
	public void connect(String[] names) {
		mNames = names;
		if (targetDevice != null && matches(targetDevice.getName())) {
			connect(targetDevice);
			return;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.startLeScan(scanCallback)) {
			mContext.sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
			return;
		}
		scanning = true;
		mHandler.postDelayed(scanTimeout, SCAN_TIME);
	}

	private void connect(BluetoothDevice device) {
		mBleHelper = new BLEHelper(mContext, device);
		mBleHelper.connect();
	}

	private void stopScan() {
		scanning = false;
		mHandler.removeCallbacks(scanTimeout);
		BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
	}

	private boolean matches(String name) {
		if (name == null || mNames == null) {
			return false;
		}
		for (String n : mNames) {
			if (name.contains(n)) {
				return true;
			}
		}
		return false;
	}

	public void disconnect() {
		if (scanning) {
			stopScan();
		}
		if (mBleHelper != null) {
			mBleHelper.disconnect();
		}
	}
}
