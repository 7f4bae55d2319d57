/*
 * Stand-in for com.ble.service.ReaderBLE of the BLE serial-link library the app was built with,
 * which is not available: the parsers' reader on a BLEHelper link.
 */
package com.ble.service;

import com.fennolor.base.Ireader;

import java.io.IOException;

public class ReaderBLE implements Ireader {
	private BLEHelper mHelper;

	public ReaderBLE(BLEHelper helper) {
		mHelper = helper;
	}

	@Override
	public int read(byte[] buf) throws IOException {
		return mHelper.read(buf);
	}
}
