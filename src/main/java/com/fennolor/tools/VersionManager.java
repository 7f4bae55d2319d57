/*
 * Checks for a newer app version and, once the user agrees, downloads and installs it. checkVer
 * shows a progress dialog and runs haveNewVer on a worker thread. That compares the installed
 * versionName with one parsed from a remote XML file and posts the outcome to a Handler, which
 * shows a toast or the update dialog. Confirming the dialog starts an OKNetUtil download. Its
 * progress callback updates a notification (a channel-based builder on Android O and later, a
 * RemoteViews notification before that). On completion it installs the APK only if the archive's
 * package name and signature set match the running app; otherwise it deletes the file. State
 * passed between these steps: isStop, remoteInfo, mApkName, isAndroidO and mNotificationManager.
 */
package com.fennolor.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.fennolor.Health.R;
import com.fennolor.constant.ConstVal;
import com.fennolor.net.MyDownLoadManager;
import com.fennolor.net.OKNetUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Pattern;

public class VersionManager {
    private Context context;
    private ProgressDialog updateProDia;
    private boolean isStop = false;
    public SoftInfo remoteInfo;
    /**
     * Completion is judged from the byte counts alone (current equals a nonzero total), since
     * onSuccess does nothing. Any other report, including a zero total, only refreshes the
     * notification.
     */
    OKNetUtil.IProgressCallBack mProgressCallback = new OKNetUtil.IProgressCallBack() {
        @Override
        public void onProgress(long total, long current) {
            if (current == total && total != 0) {
                String apkPath = ConstVal.INSTALL_APK_DIR + mApkName;
                // The downloaded file sits at INSTALL_APK_DIR plus the name cut from the download
                // URL. It is handed to the installer only after the signature check; otherwise it
                // is removed from disk.
                if (isSignedAsThisApp(apkPath)) {
                    ApkInstaller.installApk(context, apkPath);
                } else {
                    new File(apkPath).delete();
                }
                // Id 0 is the one both notification paths post under, so this clears the progress
                // notification whichever style was used.
                mNotificationManager.cancel(0);
            } else {
                // isAndroidO is set only in the dialog's confirm handler, together with creating
                // builder, so the builder path is taken only when that builder exists.
                if (isAndroidO) {
                    updataNotifocationChannel(((int) total), ((int) current));
                } else {
                    updataNotifocation(((int) total), ((int) current));
                }
            }

        }

        @Override
        public void onSuccess(String msg) {

        }

        @Override
        public void onFail(String msg) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    };
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder builder;

    public VersionManager(Context mContext) {
        this.context = mContext;
    }

