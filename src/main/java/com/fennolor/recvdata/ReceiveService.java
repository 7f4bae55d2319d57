/*
 * Runs as a started service that takes system Bluetooth and storage broadcasts, and the app's own
 * control broadcasts, through one receiver. System events are re-sent under this class's short
 * action strings. Control actions drive a MyBluetooth instance for discovery and disconnect. A
 * CONNECTED state change starts StaticReceive on the streams of the open Bluetooth socket.
 * Registration and MyBluetooth are set up on the first start and released in onDestroy.
 */
package com.fennolor.recvdata;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.fennolor.base.InputStreamReader;
import com.fennolor.base.OutputStreamSender;
import com.fennolor.bluetooth.MyBluetooth;

import java.io.IOException;

public class ReceiveService extends Service{

	/**
	 * The first three are what the receiver re-sends for storage and Bluetooth-off events.
	 * ACTION_BLU_DISCONNECT holds the same string as BLU_ACTION_DISCONNECT, and ACTION_USER_EXIT
	 * is one of the control actions the receiver handles.
	 */
	public static final String ACTION_MEDIA_MOUNTED = "media_mounted";
	public static final String ACTION_MEDIA_EJECT = "media_eject";
	public static final String ACTION_BLUETOOH_OFF = "bluetooth_off";
	public static final String ACTION_BLUETOOH_ON = "bluetooth_on";
	public static final String ACTION_BLU_DISCONNECT = "disconnect";
	public static final String ACTION_USER_EXIT = "userexit";
	
	
	/**
	 * 蓝牙开始扫描通知服务。
	 */
	public static final String BLU_ACTION_STARTDISCOVERY = "startDiscovery";
	/**
	 * Control actions from other components. Discovery reads the int extra "device"; a state
	 * change reads the string extra "arg1".
	 */
	public static final String BLU_ACTION_STOPDISCOVERY = "stopDiscovery";
	public static final String BLU_ACTION_DISCONNECT = "disconnect";
	public static final String BLU_ACTION_STATE_CHANGE= "state_change";
	/** Signature-level, so only this app holds it; before Android 13 it keeps other apps' broadcasts out. */
	public static final String OWN_BROADCAST = "com.fennolor.Health.permission.OWN_BROADCAST";

