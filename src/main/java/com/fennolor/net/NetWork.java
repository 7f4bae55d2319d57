/*
 * Answers three connectivity questions from the system's active network. Each check reads it
 * through getActiveInfo, which yields null when the connectivity service or an active network is
 * missing, so every check is then false.
 */
package com.fennolor.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态判断
 */
public class NetWork {

    private static NetworkInfo getActiveInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        return manager.getActiveNetworkInfo();
    }

    /**
     * 是否有可用的网络(任意类型)
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveInfo(context);
        // isAvailable only says the network is possible, not that it is connected; netWorkIsOK is
        // the stricter check.
        return info != null && info.isAvailable();
    }

    /**
     * 当前网络是否为已连接的wifi
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    /**
     * 当前网络是否已连接,可以收发数据
     */
    public static boolean netWorkIsOK(Context context) {
        NetworkInfo info = getActiveInfo(context);
        return info != null && info.isConnected();
    }
}
