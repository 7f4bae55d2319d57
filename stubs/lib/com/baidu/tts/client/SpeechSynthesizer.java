// Stand-in for the Baidu TTS SDK (com.baidu.tts.client.SpeechSynthesizer), which is not served; written from MySpeech's use.
// The engine and its licence are not part of this build: auth always refuses, so the engine never starts and
// every call that needs it answers with an error, as the real engine does without a licence.
package com.baidu.tts.client;

import android.content.Context;

import com.baidu.tts.answer.auth.AuthInfo;
import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "tts_speech_model_file";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String MIX_MODE_DEFAULT = "MIX_MODE_DEFAULT";
    public static final String PARAM_VOLUME = "volume";
    public static final String PARAM_SPEED = "speed";
    public static final String PARAM_PITCH = "pitch";
    public static final String PARAM_VOCODER_OPTIM_LEVEL = "vocoder_optim_level";

    /** Returned by calls that need an engine which has not been started. */
    public static final int ERROR_NOT_INITIALISED = -1;
    private static final String TAG = "SpeechSynthesizer";

    private static SpeechSynthesizer instance;

    private Context context;
    private SpeechSynthesizerListener listener;
    private final Map<String, String> params = new HashMap<>();
    private String appId;
    private String apiKey;
    private String secretKey;
    private boolean licensed = false;
    private boolean initialised = false;

    private SpeechSynthesizer() {
    }

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public int setParam(String key, String value) {
        params.put(key, value);
        return 0;
    }

    public int setAppId(String appId) {
        this.appId = appId;
        return 0;
    }

    public int setApiKey(String apiKey, String secretKey) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        return 0;
    }

    /** The licence check: this build holds no engine licence, so it always refuses. */
    public AuthInfo auth(TtsMode mode) {
        licensed = false;
        String why = "no " + mode + " licence for app id " + appId + " in this build";
        LoggerProxy.d(TAG, "auth refused: " + why);
        return new AuthInfo(false, false, new TtsError(why));
    }

    public int initTts(TtsMode mode) {
        initialised = licensed;
        return initialised ? 0 : ERROR_NOT_INITIALISED;
    }

    public int loadEnglishModel(String textModel, String speechModel) {
        return initialised ? 0 : ERROR_NOT_INITIALISED;
    }

    public int speak(String text) {
        if (!initialised) {
            if (listener != null) {
                listener.onError(null, new SpeechError(ERROR_NOT_INITIALISED, "engine not initialised"));
            }
            return ERROR_NOT_INITIALISED;
        }
        return 0;
    }

    public int stop() {
        return 0;
    }

    public int release() {
        initialised = false;
        listener = null;
        context = null;
        instance = null;
        return 0;
    }

    public int freeCustomResource() {
        params.clear();
        return 0;
    }
}
