package com.drarivik.common.kinfoc;

import android.content.Context;

/**
 * Sets up usage reporting at the app's start.
 */
public class InfocReporter {

    public static void init(Context context) {
        KInfocClient.init(context);
        KInfocUtil.init(context);
    }

    /**
     * In debug mode each record is also written to the Android log.
     */
    public static void setDebugMode(boolean debug) {
        KInfocClient.setDebugMode(debug);
    }
}
