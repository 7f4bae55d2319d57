/*
 * Wraps a speech synthesizer engine as a process-wide singleton that either speaks a message or
 * shows it as a Toast, depending on the speech setting read from SettingEdit. The constructor
 * records the music-stream volume and starts engine setup, whose authorisation and initialisation
 * finish later on a background thread. showMsg lets through at most one call every two seconds,
 * remembers the last text for reShowMsg, and stores the caller's Handler. When an utterance
 * finishes, the engine listener posts SPEECH_HANDLER_MSG_SPEECHPRO to that Handler. distory
 * releases the engine, after which speak and stop calls do nothing.
 */
package com.fennolor.tools;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import com.baidu.tts.answer.auth.AuthInfo;
import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.fennolor.database.SettingEdit;

import java.util.HashMap;
import java.util.Locale;

/**
 * 封装语音播报（百度TTS及系统TTS）
 */
public class MySpeech {
    /**
     * Static and starting as true; the engine listener sets it true when playback of an utterance
     * starts and false when it finishes, so it reads true before anything has been spoken.
     */
    public static boolean isSpeecking = true; // 是否正在播报中
    private SpeechSynthesizer mSpeechSynthesizer;
    private TextToSpeech tts;
    private static final String TAG = "frf";
    /**
     * The what code posted to the caller's Handler when an utterance finishes, with both args 0.
     */
    public static final int SPEECH_HANDLER_MSG_SPEECHPRO = 0;
    /**
     * Handler from the most recent accepted showMsg call; each call replaces it, so only the
     * latest caller receives finish messages.
     */
    private Handler mHandler;
    private SettingEdit setEdit;
    private static MySpeech mySpeech;
    private Context mContext;
    private int musicMax = 0; // 系统音量最大值
    /**
     * Music-stream volume captured once, when the singleton is built.
     */
    private int musicV = 0; // 初始音量
    /**
     * Start time in milliseconds of the last accepted showMsg call; the initial 0 lets the first
     * call through.
     */
    private long preTTSTime = 0; // 记录上次播报开始时间
    public static boolean isCanUseTTSEN = false;
    private AudioManager audioManager;
    /**
     * Last text passed with isSetContext true; reShowMsg and isCanReSpeak read it.
     */
    private String speechString;

