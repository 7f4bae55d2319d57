/*
 * Shows a dialog that compares the device's firmware versions, read from StaticReceive, with the
 * server's PC200UpdateInfo and can download and flash new firmware over the Bluetooth socket. The
 * constructor builds and shows the dialog at once. Pressing Yes starts a thread that downloads the
 * image and posts the result to the handler. Message 1 opens the file, pauses StaticReceive and
 * runs IAP on its own thread over the socket's streams. IAPCallBack then reports progress, resumes
 * StaticReceive and closes the dialog. Because the dialog cannot be cancelled and the buttons are
 * hidden during an update, only the handler or the callback closes it.
 */
package com.fennolor.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.Health.R;
import com.fennolor.SpotCheck.IAP;
import com.fennolor.SpotCheck.IIAPCallBack;
import com.fennolor.bluetooth.MyBluetooth;
import com.fennolor.net.MyHttpClient;
import com.fennolor.recvdata.StaticReceive;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UpdateFirmwareDialog implements View.OnClickListener {

    private Activity mContext;

    private TextView tv_proData;
    private PC200UpdateInfo info;
    private Button btn_yes, btn_no;
    private boolean isPC100;
    private ProgressBar mProgressBar;
    private static final String TAG = "frf";
    private AlertDialog mDialog;
    /**
     * A Handler made with no Looper binds to the constructing thread, so its messages run there: 1
     * carries the downloaded path, 2 a progress value in arg1, and 3 signals a failed download.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String downloadPath = (String) msg.obj;
                    FileInputStream inputFile;
                    try {
                        inputFile = new FileInputStream(downloadPath);
                        // Without an open Bluetooth socket there is nothing to flash, so the
                        // dialog is simply closed.
                        if (MyBluetooth.bluSocket != null) {
                            // StaticReceive is paused here and resumed in onIAP_end, so the pause
                            // spans the time IAP holds the socket's streams.
                            StaticReceive.Pause();
                            InputStream ins = MyBluetooth.bluSocket.getInputStream();
                            OutputStream outs = MyBluetooth.bluSocket.getOutputStream();
                            // The IAP runnable does the transfer on its own thread and reports
                            // back through IAPCallBack.
                            IAP iap = new IAP(ins, outs, inputFile, IAP.MCUType.MAIN, new IAPCallBack());
                            new Thread(iap).start();
                        } else {
                            mDialog.dismiss();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        mDialog.dismiss();
                    } catch (IOException e) {
                        e.printStackTrace();
                        mDialog.dismiss();
                    }
                    break;
                case 2:
                    int progress = msg.arg1;
                    tv_proData.setText(progress + "/100");
                    mProgressBar.setProgress(progress);
                    // At 100 the update is finished, so a toast is shown and the dialog closes.
                    if (progress == 100) {
                        Toast.makeText(mContext, R.string.update_complete, Toast.LENGTH_LONG).show();
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }
                    }
                    break;
                case 3:
                    Toast.makeText(mContext, R.string.download_mcu_exception, Toast.LENGTH_SHORT).show();
                    // Both buttons are gone and the dialog cannot be cancelled, so it closes here.
                    mDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Receives IAP's events; text and toast updates in onIAP_programing are moved onto the UI
     * thread with runOnUiThread.
     */
    class IAPCallBack implements IIAPCallBack {
        @Override
        public void onIAP_start() {

        }

        @Override
        public void onIAP_programing(final int progress) {
            mProgressBar.setProgress(progress);
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    tv_proData.setText(progress + "/100");
                    if (progress == 100) {
                        Toast.makeText(mContext, R.string.update_complete, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        @Override
        public void onIAP_end() {
            // Resumes the StaticReceive that was paused before IAP started, then closes the
            // dialog.
            StaticReceive.Continue();
            System.out.println("mainActivity -->onIAP_end");
            mDialog.dismiss();
        }

        @Override
        public void onIAP_check(String msg) {

        }

        @Override
        public void onIAP_enter() {

        }

    }


    /**
     * Must be called on the UI thread, because the handler binds to the calling thread and
     * initView shows the dialog right away.
     */
    public UpdateFirmwareDialog(Activity mContext, PC200UpdateInfo info, boolean isPC100) {
        this.mContext = mContext;
        this.info = info;
        this.isPC100 = isPC100;
        initView();
    }

    private void initView() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(mContext.getString(R.string.update_firmware_title));
        View view = LayoutInflater.from(mContext).inflate(R.layout.firmware_progress_dialog, null);
        TextView tv_updateInfo = (TextView) view.findViewById(R.id.tv_update_info);
        TextView tv_servVer = (TextView) view.findViewById(R.id.tv_serv_ver);
        TextView tv_serverInfo = (TextView) view.findViewById(R.id.tv_serv_info);
        btn_yes = (Button) view.findViewById(R.id.btnYes);
        btn_no = (Button) view.findViewById(R.id.btnNo);
        btn_no.setOnClickListener(this);
        btn_yes.setOnClickListener(this);
        tv_proData = (TextView) view.findViewById(R.id.tv_update_pro);
        mProgressBar = (ProgressBar) view.findViewById(R.id.update_progressBar);
        String softVer = StaticReceive.mSoftVer;
        String hardVer = StaticReceive.mHardVer;
        int softV = 0;
        int hardV = 0;
        if (!TextUtils.isEmpty(softVer)) {
            // Removing the dots turns "1.2.3" into 123 for numeric comparison; an empty value
            // stays 0, and any other non-digit makes Integer.valueOf throw NumberFormatException.
            softV = Integer.valueOf(softVer.replace(".", ""));
        }
        if (!TextUtils.isEmpty(hardVer)) {
            hardV = Integer.valueOf(hardVer.replace(".", ""));
        }
        tv_serverInfo.setText(info.getUpdateInfo());
        // The PC100 branch only chooses a message: it applies no minimum-version check and never
        // hides Yes.
        if (isPC100) {
            if (info.getSoftwareV() <= softV) {
                tv_updateInfo.setText(mContext.getString(R.string.update_firmware_msg_next_3));
            } else {
                tv_updateInfo.setText(mContext.getString(R.string.update_firmware_msg_next_1));
            }
            tv_servVer.setText(mContext.getString(R.string.update_firmware_lowSoft) + info.getLowSoftV() + mContext.getString(R.string.update_firmware_Hard) + info.getLowHardwareV()
                    + mContext.getString(R.string.update_firmware_nowSoft) + softV + mContext.getString(R.string.update_firmware_Hard) + hardV);
        } else {
            // A minimum hardware value of 100 or more is divided by 100, for example 1200 becomes
            // 12; below 100 the quotient is 0, so the raw value is kept, for example 85 stays 85.
            int lowHardwareV = info.getLowHardwareV() / 100;
            lowHardwareV = lowHardwareV == 0 ? info.getLowHardwareV() : lowHardwareV;
            tv_servVer.setText(mContext.getString(R.string.update_firmware_lowSoft) + info.getLowSoftV() + mContext.getString(R.string.update_firmware_Hard) + lowHardwareV
                    + mContext.getString(R.string.update_firmware_nowSoft) + softV + mContext.getString(R.string.update_firmware_Hard) + hardV);
            Log.d(TAG, "lowHardwareV= " + lowHardwareV + " ,info.getLowHardwareV():" + info.getLowHardwareV());
            // A zero reading passes, because zero means the version string was empty. Example:
            // softV 110, hardV 12, minimum soft 100, lowHardwareV 12 and server software 120 offer
            // the update; with server software 110 the device counts as current and Yes is hidden.
            if ((softV == 0 || softV >= info.getLowSoftV()) && (hardV == 0 || hardV >= lowHardwareV)) {
                if (info.getSoftwareV() <= softV) {
                    tv_updateInfo.setText(mContext.getString(R.string.update_firmware_msg_next_3));
                    btn_yes.setVisibility(View.GONE);
                } else {
                    tv_updateInfo.setText(mContext.getString(R.string.update_firmware_msg_next_1));
                }
            } else {
                // The device is below a minimum version, so only the No button remains.
                tv_updateInfo.setText(mContext.getString(R.string.update_firmware_msg_next_2));
                btn_yes.setVisibility(View.GONE);
            }
        }
        //点击 对话框外部  对话框不会消失
        builder.setCancelable(false);
        builder.setView(view);
        mDialog = builder.create();
        mDialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnYes) {

            final String url = info.getFileUrl();
            // With no file URL a toast is shown and the method returns, and the dialog stays open
            // with both buttons.
            if (TextUtils.isEmpty(url)) {
                Toast.makeText(mContext, R.string.network_network_notconnect, Toast.LENGTH_SHORT).show();
                return;
            }
            // Hiding both buttons stops a second start or a close while the update runs.
            btn_yes.setVisibility(View.GONE);
            btn_no.setVisibility(View.GONE);

            // The download runs off the UI thread; its file name depends on the model, and its
            // outcome reaches the handler as message 1 or 3.
            new Thread() {
                public void run() {
                    String fileName = "";
                    if (isPC100) {
                        fileName = "pc100_iap.bin";
                    } else {
                        fileName = "pc200_iap.bin";
                    }
                    String downloadPath = MyHttpClient.downFile(url, FileHelper.getRootPath(), fileName);
                    // An empty or null path from downFile counts as a failed download.
                    if (!TextUtils.isEmpty(downloadPath)) {
                        handler.obtainMessage(1, downloadPath).sendToTarget();
                    } else {
                        handler.sendEmptyMessage(3);
                    }

                }
            }.start();

        } else {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }
    }

}
