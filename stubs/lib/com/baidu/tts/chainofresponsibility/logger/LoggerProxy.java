// Stand-in for the Baidu TTS SDK (com.baidu.tts.chainofresponsibility.logger.LoggerProxy), which is not served; written from MySpeech's use.
package com.baidu.tts.chainofresponsibility.logger;

import android.util.Log;

/** Switch for the engine's logcat output. */
public class LoggerProxy {
    private static boolean printable = true;

    public static void printable(boolean enable) {
        printable = enable;
    }

    public static void d(String tag, String msg) {
        if (printable) {
            Log.d(tag, msg);
        }
    }
}
