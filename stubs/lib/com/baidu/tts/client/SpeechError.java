// Stand-in for the Baidu TTS SDK (com.baidu.tts.client.SpeechError), which is not served; written from MySpeech's use.
package com.baidu.tts.client;

/** An error reported to SpeechSynthesizerListener.onError. */
public class SpeechError {
    public int code;
    public String description;

    public SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