    /**
     * Creates a ProgressDialog, so it must run on the UI thread. Resetting isStop first lets a new
     * check report even after an earlier dialog was dismissed.
     */
    public void checkVer() {
        isStop = false;
        updateProDia = new ProgressDialog(context);
        updateProDia.setMessage(context.getString(R.string.update_checking));
        updateProDia.setCanceledOnTouchOutside(false);
        updateProDia.show();
        updateProDia.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dismissal, including the one in showUpdateMsg, sets this flag, so later
                // handler messages for this check are ignored; the next checkVer clears it.
                isStop = true;
            }
        });

        // The network and package lookups run off the UI thread. The result reaches the UI through
        // handler, which is bound to the looper of the thread that constructed this object.
        new Thread() {

            @Override
            public void run() {
                super.run();
                // haveNewVer's 1, 0 and -1 become message codes 1, 0 and 2, the cases
                // showUpdateMsg switches on. Any other value sends nothing.
                int result = haveNewVer();
                if (!isStop) {
                    if (result == 1) {
                        handler.sendEmptyMessage(1);
                    } else if (result == 0) {
                        handler.sendEmptyMessage(0);
                    } else if (result == -1) {
                        handler.sendEmptyMessage(2);
                    }
                }
            }
        }.start();
    }

    /**
     * Runs on the handler's thread. Code 1 opens the update dialog, 0 reports the app is current,
     * 2 reports a server error.
     */
    private void showUpdateMsg(int result) {
        updateProDia.dismiss();
        switch (result) {
            case 1:
                showDialog();
                break;
            case 0:
                Toast.makeText(context, R.string.update_new, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(context, R.string.update_connectservererr, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.update_hasnew));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        String msg = "";
        // A device country of "CN" selects the Chinese notes, any other the English ones. In both,
        // "---" marks a line break, so "Fix A---Fix B" shows as two lines.
        String country = context.getResources().getConfiguration().locale
                .getCountry();
        if (country.equals("CN")) {
            msg = remoteInfo.msg_zh.replace("---", "\n");
        } else {
            msg = remoteInfo.msg_EN.replace("---", "\n");
        }
        builder.setMessage(msg + "\n"
                + context.getResources().getString(R.string.update_hasnewanddown));
        builder.setPositiveButton(context.getString(R.string.const_submit),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        {
                            // Fetched before createMyNotification, because
                            // createNotificationChannel registers the channel through this
                            // manager.
                            mNotificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                createMyNotification();
                                isAndroidO = true;
                            }
                            String url = remoteInfo.downLoadPath;
                            if (!TextUtils.isEmpty(url)) {
                                // The file name is the last path segment of the URL, so
                                // ".../app.apk" gives "app.apk". The progress callback later uses
                                // this name to locate the download. An empty URL skips the
                                // download but still closes the dialog.
                                final String[] apkNameSplit = url.trim().split("/");
                                mApkName = apkNameSplit[apkNameSplit.length - 1];
                                OKNetUtil.getInstance().downLoadFile(url, mApkName, ConstVal.INSTALL_APK_DIR, mProgressCallback);
                            }
                            dialog.dismiss();
                        }
                    }
                });
        builder.setNegativeButton(context.getString(R.string.const_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Created with the no-argument constructor, so messages are handled on the looper of the
     * thread that built this VersionManager.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Checked again here because the dialog may be dismissed between the worker's check
            // and this message being handled.
            if (!isStop) {
                showUpdateMsg(msg.what);
            }
        }
    };

    /**
     * Returns -1 if either side is unavailable, 1 if the version names differ in any way, and 0 if
     * they are equal. For example, "2.1" against "2.0" gives 1, and "2.0" against "2.1" gives 1 as
     * well. Calling getRemoteInfo also refreshes remoteInfo, which showDialog reads.
     */
    public int haveNewVer() {
        int isNewVer = 0;
        SoftInfo loclinfo = getLocalInfo();
        SoftInfo remoteinfo = getRemoteInfo();
        if (loclinfo == null || remoteinfo == null) {
            isNewVer = -1;
        } else {
            if (!loclinfo.mPackageInfo.versionName.equals(remoteinfo.mPackageInfo.versionName)) {
                isNewVer = 1;
            } else
                isNewVer = 0;
        }
        return isNewVer;
    }

    /**
     * Looks up this app's own package. A NameNotFoundException is logged and yields null, which
     * haveNewVer reports as -1.
     */
    public SoftInfo getLocalInfo() {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            SoftInfo localinfo = new SoftInfo();
            localinfo.mPackageInfo = pi;
            return localinfo;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns false when the archive cannot be parsed, carries no signatures, or declares a
     * package other than this app. Otherwise the two signature arrays are compared as sets, so
     * order is ignored but each signature must appear on both sides.
     */
    private boolean isSignedAsThisApp(String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo self = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (self.signatures == null || self.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(self.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any Throwable from the fetch is logged and treated like an empty reply. remoteInfo is
     * replaced only when text arrives, so a failed fetch leaves the previous value in place.
     */
    public SoftInfo getRemoteInfo() {
        String result = null;
        try {
            result = MyDownLoadManager.downStringFile("http://updates.example/AndroidAPK/%40Health/update.xml");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        SoftInfo softinfo = null;
        if (result != null && !result.isEmpty()) {
            softinfo = AnalyseXML2SoftInfo.getRemoteSoftInfo(result);
            remoteInfo = softinfo;
            return softinfo;
        } else {
            return null;
        }

    }


    /**
     * One Notification instance is reused and reposted under id 0 for every pre-O progress update.
     */
    Notification updataNotify = new Notification();


    /**
     * The percentage is current over total scaled to 100 and truncated. A total of 2000 with 500
     * received shows "25%".
     */
    private void updataNotifocation(int total, int current) {
        updataNotify.icon = R.mipmap.appicon;
        updataNotify.tickerText = "DownLoad...";
        updataNotify.when = System.currentTimeMillis();
        updataNotify.flags = Notification.FLAG_AUTO_CANCEL;
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notify);
        contentView.setImageViewResource(R.id.notify_img, R.mipmap.appicon);
        contentView.setProgressBar(R.id.notify_prog, total, current, false);
        contentView.setTextViewText(R.id.notify_text, context.getString(R.string.string_update_noti_prog)
                + (int) (current * 100.0f / total) + "%");

        updataNotify.contentView = contentView;
        mNotificationManager.notify(0, updataNotify);
    }

    /**
     * The same id names the channel created in createNotificationChannel and the one the builder
     * posts to, so the two must stay equal.
     */
    private String myChannelId = "myChannelId";
    private String myChannelName = "myNotification";


    /**
     * Its only caller runs on Android O or later, so the icon choice there always picks the app
     * icon.
     */
    private void createMyNotification() {
        createNotificationChannel(myChannelId, myChannelName, NotificationManager.IMPORTANCE_MIN);
        final int smallIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? R.mipmap.appicon : android.R.drawable.stat_notify_chat;
        builder = new NotificationCompat.Builder(context, myChannelId);
        builder.setSmallIcon(smallIcon)
                .setContentTitle("@Health downLoad")
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setAutoCancel(true);
    }

    private void createNotificationChannel(String id, String name, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mNotificationChannel = new NotificationChannel(id, name, importance);
            mNotificationChannel.enableLights(true);
            mNotificationChannel.enableVibration(true);
            mNotificationChannel.setLightColor(Color.RED);
            mNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mNotificationChannel.setShowBadge(true);
            mNotificationChannel.setBypassDnd(true);
            mNotificationManager.createNotificationChannel(mNotificationChannel);
        }
    }

    /**
     * Scales progress to 0–100 with truncation, so 999 of 1000 bytes gives 99. At 100 the text
     * becomes "finish" and the bar is removed.
     */
    private void updataNotifocationChannel(int total, int current) {
        int progress = (int) (current * 100.0f / total);
        builder.setProgress(100, progress, false);
        builder.setSound(null);
        builder.setContentText(progress + "%");
        if (progress == 100) {
            builder.setContentText("finish").setProgress(0, 0, false);
            builder.setAutoCancel(true);
            builder.setOngoing(false);
        }
        mNotificationManager.notify(0, builder.build());
    }

    /**
     * Strips the dots and compares the remaining digits as one number. "1.2.3" against "1.3.0"
     * compares 123 with 130 and returns 1. It returns 1 only when the first version is smaller, -1
     * when either string is not all digits, and 0 in every other case, including empty input.
     */
    private int compareVersion(String version1, String version2) {
        if (TextUtils.isEmpty(version1) || TextUtils.isEmpty(version2)) {
            return 0;
        }
        version1 = version1.replace(".", "");
        version2 = version2.replace(".", "");
        if (!isNum(version1) || !isNum(version2)) {
            return -1;
        }
        long versionNo1 = Long.valueOf(version1);
        long versionNo2 = Long.valueOf(version2);
        if (versionNo1 < versionNo2) {
            return 1;
        } else if (versionNo1 == versionNo2) {
            return 0;
        } else if (versionNo1 > versionNo2) {
            return 0;
        }
        return 0;
    }


    /**
     * The pattern must match the whole string, and because it allows zero digits, an empty string
     * also returns true.
     */
    public boolean isNum(String msg) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(msg).matches();
    }

    /**
     * Set in the confirm handler before the download starts and read when the progress callback
     * sees completion.
     */
    private String mApkName;

    private boolean isAndroidO;
}
