package com.drarivik.common.util.log;

import android.util.Log;

/**
 * Writes a line to the Android log under the tag "Logger". The level word is "debug" for the debug
 * log; any other word ("error", "exception", ...) goes to the error log with the word in front.
 */
public class Logger {

    private static final String TAG = "Logger";

    public static void log(String level, String msg) {
        if ("debug".equals(level)) {
            Log.d(TAG, msg);
        } else {
            Log.e(TAG, level + ": " + msg);
        }
    }
}