    // 系统TTS引擎监听
    private TextToSpeech.OnInitListener mSYSOnInitListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                int result = tts.setLanguage(Locale.US);
                if (result != TextToSpeech.LANG_AVAILABLE && result != TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                    isCanUseTTSEN = false;
                } else {
                    tts.setPitch(0); // 0~2 (default 1)
                    tts.setSpeechRate(1); // 0.5~2 (default 1)
                    isCanUseTTSEN = true;
                }
            }
        }
    };

    // 百度TTS引擎监听
    private SpeechSynthesizerListener listener = new SpeechSynthesizerListener() {
        @Override
        public void onSynthesizeStart(String utteranceId) {
        }

        @Override
        public void onSynthesizeFinish(String utteranceId) {

        }

        @Override
        public void onSpeechStart(String utteranceId) {
            isSpeecking = true;
        }

        @Override
        public void onSpeechProgressChanged(String utteranceId, int progress) {
        }

        @Override
        public void onSpeechFinish(String utteranceId) {
            isSpeecking = false;
            // Notifies the latest showMsg caller; sendHandler skips this when that caller passed a
            // null Handler.
            sendHandler(SPEECH_HANDLER_MSG_SPEECHPRO, 0, 0);
        }

        @Override
        public void onError(String utteranceId, SpeechError error) {
        }

        @Override
        public void onSynthesizeDataArrived(String utteranceId, byte[] audio, int progress) {
        }
    };

    /**
     * Private so instances come only from getInstance; engine setup starts here, so the first
     * getInstance call also begins authorisation.
     */
    private MySpeech(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);// 获取系统音量
        musicMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        musicV = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mContext = context;
        setEdit = SettingEdit.getSharedPre(mContext);
        initBDTTS();
    }

    /**
     * Lazily creates the single instance without locking; the Context from the first call is kept
     * and contexts passed later are ignored.
     */
    public static MySpeech getInstance(Context context) {
        if (mySpeech == null) {
            mySpeech = new MySpeech(context);
        }
        return mySpeech;
    }


    /**
     * 初始化百度语音播报
     */
    private void initBDTTS() {
        LoggerProxy.printable(false); // 关闭logcat日志打印
        mSpeechSynthesizer = SpeechSynthesizer.getInstance();
        mSpeechSynthesizer.setContext(mContext);

        mSpeechSynthesizer.setSpeechSynthesizerListener(listener);
        // 文本模型文件路径 (离线引擎使用), 请确认下面两个文件存在
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE,
                FileHelper.getTTSPath() + "/bd_etts_text.dat");
        // 声学模型文件路径 (离线引擎使用), 请确认下面两个文件存在
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE,
                FileHelper.getTTSPath() + "/bd_etts_speech_female.dat");
        mSpeechSynthesizer.setAppId("YOUR_APP_ID");
        mSpeechSynthesizer.setApiKey("YOUR_API_KEY", "YOUR_SECRET_KEY");
        // Mixed mode is set before auth, and auth(TtsMode.MIX) then runs on a separate thread, so
        // the constructor returns before the engine is ready.
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);
        new Thread("Auth_TTS") {
            @Override
            public void run() {
                AuthInfo authInfo = mSpeechSynthesizer.auth(TtsMode.MIX);
                if (authInfo != null && authInfo.isSuccess()) {
                    String resStr = "BaiduTTS auth success ," + "isOfflineSuccess():" + authInfo.isOfflineSuccess()
                            + " ," + "isOnlineSuccess()：" + authInfo.isOnlineSuccess();
                    System.out.println(resStr);
                    // Voice parameters are applied before initTts and the English models are
                    // loaded after it; none of these three steps run unless auth succeeds.
                    setPara();
                    mSpeechSynthesizer.initTts(TtsMode.MIX);
                    mSpeechSynthesizer.loadEnglishModel(FileHelper.getTTSPath() + "/bd_etts_text_en.dat", FileHelper.getTTSPath() + "/bd_etts_speech_female_en.dat");
                } else {
                    Log.e(TAG, "auth failed errorMsg =" + authInfo.getTtsError().getDetailMessage());
                }
            }
        }.start();
    }


    /**
     * 播放文字信息
     *
     * @param text 要播放的语音
     */
    public void showMsg(String text, Handler handler, boolean isSetContext) {
        // Worked example: a call at t=10000 ms is accepted and stamps preTTSTime; a call at 11999
        // ms is dropped because 11999 < 12000, and one at 12000 ms goes through. The stamp is set
        // whether the text is then spoken or toasted, and dropped calls update neither
        // speechString nor mHandler.
        if (System.currentTimeMillis() < preTTSTime + 2000) { // 如果距离上次播放小于2秒则直接返回
            return;
        }
        preTTSTime = System.currentTimeMillis(); // 记录TTS开始播放时间
        // With isSetContext false the text is played once but not kept for reShowMsg.
        if (isSetContext) {
            speechString = text;
        }
        mHandler = handler;
        // The speech setting is read on every call, so switching it takes effect on the next
        // message.
        if (setEdit.isSpeech()) { // 播放文字
            startSpeaking(text);
        } else { // 显示文字
            Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 播放文字信息
     *
     * @param text 要播放的语音
     */
    public void showMsg(String text, String toast, Handler handler, boolean isSetContext) {
        if (System.currentTimeMillis() < preTTSTime + 2000) { // 如果距离上次播放小于2秒则直接返回
            return;
        }
        preTTSTime = System.currentTimeMillis(); // 记录TTS开始播放时间

        if (isSetContext) {
            speechString = text;
        }
        mHandler = handler;
        if (setEdit.isSpeech()) { // 播放文字
            startSpeaking(text);
        } else { // 显示文字
            // Unlike the other overload, the Toast shows the separate toast text for the long
            // duration, while speech still uses text.
            Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 开始播放
     */
    private void startSpeaking(String text) {
        startmTTSSpeaking(text);
    }

    /**
     * mTTS 语音播报
     */
    private void startmTTSSpeaking(String text) {
        // Null or empty text and a released engine are skipped silently; speak is not preceded by
        // a stop.
        if (mSpeechSynthesizer != null && text != null && !"".equals(text)) {
            mSpeechSynthesizer.speak(text);
        }
    }

    /**
     * 系统TTS播放
     */
    private void startSYSTTSSpeaking(String text) {
        if (tts != null && text != null && !text.equals("")) {
            if (tts.isSpeaking()) { // 如果上次播报未结束则先停止播报
                tts.stop();
            }
            HashMap<String, String> myHashAlarm = new HashMap<String, String>();
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UniqueID");
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
            if (Build.VERSION.SDK_INT > 14) {
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {

                    }

                    @Override
                    public void onError(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        sendHandler(SPEECH_HANDLER_MSG_SPEECHPRO, 0, 0);
                    }
                });
            }
        }
    }

    /**
     * 结束播放
     */
    public void stopSpeaking() {
        stopmTTSSpeaking();
    }

    /**
     * 是否正在播报数据
     */
    public boolean isSpeaking() {
        if (mSpeechSynthesizer != null) {
        }
        return false;
    }

    /**
     * Reports whether reShowMsg would replay: stored text must be non-empty and speech enabled.
     * The two-second limit is not considered.
     */
    public boolean isCanReSpeak() {
        if (speechString != null && !speechString.isEmpty() && setEdit.isSpeech()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replays the stored text through showMsg with the stored Handler, so the two-second limit
     * applies; it returns true even when that limit drops the replay.
     */
    public boolean reShowMsg() {
        if (setEdit.isSpeech() && speechString != null && !speechString.equals("")) {
            showMsg(speechString, mHandler, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 结束播放
     */
    private void stopmTTSSpeaking() {
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.stop();
        }
    }

    /**
     * 结束系统TTS播放
     */
    private void stopSYSTTSSpeaking() {
        if (tts != null && tts.isSpeaking()) {
            tts.stop();
        }
    }

    /**
     * Releases the engine; the singleton itself stays, so getInstance keeps returning this
     * instance, whose speak and stop calls then skip the engine through their null checks.
     */
    public void distory() {
        distorymTTS();
    }

    /**
     * 销毁mTTS
     */
    private void distorymTTS() {
        if (mSpeechSynthesizer != null) {
            // release runs before freeCustomResource, and the field is nulled last so the null
            // checks elsewhere treat the engine as gone.
            mSpeechSynthesizer.release();
            mSpeechSynthesizer.freeCustomResource();
            mSpeechSynthesizer = null;
        }
    }

    /**
     * 销毁系统TTS
     */
    private void distorySYSTTS() {
        if (tts != null) {
            tts.shutdown();
            setStreamVolume(musicV); // 恢复初始音量
        }
    }

    /**
     * Sets the music stream directly with no flags, so no system volume UI is shown; AudioManager
     * accepts 0 up to the maximum captured in musicMax.
     */
    public void setStreamVolume(int volume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * 参数设置
     */
    private void setPara() {
        // Called only from the auth thread, just before initTts; each value is given as a numeric
        // string.
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_VOLUME, "9");
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED,
                "5");
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_PITCH,
                "5");
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_VOCODER_OPTIM_LEVEL, "2");
    }

    /**
     * 自定的发送handle消息
     */
    private void sendHandler(int what, int arg1, int arg2) {
        // Messages go to whichever Handler the latest accepted showMsg stored; with none stored,
        // finish events are dropped.
        if (mHandler == null) {
            return;
        }
        mHandler.obtainMessage(what, arg1, arg2).sendToTarget();
    }
}
