package com.obtarel.webviewplus.common;

import android.util.Log;

/**
 * The plug-in's log. Debug and verbose output are on when Log.isLoggable allows them for TAG.
 */
public class MLog {

    public static final String TAG = "WebViewPlus";

    public static boolean isDebugLogEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static boolean isVerboseLogEnabled() {
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    public static void d(String msg) {
        if (isDebugLogEnabled())
            Log.d(TAG, msg);
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }
}
