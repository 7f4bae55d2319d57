/*
 * Runs a classic Bluetooth scan-and-connect cycle for groups of named devices and reports each
 * stage as a "state_change" broadcast. A caller picks a group index, and startDiscovery turns the
 * adapter on, waiting up to 10 s. It then tries bonded devices first, otherwise it scans. The
 * BluetoothOpertion callbacks then move the status along and connect to the first found device
 * whose name matches the group. Connection status, socket and operator are static and shared by
 * every instance, while the retry flags are kept per instance. A failed direct connect falls back
 * to one scan before CONNECT_FAIL is reported.
 */
package com.fennolor.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.ble.service.BLEManager;
import com.fennolor.bluetooth.ble.BLEOpertion;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MyBluetooth
{
    public static final int BLUETOOTH_MSG_OPENING = 0;
    /**
     * Static, so each new MyBluetooth replaces the operator used by all instances, and callbacks
     * then reach the newest instance.
     */
    private static BluetoothOpertion bluetoothOper;
    private Context mContext;

    /*
     * bluetoothArray 中的设备类别下标，-1 表示任意设备
     */
    public int conDeviceName = -1;

    /**
     * Set in onConnected and cleared on failure, disconnect or a new startDiscovery; getConDevice
     * reads the remote device from it.
     */
    public static BluetoothSocket bluSocket;

    public static boolean isConnected = false; // 连接状态
    public static final int BLU_STATUS_NORMAL = 0;
    public static final int BLU_STATUS_DISCOVERING = 1; // 扫描中
    public static final int BLU_STATUS_CONNECTING = 2; // 连接中
    public static final int BLU_STATUS_CONNECTED = 3; // 已连接
    private static final String TAG = "frf";

    /* 当前连接状态 */
    public static int bluStatus = BLU_STATUS_NORMAL;

    /**
     * Each row is one device group; matching is by substring, so getDeviceClass("PC-60NW-1")
     * checks row 0, then finds "PC-60NW" in row 1 and returns 1, never reaching row 5.
     */
    public static String[][] bluetoothArray = {
        {
            "SP-20", "PC-66B"
        },
        {
            "PC-60NW",
            "creative wireless",
            "PC-66C"
        },
        {
            "PC_300SNT", "PC-200"
        },
        {
            "PC-100"
        },
        {
            "PC80B"
        },
        {
            "POD", "PC-68B", "PC-60NW-1", "BabyMonitor", "BabyOximeter", "PC-60F", "OXY",
            "PC-60B"
        },
        {
            "H600"
        },
        {
            "eBody-Scale"
        },
        {
            "AP-20", "AP-10"
        }

    };

    /**
     * Compared by address in isExcludeDev to skip bonded devices during the direct-connect step.
     */
    private List<BluetoothDevice> excludeDev = new ArrayList<BluetoothDevice>();
    /**
     * Counts direct connects to bonded devices and is reset only by onConnected, so after two such
     * attempts without a connection startDiscovery goes straight to scanning.
     */
    int connectCnt = 0;
    /**
     * True once a scan has started, which makes onConnectFail report failure instead of scanning
     * again.
     */
    private boolean isDiscovery = false;// 是否第2次扫描
    private Timer openBluTimer;
    private boolean isOpenBluTimeOut = false;
    private BLEOpertion bleOpertion;
    private boolean isPC100_BLE;

    public MyBluetooth(Context context)
    {
        mContext = context;
        bluetoothOper = new BluetoothOpertion(mContext, new myBluetoothCallBack());
    }

    /**
     * The first argument is the intent action and the rest become extras "arg1", "arg2"…;
     * sendBroadcast("state_change", "CONNECTING") sets arg1 to "CONNECTING".
     */
    private void sendBroadcast(String... argus)
    {
        Intent intent = new Intent(argus[0]);
        for (int i = 1; i < argus.length; i++)
        {
            intent.putExtra("arg" + i, argus[i]);
        }
        mContext.sendBroadcast(intent);
    }

    /**
     * Runs on a new thread because openBluetooth can block for up to 10 s while polling the
     * adapter.
     */
    public void startDiscovery(int deviceName)
    {
        conDeviceName = deviceName;
        new Thread()
        {
            @Override
            public void run()
            {
                startDiscovery();
            }
        }.start();
    }

    /**
     * Does nothing unless the status is NORMAL, so a scan or connect already in progress is not
     * restarted.
     */
    public void startDiscovery()
    {
        if (bluStatus != BLU_STATUS_NORMAL)
        {
            return;
        }
        // Clears the old socket so getConDevice returns null until a new connection is made.
        bluSocket = null;
        // A PC-100 found by an earlier scan must not hide the end of this one.
        isPC100_BLE = false;
        // 打开蓝牙
        if (!openBluetooth())
        {
            // On timeout the timer has already broadcast OPENING_FAIL, and the status stays
            // NORMAL.
            return;
        }

        Set<BluetoothDevice> pairedDevices = bluetoothOper.getBondedDevices();
        if (pairedDevices != null && pairedDevices.size() > 0 && connectCnt < 2)
        {
            // 从已配对设备中优先直连,最多2次
            connectCnt++;
            for (BluetoothDevice device : pairedDevices)
            {
                Log.d(TAG, "bond->" + device.getName() + " ,conDeviceName->" + conDeviceName);
                // With group -1, checkName is always false, so no bonded device is chosen and the
                // code falls through to a scan.
                if (checkName(device.getName(), conDeviceName)
                    && !isExcludeDev(device))
                {
                    Log.d(TAG, "未搜索，从绑定设备蓝牙直连->1");
                    // Left false so that a failure of this direct connect triggers one fallback
                    // scan in onConnectFail.
                    isDiscovery = false;
                    bluStatus = BLU_STATUS_CONNECTING;
                    sendBroadcast("state_change", "CONNECTING");
                    bluetoothOper.connect(device);
                    return;
                }
            }
        }
        // The status is set before the scan starts so that a second startDiscovery call returns
        // early.
        bluStatus = BLU_STATUS_DISCOVERING;
        sendBroadcast("state_change", "DISCOVERYING");
        bluetoothOper.discovery();
        isDiscovery = true;
    }

    /**
     * Returns true at once if the adapter is already on. Otherwise it polls every 100 ms until the
     * adapter is on or the 10000 ms timer sets the timeout flag, and returns false only on
     * timeout.
     */
    private boolean openBluetooth()
    {
        // 打开蓝牙,10s超时
        isOpenBluTimeOut = false;
        if (!bluetoothOper.isOpen())
        {
            sendBroadcast("state_change", "OPENING");

            bluetoothOper.open();

            openBluTimer = new Timer();
            openBluTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    isOpenBluTimeOut = true;
                    sendBroadcast("state_change", "OPENING_FAIL");
                }

            }, 10000);

            while (!bluetoothOper.isOpen() && !isOpenBluTimeOut)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            // Cancelled after a successful open so that the timer does not later broadcast
            // OPENING_FAIL.
            openBluTimer.cancel();
        }
        return !isOpenBluTimeOut;
    }

    public void closeBluetooth()
    {
        if (bluetoothOper != null)
        {
            bluetoothOper.close();
        }
    }

    public void stopDiscovery()
    {
        // 发现状态才需要取消发现
        if (bluStatus == BLU_STATUS_DISCOVERING)
        {
            // Setting this makes a connect failure after the stop report CONNECT_FAIL rather than
            // start another scan.
            isDiscovery = true;
            bluStatus = BLU_STATUS_NORMAL;
            bluetoothOper.stopDiscovery();
        }
    }

    /**
     * Resets the status whatever it is, which also clears the CONNECTING state set when a
     * "PC-100:" device was handed to BLEManager.
     */
    public void stopDiscoveryPC100_BLE()
    {
        isDiscovery = true;
        bluStatus = BLU_STATUS_NORMAL;
        bluetoothOper.stopDiscovery();
    }

    // 检查是否是在排除的设备内
    private boolean isExcludeDev(BluetoothDevice dev)
    {
        if (excludeDev.size() > 0)
        {
            for (BluetoothDevice device : excludeDev)
            {
                if (device.getAddress().equals(dev.getAddress()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public void disConnected()
    {
        System.out.println("disConnected------------");
        // A no-op unless a socket exists and the state is connected; the status is left unchanged
        // in that case.
        if (bluSocket != null && isConnected == true)
        {
            isConnected = false;
            bluStatus = BLU_STATUS_NORMAL;
            bluetoothOper.disConnect(bluSocket);
            bluSocket = null;
        }
    }

    /**
     * A null or empty name, or an index outside the array (including -1), gives false; "PC-60NW-1"
     * with group 1 gives true through "PC-60NW".
     */
    public static boolean checkName(String devName, int deviceName)
    {
        if (!TextUtils.isEmpty(devName) && deviceName >= 0 && deviceName < bluetoothArray.length)
        {
            for (int i = 0; i < bluetoothArray[deviceName].length; i++)
            {
                if (devName.contains(bluetoothArray[deviceName][i]))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static BluetoothDevice getConDevice()
    {
        if (MyBluetooth.bluSocket != null)
        {
            return MyBluetooth.bluSocket.getRemoteDevice();
        }
        return null;
    }

    /**
     * The first group in array order that has a substring match wins; -1 means no match or an
     * empty name.
     */
    public static int getDeviceClass(String devName)
    {
        if (!TextUtils.isEmpty(devName))
        {
            for (int i = 0; i < bluetoothArray.length; i++)
            {
                for (int j = 0; j < bluetoothArray[i].length; j++)
                {
                    if (devName.contains(bluetoothArray[i][j]))
                    {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Receives BluetoothOpertion events and updates the shared static status.
     */
    private class myBluetoothCallBack implements IBluetoothCallBack
    {
        @Override
        public void onConnectFail(String failMsg)
        {
            Log.d(TAG, "--1 myBluetoothCallBack onConnectFail");
            bluSocket = null;
            bluStatus = BLU_STATUS_NORMAL;

            // True when this attempt came from a scan or followed a stop, so there is no further
            // retry.
            if (isDiscovery)// 已经进行了二次扫描重连仍然无法连接
            {
                Log.d(TAG, "sendEmptyMessage-->bluetooth_connectfail");
                sendBroadcast("state_change", "CONNECT_FAIL");
            }
            else
            {
                // A failed bonded-device connect gets one second chance through a full scan.
                Log.d(TAG, "-->2次扫描重连");
                bluStatus = BLU_STATUS_DISCOVERING;
                isDiscovery = true;
                sendBroadcast("state_change", "DISCOVERYING");
                bluetoothOper.discovery();
            }

        }

        @Override
        public void onConnected(BluetoothSocket bleSocket)
        {
            bluStatus = BLU_STATUS_CONNECTED;
            isConnected = true;
            bluSocket = bleSocket;
            isDiscovery = false;
            // Reset so the next startDiscovery may try bonded devices again.
            connectCnt = 0;
            sendBroadcast("state_change", "CONNECTED");
        }

        @Override
        public void onDiscoveryCompleted(List<BluetoothDevice> devList)
        {
            // 发现完成后，切换到未连接状态
            if (bluStatus != BLU_STATUS_CONNECTING
                && bluStatus != BLU_STATUS_CONNECTED)
            {
                bluStatus = BLU_STATUS_NORMAL;
            }
            // After a PC-100 BLE find, "find_device" was broadcast instead, so DISCOVERYED is not
            // sent.
            if(!isPC100_BLE)
            {
                sendBroadcast("state_change", "DISCOVERYED");
            }
        }

        @Override
        public void onFindDevice(BluetoothDevice device)
        {
            if (device != null)
            {
                String devName = device.getName();
                Log.d(TAG, "扫描后 onFindDevice,找到设备名:" + devName);
                // With group -1, every found device, whatever its name, leads to a connect call.
                if (conDeviceName != -1)
                {
                    // Names containing "PC-100:" are passed to BLEManager rather than connected
                    // here. CONNECTING blocks startDiscovery until stopDiscoveryPC100_BLE resets
                    // the status.
                    if (devName != null && devName.contains("PC-100:"))
                    {
                        isPC100_BLE = true;
                        BLEManager.setTargetDevice(device);
                        bluStatus = BLU_STATUS_CONNECTING;
                        mContext.sendBroadcast(new Intent("find_device"));
                    }
                    else if (checkName(devName, conDeviceName))
                    {
                        Log.d(TAG, "扫描后 onFindDevice ->connect " + devName + " ,conDeviceName:"
                            + conDeviceName);
                        isPC100_BLE = false;
                        bluStatus = BLU_STATUS_CONNECTING;
                        sendBroadcast("state_change", "CONNECTING");
                        bluetoothOper.connect(device);
                    }
                }
                else
                {
                    bluStatus = BLU_STATUS_CONNECTING;
                    sendBroadcast("state_change", "CONNECTING");
                    bluetoothOper.connect(device);
                }
            }
        }

        @Override
        public void onException(int timeout)
        {
            // Only code 1 is handled; any other value leaves the status unchanged and broadcasts
            // nothing.
            if (timeout == 1)// timeout
            {
                bluStatus = BLU_STATUS_NORMAL;
                sendBroadcast("state_change", "CONNECT_FAIL");
                Log.e(TAG, "-- onException -- timeout: " + timeout);
            }
        }

        @Override
        public void onConnectLocalDevice(BluetoothSocket callBackSocket)
        {

        }

    }

}
