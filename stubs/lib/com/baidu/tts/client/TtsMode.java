// Stand-in for the Baidu TTS SDK (com.baidu.tts.client.TtsMode), which is not served; written from MySpeech's use.
package com.baidu.tts.client;

/** Engine mode; the app asks only for the mixed (online + offline) mode. */
public enum TtsMode {
    MIX
}