	/** Registers a receiver for the app's own broadcasts: not exported on Android 13 and later, behind OWN_BROADCAST before. */
	public static void registerOwnReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter, OWN_BROADCAST, null);
		}
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A service that is already running keeps its receiver and its MyBluetooth.
		if (!isRegister) {
			init();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// MyBluetooth is created only in init, so it is still null if the service never reached
		// init.
		unregisterReceiver();
		if (myBluetooth!=null) {
			myBluetooth.disConnected();
		}
	}
	
	
	private void init(){
		registerReceiver();
		myBluetooth = new MyBluetooth(this);
	}
	
	private  MyBluetooth myBluetooth;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound, only started.
		return null;
	}
	
	
	boolean isRegister = false;
	private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			// One receiver serves three filters, so the branch is chosen by the action string
			// alone.
			String action = intent.getAction();
			
			//系统蓝牙开闭广播处理
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				//蓝牙断开
				if (intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE)==BluetoothAdapter.STATE_OFF) {
					// Only the off state is forwarded; every other Bluetooth state is ignored.
					sendBroadcast(ACTION_BLUETOOH_OFF);
				}
			//磁盘挂载广播发送
			}else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				//External storage media is mounted.接受扩展存储器挂载消息
				sendBroadcast(ACTION_MEDIA_MOUNTED);
			}else if (action.equals(Intent.ACTION_MEDIA_EJECT)){
				//External storage media is going to be ejected.扩展存储器将弹出
				sendBroadcast(ACTION_MEDIA_EJECT);
			}else if (action.equals(Intent.ACTION_MEDIA_REMOVED)) {
				//External storage media removed from SD card slot but mount point will still exist.扩展存储器被拔出
				sendBroadcast(ACTION_MEDIA_EJECT);
			}
			//开始扫描
			else if (action.equals(BLU_ACTION_STARTDISCOVERY)) {
				// The int extra "device" is passed to MyBluetooth unchanged.
				int device = intent.getExtras().getInt("device");
				myBluetooth.startDiscovery(device);
			}else if (action.equals(BLU_ACTION_STOPDISCOVERY)) {
				myBluetooth.stopDiscovery();
			}else if (action.equals(BLU_ACTION_DISCONNECT)||action.equals(BLU_ACTION_DISCONNECT)||action.equals(ACTION_USER_EXIT)) {
				System.out.println("断开连接 action:"+action);
				// Closes the connection first, then stops StaticReceive reading from it.
				myBluetooth.disConnected();
				startRece(false);
			}
			//蓝牙状态改变
			else if(action.equals(BLU_ACTION_STATE_CHANGE)){
				// Receiving starts only when "arg1" is exactly CONNECTED; any other value does
				// nothing.
				if ("CONNECTED".equals(intent.getExtras().getString("arg1"))) {
					startRece(true);
				}
			}
			//收到该广播后，停止pc100BLE扫描
			else if (action.equals("find_device")) {
				myBluetooth.stopDiscoveryPC100_BLE();
			}
			
		}
	};
	
	private void startRece(boolean isConnect){
		if (isConnect) {
			//开始接受数据
			try {
				if (MyBluetooth.bluSocket != null) {
					// The device class is looked up from the remote device's name, and the
					// socket's input and output streams are wrapped for StaticReceive. With no
					// socket, nothing starts; an IOException from a stream is only printed.
					StaticReceive.startReceive(this, MyBluetooth.getDeviceClass(MyBluetooth.bluSocket.getRemoteDevice().getName()), new InputStreamReader(MyBluetooth.bluSocket.getInputStream()), new OutputStreamSender(MyBluetooth.bluSocket.getOutputStream()));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else {
			// Called whether or not a receive was started.
			StaticReceive.StopReceive();
		}
	}
	
	
	private void registerReceiver(){
		//系统蓝牙开闭状态广播接受注册
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		this.registerReceiver(bluetoothReceiver, filter);
		//系统存储卡挂载广播接受注册
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter2.addAction(Intent.ACTION_MEDIA_EJECT);
		filter2.addAction(Intent.ACTION_MEDIA_REMOVED);
		// Storage broadcasts carry a file URI, and an IntentFilter without a data scheme would not
		// match them.
		filter2.addDataScheme("file");
		this.registerReceiver(bluetoothReceiver, filter2);
		//控制广播接受注册
		IntentFilter bluFilter = new IntentFilter();
		// Priority orders delivery only for ordered broadcasts.
		bluFilter.setPriority(Integer.MAX_VALUE);
		bluFilter.addAction(BLU_ACTION_STARTDISCOVERY);
		bluFilter.addAction(BLU_ACTION_STOPDISCOVERY);
		bluFilter.addAction(BLU_ACTION_DISCONNECT);
		bluFilter.addAction(ACTION_BLU_DISCONNECT);
		bluFilter.addAction(ACTION_USER_EXIT);
		bluFilter.addAction(BLU_ACTION_STATE_CHANGE);
		bluFilter.addAction("find_device");
		// Only the app's own broadcasts drive discovery, disconnect and receiving.
		registerOwnReceiver(this, bluetoothReceiver, bluFilter);
		// Set after all three registrations, so a later onStart on this instance skips init.
		isRegister = true;
	}
	
	private void unregisterReceiver(){
		if (isRegister) {
			// A single unregister removes the receiver from all three filters it was registered
			// with.
			this.unregisterReceiver(bluetoothReceiver);
		}
		isRegister = false;
	}
	
	private void sendBroadcast(String action) {
		// Sends a bare action with no extras, used to re-send system events.
		this.sendBroadcast(new Intent(action));
	}
	
	
}
