package com.fennolor.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.List;

/**
 * Results of BluetoothOpertion; all of them arrive on a background or receiver thread.
 */
public interface IBluetoothCallBack
{
    /**
     * The message of the connect exception, which may be null.
     */
    void onConnectFail(String failMsg);

    /**
     * The socket is already connected; BluetoothOpertion keeps no reference to it.
     */
    void onConnected(BluetoothSocket socket);

    /**
     * A copy, not the list BluetoothOpertion keeps.
     */
    void onDiscoveryCompleted(List<BluetoothDevice> devList);

    /** Once per device found by a scan. */
    void onFindDevice(BluetoothDevice device);

    /** code 1 = time out */
    void onException(int code);

    void onConnectLocalDevice(BluetoothSocket socket);
}
