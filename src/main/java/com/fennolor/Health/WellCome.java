/*
 * Splash screen that shows a fullscreen layout, then hands startup work to InitSysThread and waits
 * for its single result message. On the first run, the thread starts only after the user accepts
 * the privacy dialog; a deny closes the activity. Otherwise the thread starts at once. When the
 * thread posts message 1, mHandler forwards the user and the new-version value to MainActivity and
 * finishes this screen. Separately, a throttled background attempt switches Bluetooth on, and the
 * Back and Home keys are swallowed while the screen is visible.
 */
package com.fennolor.Health;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fennolor.InitSystem.InitSysThread;
import com.fennolor.database.SettingEdit;
import com.fennolor.user.UserInfo;

import java.util.Locale;

public class WellCome extends AppCompatActivity {


    /**
     * 蓝牙适配器，用于开启蓝牙
     */
    private BluetoothAdapter adapter;

    private InitSysThread initsys;

    /**
     * Built during activity construction, so it is bound to the main thread's looper;
     * handleMessage therefore runs on the UI thread even though InitSysThread sends from a worker
     * thread.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Intent intent = new Intent();
                    Bundle val = msg.getData();
                    Bundle b = new Bundle();
                    // msg.obj is null when the login returned RESULT_ERR or when no stored user
                    // exists, so MainActivity can receive a null "username".
                    b.putSerializable("username", (UserInfo) msg.obj);
                    intent.putExtras(b);
                    intent.setClass(WellCome.this, MainActivity.class);
                    // The thread only puts "newVer" when auto-update is on and Wi-Fi is connected;
                    // otherwise Bundle.getInt yields its default of 0.
                    intent.putExtra("newVer", val.getInt("newVer"));
                    startActivity(intent);
                    WellCome.this.finish();
                    break;

            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.wellcom);
        // While the privacy flag is still set, nothing starts the init thread here; the dialog's
        // Allow button does it instead.
        if (SettingEdit.getSharedPre(this).isFirstPrivacy())
            privacyDialog();
        else {
            initsys = new InitSysThread(WellCome.this, mHandler);
            initsys.setName("initsys");
            initsys.start();
        }

        // Runs regardless of the privacy choice, so Bluetooth may be requested even while the
        // dialog is open.
        enableBluetooth();

    }

    private void enableBluetooth() {
        //上次请求的时间
        long ruquestTime = SettingEdit.getSharedPre(this).getIniBluetoothTime();
        //如果此设备支持蓝牙，并且蓝牙不可用，开启蓝牙
        adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, which skips the whole
        // request.
        if (adapter != null && !adapter.isEnabled()) {
            //两次请求的时间间隔不能少于20分钟
            if ((System.currentTimeMillis() - ruquestTime) > 1000 * 60 * 20) {
                // The timestamp is stored before trying, so even a failed attempt blocks retries
                // for the next 20 minutes.
                SettingEdit.getSharedPre(this).setIniBluetoothTime(System.currentTimeMillis());
                new Thread() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void run() {
                        int count = 0;
                        // At most 5 enable calls, 500 ms apart, so the worker gives up after about
                        // 2.5 seconds.
                        while (!adapter.isEnabled() && count < 5) {
                            adapter.enable();
                            count++;
                            try {
                                sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();

            }
        }
    }

    /**
     * Returns the default locale's country code rather than its language, e.g. "CN" for zh_CN and
     * "TW" for zh_TW.
     */
    public static String getSystemLanguage(){
        return Locale.getDefault().getCountry();
    }

    public static boolean isCNSystemLanguage(){
        return "CN".equals(getSystemLanguage());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming these keys keeps the user from backing out of the splash before initialization
        // posts its result.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 弹出隐私政策对话框
     */
    private void privacyDialog(){
        // Allow clears the first-privacy flag, so later launches skip the dialog, and starts the
        // same init thread as onCreate; Deny only finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.const_tip))
                .setPositiveButton(getString(R.string.allow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SettingEdit.getSharedPre(WellCome.this).setFirstPrivacy(false);
                        initsys = new InitSysThread(WellCome.this, mHandler);
                        initsys.setName("initsys");
                        initsys.start();
                    }
                })
                .setNegativeButton(getString(R.string.deny), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_privacy, null);
        TextView tv_content = (TextView) v.findViewById(R.id.tv_context);
        // Non-cancelable, so the dialog can only be left through one of the two buttons.
        builder.setCancelable(false);
        builder.setView(v).show();
        // Html.fromHtml turns the anchor tags in the string into URLSpans, and LinkMovementMethod
        // makes those spans react to taps.
        tv_content.setText(Html.fromHtml(getString(R.string.dialog_privacy)));
        tv_content.setMovementMethod(LinkMovementMethod.getInstance());//开始响应点击事件
        CharSequence charSequence = tv_content.getText();
        if (charSequence instanceof Spannable){
            int end = charSequence.length();
            Spannable spannableText = (Spannable)tv_content.getText();
            //获取所有链接
            URLSpan[] urlSpans = spannableText.getSpans(0, end, URLSpan.class);
            // The text is copied and stripped of all spans, including any bold or color
            // formatting. Each original link range then gets a MyClickSpan, so a tap opens
            // SettingHelp instead of following the URL.
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(charSequence);
            //必须清除，否则会发生冲突
            spannableStringBuilder.clearSpans();
            for (URLSpan urlSpan : urlSpans) {
                // Start and end come from the original Spannable; the copy has the same
                // characters, so the offsets line up.
                spannableStringBuilder.setSpan(new MyClickSpan(urlSpan), spannableText.getSpanStart(urlSpan),
                        spannableText.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tv_content.setText(spannableStringBuilder);
        }
    }

    /**
     * 继承ClickableSpan重写onClick事件
     */
    private class MyClickSpan extends ClickableSpan {
        /**
         * The original span is kept only so its href can pick the help page on click.
         */
        URLSpan urlSpan;

        public MyClickSpan(URLSpan urlSpan){
            this.urlSpan = urlSpan;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            super.updateDrawState(ds);
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(WellCome.this, SettingHelp.class);
            // An href of exactly "protocol" opens the user agreement; any other href, including a
            // missing one, opens the privacy page.
            if ("protocol".equals(urlSpan.getURL())) {
                intent.putExtra("flag", "userProtocol");
            }else {
                intent.putExtra("flag", "privacy");
            }
            startActivity(intent);
        }

    }
}
