/*
 * Stand-in for com.ble.service.SenderBLE of the BLE serial-link library the app was built with,
 * which is not available: the parsers' sender on a BLEHelper link.
 */
package com.ble.service;

import com.fennolor.base.Isender;

import java.io.IOException;

public class SenderBLE implements Isender {
	private BLEHelper mHelper;

	public SenderBLE(BLEHelper helper) {
		mHelper = helper;
	}

	@Override
	public void send(byte[] data) throws IOException {
		mHelper.write(data);
	}
}
