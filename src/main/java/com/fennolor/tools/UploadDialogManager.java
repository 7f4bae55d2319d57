/*
 * Queues confirmation dialogs that ask whether to upload a measurement of a given type, and shows
 * them one at a time. The shown dialog runs a one-second countdown from 10 and uploads when it
 * reaches zero. Submit uploads at once, while Cancel or Back drops the oldest entry of
 * StaticReceive.mPackBuffDatas. When speech is enabled the countdown starts only after
 * MySpeech.isSpeecking turns false or 30 ticks pass. The timer, countdown and speech fields are
 * shared by whichever dialog is current. Dismissing a dialog shows the next queued one.
 * showHookDialog is a separate animated result dialog that closes itself.
 */
package com.fennolor.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fennolor.Health.MainActivity;
import com.fennolor.Health.R;
import com.fennolor.database.SettingEdit;
import com.fennolor.draw.SuperLoadingProgress;
import com.fennolor.recvdata.StaticReceive;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Dialog管理器
 */
public class UploadDialogManager {
    private static final String TAG = "frf";
    private Activity context;
    private Timer timer;
    /**
     * Built dialogs wait here, and the head is shown whenever currentDialog is null.
     */
    private Queue<DialogPack> dialogQueue = new LinkedList<>();
    /**
     * Null means no queued dialog is on screen; the dismiss listener resets it to null.
     */
    private Dialog currentDialog = null;
    private int speechCount;
    /**
     * Seconds left before the automatic upload; reset to 10 for each dialog shown.
     */
    private int num = 10;
    private boolean isSpeechFinish = false;

    public UploadDialogManager(Activity context) {
        this.context = context;
    }

