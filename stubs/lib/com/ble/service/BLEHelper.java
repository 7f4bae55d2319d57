/*
 * Stand-in for com.ble.service.BLEHelper of the BLE serial-link library the app was built with,
 * which is not available. Written from the app's calls, on android.bluetooth's GATT API.
 */
package com.ble.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * One GATT link used as a serial line: the device notifies its bytes on NOTIFY_UUID, the app
 * writes its bytes to WRITE_UUID, both in service SERVICE_UUID.
 */
public class BLEHelper {
	public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** bytes per write: the default ATT payload */
	private static final int MAX_WRITE = 20;

	private Context mContext;
	private BluetoothDevice mDevice;
	private BluetoothGatt mGatt;
	private BluetoothGattCharacteristic writeChar;
	private LinkedBlockingQueue<Byte> received = new LinkedBlockingQueue<Byte>();
	private Semaphore writeDone = new Semaphore(1);
	private volatile boolean ready;
	private volatile boolean closed;

	private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mGatt = gatt;
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				close();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(SERVICE_UUID);
			if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
				disconnect();
				return;
			}
			BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
			writeChar = service.getCharacteristic(WRITE_UUID);
			if (notify == null || writeChar == null || !gatt.setCharacteristicNotification(notify, true)) {
				disconnect();
				return;
			}
			BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD_UUID);
			if (cccd == null) {
				setReady();
				return;
			}
			cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			if (!gatt.writeDescriptor(cccd)) {
				disconnect();
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				setReady();
			} else {
				disconnect();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			if (value != null && NOTIFY_UUID.equals(characteristic.getUuid())) {
				for (byte b : value) {
					received.add(b);
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			writeDone.release();
		}
	};

	public BLEHelper(Context context, BluetoothDevice device) {
		mContext = context;
		mDevice = device;
	}

	void connect() {
		mGatt = mDevice.connectGatt(mContext, false, gattCallback);
		if (mGatt == null) {
			close();
		}
	}

	private void setReady() {
		ready = true;
		mContext.sendBroadcast(new Intent(BLEManager.ACTION_GATT_CONNECTED));
	}

	/** Bytes notified by the device since the last call, at most buf.length. */
	int read(byte[] buf) throws IOException {
		int n = 0;
		Byte b;
		while (n < buf.length && (b = received.poll()) != null) {
			buf[n++] = b;
		}
		if (n == 0 && closed) {
			throw new IOException("BLE link closed");
		}
		return n;
	}

	/** Writes data in pieces of MAX_WRITE bytes, each after the previous one was confirmed. */
	synchronized void write(byte[] data) throws IOException {
		for (int off = 0; off < data.length; off += MAX_WRITE) {
			if (!ready || closed) {
				throw new IOException("BLE link not ready");
			}
			byte[] part = new byte[Math.min(MAX_WRITE, data.length - off)];
			System.arraycopy(data, off, part, 0, part.length);
			try {
				if (!writeDone.tryAcquire(2, TimeUnit.SECONDS)) {
					throw new IOException("BLE write timed out");
				}
			} catch (InterruptedException e) {
				throw new IOException("BLE write interrupted");
			}
			writeChar.setValue(part);
			if (!mGatt.writeCharacteristic(writeChar)) {
				writeDone.release();
				throw new IOException("BLE write refused");
			}
		}
	}

	public void disconnect() {
		if (mGatt != null && !closed) {
			mGatt.disconnect();
		}
		close();
	}

	private synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		ready = false;
		if (mGatt != null) {
			mGatt.close();
		}
		mContext.sendBroadcast(new Intent(BLEManager.ACTION_GATT_DISCONNECTED));
	}
}
