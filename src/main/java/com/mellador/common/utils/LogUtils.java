package com.mellador.common.utils;

import android.util.Log;

/**
 * The SDK's log switch; CommonSdk.setLogEnable turns it on or off.
 */
public class LogUtils {
    private static boolean enabled = true;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