    public void addDialog(String msg, final int type) {
        // Nothing is queued without a logged-in user id and a message.
        if (MainActivity.userInfo == null || MainActivity.userInfo.userId == null || msg == null){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.const_tip));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        View view = context.getLayoutInflater().inflate(R.layout.upload_dialog, null);
        builder.setView(view);
        TextView tv_context = (TextView) view.findViewById(R.id.tv_context);
        final TextView tv_num = (TextView) view.findViewById(R.id.tv_num);
        tv_context.setText(msg);
        builder.setPositiveButton(context.getString(R.string.const_submit), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancelTimer();
                // The upload uses the type captured when this dialog was built.
                StaticReceive.upLoad2serv(type);
                Log.d(TAG, "点击确定,数据上传");
            }
        });
        builder.setNegativeButton(context.getString(R.string.const_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancelTimer();
                // The oldest buffered entry, index 0, is dropped; an empty buffer is left as it
                // is.
                if (StaticReceive.mPackBuffDatas.size() > 0) {
                    StaticReceive.mPackBuffDatas.remove(0);
                }
            }
        });
        // The back key cancels as the cancel button does: the countdown stops and the result is dropped.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelTimer();
                if (StaticReceive.mPackBuffDatas.size() > 0) {
                    StaticReceive.mPackBuffDatas.remove(0);
                }
            }
        });
        AlertDialog dialog = builder.create();
        // Touches outside do not close the dialog, but the Back key still cancels it, which the
        // cancel listener above handles.
        dialog.setCanceledOnTouchOutside(false);

        DialogPack pack = new DialogPack(dialog, tv_num, type);
        dialogQueue.add(pack);
        // If another dialog is on screen, this one stays queued until that one is dismissed.
        showDialog(dialog);
    }

    private void showDialog(Dialog dialog) {
        // Acts only when nothing is showing; the dialog shown is the queue head, not the argument.
        if (currentDialog == null) {
            DialogPack dialogPack = dialogQueue.poll();
            currentDialog = dialogPack.dialog;
            final TextView tv_num = dialogPack.textView;
            final int type = dialogPack.dataType;
            if (currentDialog != null) {
                currentDialog.show();
                // Each dismissal clears currentDialog and shows the next queued dialog, which
                // chains through the queue.
                currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        currentDialog = null;
                        if (dialogQueue.size() > 0) {
                            showDialog(currentDialog);
                        }
                    }
                });
                num = 10;
                isSpeechFinish = false;
                speechCount = 0;
                // With the flag set true here, the speech-enabled countdown waits until it turns
                // false or the 30-tick limit is reached.
                MySpeech.isSpeecking = true;
                timer = new Timer();
                // The first tick runs at once and then every 1000 ms, and each tick's work is
                // posted to the UI thread.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (SettingEdit.getSharedPre(context).isSpeech()) {//开启语音
                                    speechCount++;
                                    // Ticks are one second apart, so 30 ticks give up on speech
                                    // after about 30 seconds.
                                    if (speechCount == 30) {//播放时间超过30s isSpeechFinish 状态赋值为 true
                                        Log.e(TAG, "语音合成失败，30s超时 ");
                                        isSpeechFinish = true;
                                    }
                                    if (!MySpeech.isSpeecking) {
                                        isSpeechFinish = true;
                                    }
                                    // Example: once speech ends the text shows 10, then 9 and so
                                    // on down to 0; at 0 the dialog closes and the data uploads,
                                    // 11 ticks after the countdown starts.
                                    if (isSpeechFinish) {
                                        tv_num.setText(num + context.getResources().getString(R.string.second_upLoad_server));
                                        if (num == 0) {
                                            currentDialog.dismiss();
                                            cancelTimer();
                                            StaticReceive.upLoad2serv(type);
                                            Log.d(TAG, "开启语音,数据上传");
                                        }
                                        num--;
                                    }
                                } else {//没有开语音 此种情况默认 sPeechFinish 为 true
                                    // With speech off, the countdown starts on the first tick, so
                                    // the upload happens about 10 seconds after the dialog
                                    // appears.
                                    tv_num.setText(num + context.getResources().getString(R.string.second_upLoad_server));
                                    if (num == 0) {
                                        currentDialog.dismiss();
                                        cancelTimer();
                                        StaticReceive.upLoad2serv(type);
                                        Log.d(TAG, "未开语音,数据上传");
                                    }
                                    num--;
                                }

                            }
                        });

                    }
                }, 0, 1000);
            }
        }
    }

    /**
     * 取消计时器
     */
    public void cancelTimer() {
        // A cancelled Timer runs no more ticks; showDialog makes a new one for each dialog.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * 关闭Dialog
     */
    public void closeDialog() {
        // Dismissal is skipped once the activity is finishing; otherwise the dismiss listener
        // moves on to the next queued dialog.
        if (currentDialog != null && context.isFinishing() == false) {
            currentDialog.dismiss();
        }
    }

    /**
     * 锁 开关动画dialog
     */
    public void showHookDialog(String msg, final boolean isSuccess) {
        // A background thread fills the progress view from 0 to 100 in steps of 1 every 5 ms after
        // a 100 ms wait, shows success or failure, waits 1.5 s and then closes the dialog.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 不要标题

        View view = LayoutInflater.from(context).inflate(R.layout.hook_anim_layout, null);
        dialog.setContentView(view);
        final SuperLoadingProgress loadingProgress = (SuperLoadingProgress) view.findViewById(R.id.pro);
        TextView textView = (TextView) view.findViewById(R.id.tv_dialog_msg);
        textView.setText(msg);
        dialog.show();
        new Thread() {
            public void run() {
                try {
                    sleep(100);
                    loadingProgress.setProgress(0);
                    while (loadingProgress.getProgress() < 100) {
                        Thread.sleep(5);
                        loadingProgress.setProgress(loadingProgress.getProgress() + 1);
                    }
                    if (isSuccess) {
                        loadingProgress.finishSuccess();
                    } else {
                        loadingProgress.finishFail();
                    }
                    sleep(1500);
                    finish(dialog, context);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Dismisses on the UI thread, and only if the dialog is still showing.
     */
    private void finish(final Dialog dialog, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Keeps each dialog with its countdown TextView and data type, so showDialog can run the
     * countdown and upload the right type.
     */
    class DialogPack {
        Dialog dialog;
        TextView textView;
        int dataType;

        public DialogPack(Dialog dialog, TextView textView, int dataType) {
            this.dialog = dialog;
            this.textView = textView;
            this.dataType = dataType;
        }
    }

}
