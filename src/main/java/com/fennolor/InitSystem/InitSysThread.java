/*
 * Worker thread that runs the startup steps in order and then reports to the caller's Handler. It
 * copies the TTS data files from assets into a TTS directory under the root path and creates the
 * MySpeech instance. It then creates the root directory, opens the SQLManager, optionally checks
 * for a new version, and logs in the most recently stored user. Exactly one message (what = 1) is
 * sent at the very end, carrying the user in obj and the version result in its data Bundle. The
 * splash therefore waits for every step, including the network login.
 */
package com.fennolor.InitSystem;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fennolor.Health.R;
import com.fennolor.database.SQLManager;
import com.fennolor.database.SettingEdit;
import com.fennolor.net.NetWork;
import com.fennolor.tools.FileHelper;
import com.fennolor.tools.MySpeech;
import com.fennolor.tools.VersionManager;
import com.fennolor.user.UserInfo;
import com.fennolor.user.UserLogin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InitSysThread extends Thread {

    private Context context;
    private Handler mHandler;
    protected SQLManager sqlManager;
    private VersionManager verManager;
    private SettingEdit setting;
    private boolean isInsertDefaultUser = false;

    public InitSysThread(Context con, Handler mHandler) {

        this.mHandler = mHandler;
        context = con;
        verManager = new VersionManager(context);

        setting = SettingEdit.getSharedPre(context);

    }

    @Override
    public void run() {
        super.run();

        initTTS();

        Message m = new Message();
        Bundle val = new Bundle();
        // The value 1 is the only case WellCome's handler acts on.
        m.what = 1;

        FileHelper.createDir(FileHelper.getRootPath());
        sqlManager = SQLManager.getSQLManger(context);

        // When this is skipped, the Bundle stays empty and the receiver reads newVer as 0.
        if (setting.isAutoUpdate() && NetWork.isWifiConnected(context)) {
            val.putInt("newVer", verManager.haveNewVer());
        }

        if (isInsertDefaultUser && setting.isFirstRun()) {
            UserInfo ui = new UserInfo();
            ui.userName = context.getString(R.string.user_system_user);
            ui.password = "8888";
            ui.userId = "3";

            sqlManager.insertLoginUser(ui);
        }

        // If no user is stored, m.obj keeps its default of null and no login is attempted.
        UserInfo ui = sqlManager.getLoginUserLast();
        if (ui != null) {
            m.obj = ui;
            UserInfo[] u = new UserInfo[1];
            // u is an out parameter and u[0] is filled in by login; this code reads it only when
            // the result is RESULT_OK.
            // 帐号类型与登录页面相同：手机号为1，否则为邮箱5
            int result = UserLogin.login(ui, UserInfo.isMobileNO(ui.mobilePhone) ? 1 : 5, context, u);
            // 1：登录成功，2：登录失败，其他：保留上次登录的用户
            if (result == UserLogin.RESULT_OK) {
                // Both flags are set on the object returned by login before updateUser persists
                // it. The refreshed record, not the cached one, is then forwarded.
                u[0].isLastLogin = "Y";
                u[0].isLogined = "Y";
                System.out.println("----->" + u[0]);
                sqlManager.updateUser(u[0]);

                m.obj = u[0];
            } else if (result == UserLogin.RESULT_ERR) {
                // A definite login failure sends null, so the next screen starts without a user.
                m.obj = null;
            } else {
                m.obj = ui;
            }
        }
        m.setData(val);
        // Sent only after all the blocking work above has finished.
        mHandler.sendMessage(m);
    }

    /**
     * 初始化文本语音文件
     */
    private void initTTS(){
        //文本语音文件路径
        String path = FileHelper.getRootPath() + File.separator + "TTS";
        //创建目录
        FileHelper.createDir(path);
        // Every call passes isCover false, so each file is copied only when it is missing,
        // typically on the first run.
        copyFromAssetsToSdcard(false, "bd_etts_speech_female.dat", path + "/bd_etts_speech_female.dat");
        copyFromAssetsToSdcard(false, "bd_etts_speech_male.dat", path + "/bd_etts_speech_male.dat");
        copyFromAssetsToSdcard(false, "bd_etts_text.dat", path + "/bd_etts_text.dat");
        copyFromAssetsToSdcard(false, "english/bd_etts_speech_female_en.dat", path + "/bd_etts_speech_female_en.dat");
        copyFromAssetsToSdcard(false, "english/bd_etts_speech_male_en.dat", path + "/bd_etts_speech_male_en.dat");
        copyFromAssetsToSdcard(false, "english/bd_etts_text_en.dat", path + "/bd_etts_text_en.dat");
        //实例化MySpeech
        MySpeech.getInstance(context);
    }

    //将assets中的文本语音文件复制到sdcard中
    private void copyFromAssetsToSdcard(boolean isCover, String source, String dest){
        InputStream is = null;
        FileOutputStream fos = null;
        File file = new File(dest);
        // Because of the isCover check, this condition is equivalent to isCover || !file.exists().
        if (isCover || (!isCover && !file.exists())){//根据isCover判断是否需要覆盖，false表示只复制不存在的需要的文件
            try {
                is = context.getResources().getAssets().open(source);
                fos = new FileOutputStream(dest);
                byte[] buffer = new byte[1024];
                int size = 0;
                // read returns -1 at end of stream, which ends the loop. A 2500-byte asset is
                // written as chunks of 1024, 1024 and 452 bytes.
                while ((size = is.read(buffer, 0, 1024)) >= 0) {
                    fos.write(buffer, 0, size);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }catch (IOException e) {
                e.printStackTrace();
            }finally {
                // Each stream is closed in its own try, so a failure closing the output still lets
                // the asset stream close.
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (is != null) {
                        is.close();
                    }
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
    }
}
