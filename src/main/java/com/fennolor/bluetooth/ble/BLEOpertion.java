package com.fennolor.bluetooth.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Bluetooth low energy checks.
 */
public class BLEOpertion
{
    /**
     * True when the phone has a Bluetooth adapter and supports Bluetooth low energy.
     */
    public static boolean isCanUseBLE(Context context)
    {
        // The adapter is checked first, so a phone without Bluetooth returns false without asking
        // the package manager.
        return BluetoothAdapter.getDefaultAdapter() != null
            && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
