// Stand-in for the Baidu TTS SDK (com.baidu.tts.client.SpeechSynthesizerListener), which is not served; written from MySpeech's use.
package com.baidu.tts.client;

/** Callbacks of the speech engine. */
public interface SpeechSynthesizerListener {
    void onSynthesizeStart(String utteranceId);

    void onSynthesizeDataArrived(String utteranceId, byte[] audio, int progress);

    void onSynthesizeFinish(String utteranceId);

    void onSpeechStart(String utteranceId);

    void onSpeechProgressChanged(String utteranceId, int progress);

    void onSpeechFinish(String utteranceId);

    void onError(String utteranceId, SpeechError error);
}
