package com.drarivik.common.kinfoc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

/**
 * The values usage reports carry about the install: its channel and the SIM's IMSI.
 */
public class KInfocUtil {

    /** The manifest meta-data that names the channel the app was shipped through. */
    private static final String CHANNEL_KEY = "channel";

    private static String channel = null;

    /**
     * Reads the channel once, so reports made later need not look it up.
     */
    public static void init(Context context) {
        channel = readChannel(context);
    }

    /**
     * The channel number as text; "0" when the manifest names none.
     */
    public static String getChannel(Context context) {
        if (channel == null) {
            channel = readChannel(context);
        }
        return channel;
    }

    private static String readChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null && meta.get(CHANNEL_KEY) != null) {
                return String.valueOf(meta.get(CHANNEL_KEY));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "0";
    }

    /**
     * The SIM's IMSI, or "" when there is no SIM or the app may not read it.
     */
    public static String getImsi(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = tm.getSubscriberId();
            return imsi != null ? imsi : "";
        } catch (SecurityException e) {
            return "";
        }
    }
}
