/*
 * Thin wrapper that sends every SDK log line to Android's log at debug level.
 */
package com.jaldavan.npf.sdk.internal.logging;

import android.util.Log;

public class SdkLogger {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message, Throwable tr) {
        Log.d(tag, message, tr);
    }
}
