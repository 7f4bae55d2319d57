/*
 * Hosts the device list and the measurement screens in one container, swapping fragments with
 * showFragment, and runs the connection lifecycle. A device picked in the list arrives as Handler
 * message 1. connectDevice then starts ReceiveService and sends a delayed discovery broadcast for
 * classic Bluetooth, starts a BLE connection through BLEManager, or falls back to the demo screen
 * when the phone has no Bluetooth adapter. connectReceiver turns service state broadcasts and GATT
 * events into toasts, the matching live screen, or a return to the list through backToMain. The
 * static fields let other screens reach the current user, this activity and the BLE link.
 */
package com.fennolor.Health;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ble.service.BLEManager;
import com.fennolor.bluetooth.MyBluetooth;
import com.fennolor.database.DemoMode;
import com.fennolor.database.SettingEdit;
import com.fennolor.net.MyDownLoadManager;
import com.fennolor.playback.CHOLPlaybackActivity;
import com.fennolor.playback.FilePlaybackActivity;
import com.fennolor.playback.GluPlaybackActivity;
import com.fennolor.playback.NibpPlaybackActivity;
import com.fennolor.playback.SpoSPlaybackActivity;
import com.fennolor.playback.TempPlaybackActivity;
import com.fennolor.playback.UAPlaybackActivity;
import com.fennolor.playback.WeightPlaybackActivity;
import com.fennolor.recvdata.ReceiveService;
import com.fennolor.recvdata.StaticReceive;
import com.fennolor.tools.MySpeech;
import com.fennolor.tools.PC200UpdateInfo;
import com.fennolor.tools.UpdateFirmwareDialog;
import com.fennolor.tools.VersionManager;
import com.fennolor.user.UserInfo;

import java.io.StringReader;
import java.util.Properties;

/**
 * 主页面：显示设备列表，连接设备后显示测量页面
 */
public class MainActivity extends AppCompatActivity {

    /** 当前用户，null表示未登录 */
    public static UserInfo userInfo;
    /**
     * Set to the newest instance in each onCreate.
     */
    public static Activity mContext;
    /**
     * True while a BLE link is up. It is set here on GATT connect and cleared here on a GATT
     * disconnect of a link this activity made, or by MainPC300 when its view is destroyed.
     */
    public static boolean bBLEConnected = false;
    /**
     * Replaced by a new BLEManager on each connectBLE call; MainPC300 uses it to disconnect.
     */
    public static BLEManager mManager;

    public MySpeech speech;
    public TextView tv_toolbarTitle;
    public Dialog devInfoDialog;

    /** 设备设置菜单的显示状态：0 SP-20，2 AP-20 */
    private final boolean[] devMenuShow = new boolean[3];

    /**
     * 0：语音播报结束；1：连接设备，arg1设备编码，arg2蓝牙类型，obj为设备位置
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 1 is acted on. msg.obj must be an Integer row and arg2 the Bluetooth
            // type, or the cast in this line fails.
            if (msg.what == 1) {
                connectDevice((Integer) msg.obj, msg.arg2);
            }
        }
    };

    public static String getUserID() {
        // Returns null when nobody is logged in, so callers must handle a null ID.
        return userInfo == null ? null : userInfo.userId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.maintoolbar);
        // The title is shown in tv_toolbarTitle instead, so the toolbar's own title is blanked.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        tv_toolbarTitle = (TextView) findViewById(R.id.tv_toolbarTitle);

        Intent intent = getIntent();
        // The logged-in user comes in as the serializable "username" extra, and a missing extra
        // means not logged in. The user directory is created only when a user is present.
        userInfo = (UserInfo) intent.getSerializableExtra("username");
        if (userInfo != null) {
            userInfo.createUserDir();
        }
        speech = MySpeech.getInstance(this);
        // Only a newVer extra of 1 starts a version check.
        if (intent.getIntExtra("newVer", 0) == 1) {
            new VersionManager(this).checkVer();
        }
        // Starts on the device list; selecting a device there reaches mHandler as message 1.
        showFragment(new MainContext());
        initConnect();
    }

    /** 切换主页面中的Fragment，每次使用新的实例 */
    public void showFragment(Fragment fragment) {
        // commitAllowingStateLoss lets the swap go through even after the state was saved, for
        // example when a broadcast arrives while the activity is in the background. The fragment
        // being replaced gets its onDestroyView, and that is where the live screens disconnect.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commitAllowingStateLoss();
    }

