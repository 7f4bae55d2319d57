// Stand-in for the Baidu TTS SDK (com.baidu.tts.answer.auth.AuthInfo), which is not served; written from MySpeech's use.
package com.baidu.tts.answer.auth;

import com.baidu.tts.client.TtsError;

/** Result of the engine's licence check. */
public class AuthInfo {
    private final boolean offlineSuccess;
    private final boolean onlineSuccess;
    private final TtsError ttsError;

    public AuthInfo(boolean offlineSuccess, boolean onlineSuccess, TtsError ttsError) {
        this.offlineSuccess = offlineSuccess;
        this.onlineSuccess = onlineSuccess;
        this.ttsError = ttsError;
    }

    public boolean isSuccess() {
        return offlineSuccess || onlineSuccess;
    }

    public boolean isOfflineSuccess() {
        return offlineSuccess;
    }

    public boolean isOnlineSuccess() {
        return onlineSuccess;
    }

    public TtsError getTtsError() {
        return ttsError;
    }
}
