/*
 * Thin wrappers over android.util.Log; printStackTrace writes the throwable's whole trace as one
 * error entry.
 */
package com.drarivik.common.utils.Log;

import android.util.Log;

/**
 * The Android log, under the caller's tag.
 */
public class KLog {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void printStackTrace(String tag, Throwable e) {
        Log.e(tag, Log.getStackTraceString(e));
    }
}
