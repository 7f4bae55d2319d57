/*
 * Wraps the default Bluetooth adapter for classic device work: switching it on or off, listing
 * bonded devices, scanning and opening an RFCOMM socket. The adapter is null on a phone without
 * Bluetooth, and each method that uses it checks that first. A scan collects devices in
 * foundDevices through a receiver that discovery() registers and the finished broadcast removes.
 * connect() runs on its own thread and calls back from there, so callers must switch threads
 * before touching views.
 */
package com.fennolor.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Classic Bluetooth (RFCOMM, serial port profile) on the default adapter: bonded devices,
 * discovery, connect and disconnect. Results go to the IBluetoothCallBack.
 */
public class BluetoothOpertion
{
    private static final String TAG = "frf";
    /** Serial Port Profile */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Context mContext;
    private IBluetoothCallBack mCallBack;
    private BluetoothAdapter mAdapter;
    /**
     * Devices seen in the current scan; discovery() empties it, so each scan reports a device at
     * most once.
     */
    private List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
    /**
     * Lets discovery() register the receiver only once and unregister() remove it only when it is
     * registered.
     */
    private boolean isRegister = false;

    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A device can be reported more than once in one scan; contains relies on
                // BluetoothDevice equality by hardware address, so repeats never reach
                // onFindDevice.
                if (device != null && !foundDevices.contains(device))
                {
                    foundDevices.add(device);
                    mCallBack.onFindDevice(device);
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                // Unregistering before the callback lets onDiscoveryCompleted call discovery()
                // again, which then registers afresh.
                unregister();
                // A copy is passed so that the next discovery()'s clear() does not empty the list
                // the caller kept.
                mCallBack.onDiscoveryCompleted(new ArrayList<BluetoothDevice>(foundDevices));
            }
        }
    };

    public BluetoothOpertion(Context context, IBluetoothCallBack callBack)
    {
        mContext = context;
        mCallBack = callBack;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public Set<BluetoothDevice> getBondedDevices()
    {
        // Null, not an empty set, when the phone has no adapter.
        return mAdapter == null ? null : mAdapter.getBondedDevices();
    }

    public boolean isOpen()
    {
        return mAdapter != null && mAdapter.isEnabled();
    }

    public void open()
    {
        if (mAdapter != null)
        {
            // enable() only starts the switch; isOpen() can still be false right after it.
            mAdapter.enable();
        }
    }

    public void close()
    {
        if (mAdapter != null)
        {
            mAdapter.disable();
        }
    }

    /**
     * Starts a scan; every new device goes to onFindDevice, the end to onDiscoveryCompleted.
     */
    public void discovery()
    {
        if (mAdapter == null)
        {
            return;
        }
        foundDevices.clear();
        if (!isRegister)
        {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            mContext.registerReceiver(discoveryReceiver, filter);
            isRegister = true;
        }
        // A scan already running is cancelled so that startDiscovery begins a fresh one.
        if (mAdapter.isDiscovering())
        {
            mAdapter.cancelDiscovery();
        }
        mAdapter.startDiscovery();
    }

    public void stopDiscovery()
    {
        if (mAdapter != null)
        {
            mAdapter.cancelDiscovery();
        }
    }

    private void unregister()
    {
        if (isRegister)
        {
            mContext.unregisterReceiver(discoveryReceiver);
            isRegister = false;
        }
    }

    /**
     * Opens an RFCOMM socket to the device on a new thread; the result arrives by callback.
     */
    public void connect(final BluetoothDevice device)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                // A scan in progress slows the RFCOMM connection, so it is stopped first.
                stopDiscovery();
                BluetoothSocket socket = null;
                try
                {
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    mCallBack.onConnected(socket);
                }
                catch (IOException e)
                {
                    Log.e(TAG, "connect " + device.getAddress() + " failed: " + e.getMessage());
                    // socket is still null when createRfcommSocketToServiceRecord threw;
                    // disConnect returns early in that case.
                    disConnect(socket);
                    mCallBack.onConnectFail(e.getMessage());
                }
            }
        }.start();
    }

    public void disConnect(BluetoothSocket socket)
    {
        if (socket == null)
        {
            return;
        }
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
