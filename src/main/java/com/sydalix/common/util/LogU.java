/*
 * A thin static facade over android.util.Log with one fixed tag. Messages pass through
 * String.valueOf, so a null message is logged as the text "null" instead of reaching Log as null.
 */
package com.sydalix.common.util;

import android.util.Log;

/**
 * Static logger for the SDK. Every message goes to android.util.Log under one tag unless the
 * caller names its own.
 */
public class LogU {
    private static final String TAG = "sydalix";

    private LogU() {
    }

    /**
     * android.util.Log needs no setup, so this only marks in the log where the SDK started.
     */
    public static void init() {
        Log.i(TAG, "log initialised");
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        // A null tag falls back to the shared tag.
        Log.i(tag == null ? TAG : tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
