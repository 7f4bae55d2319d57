// Stand-in for the Baidu TTS SDK's error object behind AuthInfo.getTtsError(), which is not served; written from MySpeech's use.
package com.baidu.tts.client;

/** Why an engine call failed. */
public class TtsError {
    private final String detailMessage;

    public TtsError(String detailMessage) {
        this.detailMessage = detailMessage;
    }

    public String getDetailMessage() {
        return detailMessage;
    }
}
