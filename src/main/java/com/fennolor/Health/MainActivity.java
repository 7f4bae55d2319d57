package com.fennolor.Health;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.ble.service.BLEManager;
import com.fennolor.tools.MySpeech;
import com.fennolor.tools.VersionManager;
import com.fennolor.user.UserInfo;

/**
 * 主页面：显示设备列表，连接设备后显示测量页面
 */
public class MainActivity extends AppCompatActivity {

    /** 当前用户，null表示未登录 */
    public static UserInfo userInfo;
    public static Activity mContext;
    public static boolean bBLEConnected = false;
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
        }
    };

    public static String getUserID() {
        return userInfo == null ? null : userInfo.userId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.maintoolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        tv_toolbarTitle = (TextView) findViewById(R.id.tv_toolbarTitle);

        Intent intent = getIntent();
        userInfo = (UserInfo) intent.getSerializableExtra("username");
        if (userInfo != null) {
            userInfo.createUserDir();
        }
        speech = MySpeech.getInstance(this);
        if (intent.getIntExtra("newVer", 0) == 1) {
            new VersionManager(this).checkVer();
        }
        showFragment(new MainContext());
    }

    /** 切换主页面中的Fragment，每次使用新的实例 */
    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commitAllowingStateLoss();
    }

    /** 显示或隐藏设备设置菜单 */
    public void updateMenu(int index, boolean show) {
        devMenuShow[index] = show;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_device_setting).setVisible(devMenuShow[0] || devMenuShow[2]);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