    /** 显示或隐藏设备设置菜单 */
    public void updateMenu(int index, boolean show) {
        // index must be 0 to 2. invalidateOptionsMenu makes onPrepareOptionsMenu run again with
        // the new flags.
        devMenuShow[index] = show;
        invalidateOptionsMenu();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // 设置页面可能改变了“显示尿酸”，菜单重新准备
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The device settings entry shows when flag 0 or flag 2 is set; flag 1 is not read here.
        menu.findItem(R.id.menu_device_setting).setVisible(devMenuShow[0] || devMenuShow[2]);
        // The UA playback entry follows the stored setting, which onRestart re-reads.
        menu.findItem(R.id.menu_ua).setVisible(SettingEdit.getSharedPre(this).isShowUA());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent();
        switch (item.getItemId()) {
            case R.id.menu_device_setting:
                intent.setClass(this, SettingDialogActivity.class);
                // isSP20 passes flag 0 as is, so when only flag 2 is set it is false.
                intent.putExtra("isSP20", devMenuShow[0]);
                break;
            case R.id.menu_user:
                // Without a logged-in user this item opens the login page, otherwise the user
                // centre.
                intent.setClass(this, userInfo == null ? StartUserLog.class : UserCenter.class);
                break;
            case R.id.menu_nibp:
                intent.setClass(this, NibpPlaybackActivity.class);
                break;
            case R.id.menu_spo2:
                intent.setClass(this, SpoSPlaybackActivity.class);
                break;
            case R.id.menu_glu:
                intent.setClass(this, GluPlaybackActivity.class);
                break;
            case R.id.menu_chol:
                intent.setClass(this, CHOLPlaybackActivity.class);
                break;
            case R.id.menu_temp:
                intent.setClass(this, TempPlaybackActivity.class);
                break;
            case R.id.menu_ua:
                intent.setClass(this, UAPlaybackActivity.class);
                break;
            case R.id.menu_weight:
                intent.setClass(this, WeightPlaybackActivity.class);
                break;
            case R.id.menu_spoc:
            case R.id.menu_ecg:
                intent.setClass(this, FilePlaybackActivity.class);
                // Both items share FilePlaybackActivity: DATAMODE is 5 for the ECG item and 4 for
                // the other.
                intent.putExtra("DATAMODE", item.getItemId() == R.id.menu_ecg ? 5 : 4);
                break;
            case R.id.menu_setting:
                intent.setClass(this, Setting.class);
                break;
            default:
                // Unhandled items go to the framework, so the intent below always has a component.
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        // getComponent is not null here because every handled case called setClass.
        if (intent.getComponent().getClassName().equals(StartUserLog.class.getName())) {
            // 登录页面的返回键退出程序，登录成功后重新打开主页面
            finish();
        }
        return true;
    }

    // ******************** 连接设备 ********************

    /** 固件升级信息所在的地址：pc100.properties / pc200.properties，键同PC200UpdateInfo的字段 */
    private static final String FIRMWARE_INFO_URL = "http://updates.example/firmware/";
    /** 正在连接的设备位置（MyBluetooth.bluetoothArray的行） */
    private int connectPosition = -1;
    /** BLE连接已发起，尚未连上 */
    private boolean bBLEConnecting = false;
    /** 本页面发起的BLE连接已连上（bBLEConnected由测量页面在离开时清除） */
    private boolean bBLELinked = false;
    /** 没有蓝牙时的演示设备 */
    private boolean bDemo = false;
    private DemoMode demoMode;

    /**
     * bBLEConnecting marks an attempt and bBLELinked an established link, so a GATT disconnect can
     * tell a failed attempt from a dropped link.
     */
    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ReceiveService.BLU_ACTION_STATE_CHANGE.equals(action)) {
                onStateChange(intent.getStringExtra("arg1"));
            } else if ("find_device".equals(action)) {
                // 经典扫描找到的PC-100为BLE设备，改由BLE连接
                connectPosition = 3;
                connectBLE();
            } else if (BLEManager.ACTION_GATT_CONNECTED.equals(action)) {
                // Only an attempt this activity started counts; a GATT connect with no pending
                // attempt is ignored.
                if (bBLEConnecting) {
                    bBLEConnecting = false;
                    bBLELinked = true;
                    bBLEConnected = true;
                    // Receiving starts before the live screen appears, and the list row serves as
                    // the model. For example, the find_device path sets row 3, which
                    // showLiveScreen maps to MainPC300.
                    StaticReceive.startReceive(BLEManager.mBleHelper, MainActivity.this, connectPosition);
                    showLiveScreen(connectPosition);
                }
            } else if (BLEManager.ACTION_GATT_DISCONNECTED.equals(action)) {
                // While still connecting, a disconnect means the device was not reached. After a
                // link, it means the link dropped, so receiving stops and the list comes back.
                if (bBLEConnecting) {
                    bBLEConnecting = false;
                    Toast.makeText(MainActivity.this, R.string.connect_notfound, Toast.LENGTH_LONG).show();
                } else if (bBLELinked) {
                    bBLELinked = false;
                    bBLEConnected = false;
                    StaticReceive.StopReceiveBLE();
                    backToMain();
                }
            } else if (ReceiveService.BLU_ACTION_DISCONNECT.equals(action)) {
                // The service's disconnect broadcast also returns to the list.
                backToMain();
            }
        }
    };

    private void initConnect() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ReceiveService.BLU_ACTION_STATE_CHANGE);
        filter.addAction(ReceiveService.BLU_ACTION_DISCONNECT);
        filter.addAction("find_device");
        filter.addAction(BLEManager.ACTION_GATT_CONNECTED);
        filter.addAction(BLEManager.ACTION_GATT_DISCONNECTED);
        // Only the app's own broadcasts change the link or start a BLE connection.
        ReceiveService.registerOwnReceiver(this, connectReceiver, filter);
        tv_toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title shows device information only while a live screen is up.
                if (!isMainShown()) {
                    showDevInfoDialog();
                }
            }
        });
    }

    /**
     * 连接MainContext所选的设备
     *
     * @param position bluetoothArray的行
     * @param btType   0 经典蓝牙，1 BLE，2 体重（仅在已有设备连接时到此）
     */
    private void connectDevice(int position, int btType) {
        // A selection made while a BLE attempt is pending is dropped, so this path does not
        // replace the pending attempt's BLEManager.
        if (bBLEConnecting) {
            // 上一次BLE连接尚在进行（最多扫描10秒）
            return;
        }
        // Stored before any branch, because connectBLE and the GATT handler read this row.
        connectPosition = position;
        // With no Bluetooth adapter the demo screen is shown instead. bDemo lets startDemo create
        // the DemoMode source once MainPCNW asks for it.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            // 没有蓝牙：显示演示设备的数据
            bDemo = true;
            showFragment(new MainPCNW());
            return;
        }
        // For classic devices the service is started first, and the discovery broadcast carries
        // the row as the "device" extra.
        if (btType == MainContext.bluetoothType_3) {
            startService(new Intent(this, ReceiveService.class));
            final Intent discovery = new Intent(ReceiveService.BLU_ACTION_STARTDISCOVERY);
            discovery.putExtra("device", position);
            // ReceiveService在启动后才注册接收器
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendBroadcast(discovery);
                }
            }, 500);
        } else if (btType == MainContext.bluetoothType_ble4) {
            connectBLE();
        } else {
            // Any other type only shows a toast.
            Toast.makeText(this, R.string.connect_devnotmate, Toast.LENGTH_LONG).show();
        }
    }

    private void connectBLE() {
        Toast.makeText(this, R.string.connect_connecting, Toast.LENGTH_SHORT).show();
        // Set before connect so that connectReceiver accepts the GATT broadcasts that follow.
        bBLEConnecting = true;
        mManager = new BLEManager(this);
        // connectPosition must be a valid row of MyBluetooth.bluetoothArray.
        mManager.connect(MyBluetooth.bluetoothArray[connectPosition]);
    }

    private void onStateChange(String state) {
        // The state string comes from the broadcast's "arg1" extra.
        if ("CONNECTED".equals(state)) {
            // ReceiveService按设备名选择解析类，页面也按设备名选择
            BluetoothDevice device = MyBluetooth.getConDevice();
            if (device != null) {
                // On the classic path the screen is chosen from the device name through
                // getDeviceClass, not from connectPosition.
                showLiveScreen(MyBluetooth.getDeviceClass(device.getName()));
            }
        } else if ("DISCOVERYING".equals(state)) {
            Toast.makeText(this, R.string.connect_searching, Toast.LENGTH_SHORT).show();
        } else if ("CONNECTING".equals(state)) {
            Toast.makeText(this, R.string.connect_connecting, Toast.LENGTH_SHORT).show();
        } else if ("CONNECT_FAIL".equals(state)) {
            Toast.makeText(this, R.string.connect_fail, Toast.LENGTH_LONG).show();
        } else if ("OPENING_FAIL".equals(state)) {
            Toast.makeText(this, R.string.bluetooth_open_fail, Toast.LENGTH_LONG).show();
        } else if ("DISCOVERYED".equals(state) && MyBluetooth.bluStatus == MyBluetooth.BLU_STATUS_NORMAL) {
            Toast.makeText(this, R.string.connect_notfound, Toast.LENGTH_LONG).show();
        }
    }

    /** 显示设备的测量页面 */
    private void showLiveScreen(int model) {
        // model is a device class code. 0, 1 and 5 use MainPCNW; 2 and 3 use MainPC300; 4 and 6
        // open MainPC80B as a separate activity, with the code as an extra; 8 uses MainAP20. Any
        // other code leaves the current screen as it is.
        switch (model) {
            case 0:
            case 1:
            case 5:
                showFragment(new MainPCNW());
                break;
            case 2:
            case 3:
                showFragment(new MainPC300());
                break;
            case 4:
            case 6:
                Intent intent = new Intent(this, MainPC80B.class);
                intent.putExtra("connectDevicePostion", model);
                startActivity(intent);
                break;
            case 8:
                showFragment(new MainAP20());
                break;
            default:
                break;
        }
    }

    private boolean isMainShown() {
        // The list counts as shown only when the fragment in main_content is a MainContext; an
        // empty container gives false.
        return getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof MainContext;
    }

    /** 回到设备列表，测量页面离开时自行断开设备 */
    private void backToMain() {
        // Demo data stops before the list returns. Replacing the live fragment triggers that
        // fragment's own disconnect.
        if (demoMode != null) {
            demoMode.shutDown();
            demoMode = null;
        }
        bDemo = false;
        // No new list fragment is made when the list is already shown.
        if (!isMainShown()) {
            showFragment(new MainContext());
        }
    }

    /** MainPCNW在没有蓝牙时以演示设备为数据源 */
    public void startDemo(Handler handler) {
        // Starts at most one DemoMode, and only in demo mode; backToMain and onDestroy shut it
        // down.
        if (bDemo && demoMode == null) {
            demoMode = new DemoMode(handler);
            demoMode.start();
        }
    }

    /** 设备信息，经典蓝牙连接的PC-100/PC-200可升级固件 */
    private void showDevInfoDialog() {
        // The versions come from StaticReceive's static fields.
        String msg = getString(R.string.main_dev_infos) + StaticReceive.mSoftVer + "\n"
                + getString(R.string.main_dev_infoh) + StaticReceive.mHardVer + "\n"
                + getString(R.string.main_dev_infoa) + StaticReceive.mAlgorithmVer;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.const_tip)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(msg)
                .setNegativeButton(R.string.main_device_info_close, null);
        BluetoothDevice device = MyBluetooth.getConDevice();
        final String name = device == null ? null : device.getName();
        // The upgrade button appears only when the connected classic device's name contains one of
        // the two model markers. The flag passed on is true for the first marker and false for the
        // second.
        if (name != null && (name.contains("PC-100") || name.contains("PC-200"))) {
            builder.setPositiveButton(R.string.update_firmware_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkFirmware(name.contains("PC-100"));
                }
            });
        }
        devInfoDialog = builder.show();
    }

    /** 从升级站点取得固件信息，再显示固件升级对话框 */
    private void checkFirmware(final boolean isPC100) {
        // The download runs off the main thread, and the result is handed back through
        // runOnUiThread.
        new Thread("firmware info") {
            @Override
            public void run() {
                PC200UpdateInfo info = null;
                try {
                    Properties p = new Properties();
                    // The downloaded text is parsed as properties. Missing version keys default to
                    // "0", fileUrl to null and updateInfo to empty.
                    p.load(new StringReader(MyDownLoadManager.downStringFile(
                            FIRMWARE_INFO_URL + (isPC100 ? "pc100.properties" : "pc200.properties"))));
                    info = new PC200UpdateInfo();
                    info.setHardwareV(Integer.parseInt(p.getProperty("hardwareV", "0")));
                    info.setSoftwareV(Integer.parseInt(p.getProperty("softwareV", "0")));
                    info.setLowHardwareV(Integer.parseInt(p.getProperty("lowHardwareV", "0")));
                    info.setLowSoftV(Integer.parseInt(p.getProperty("lowSoftV", "0")));
                    info.setFileUrl(p.getProperty("fileUrl"));
                    info.setUpdateInfo(p.getProperty("updateInfo", ""));
                } catch (Throwable e) {
                    e.printStackTrace();
                    info = null;
                }
                final PC200UpdateInfo result = info;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is skipped if the activity is finishing by the time the
                        // download ends.
                        if (isFinishing()) {
                            return;
                        }
                        if (result == null) {
                            Toast.makeText(MainActivity.this, R.string.network_network_notconnect, Toast.LENGTH_LONG).show();
                        } else {
                            new UpdateFirmwareDialog(MainActivity.this, result, isPC100);
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity only from the list; on a live screen it returns to the list.
        if (isMainShown()) {
            super.onBackPressed();
        } else {
            backToMain();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in initConnect; any demo source is shut down as well.
        unregisterReceiver(connectReceiver);
        if (demoMode != null) {
            demoMode.shutDown();
            demoMode = null;
        }
        super.onDestroy();
    }
}
