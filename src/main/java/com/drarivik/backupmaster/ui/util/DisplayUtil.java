package com.drarivik.backupmaster.ui.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;

import com.drarivik.backupmaster.utils.AppConfig;

public class DisplayUtil {

    /** The Android id, read once and kept until reset. */
    private static String deviceId = null;

    public static int dipToPx(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }

    /**
     * The device's Android id, or null before the app's config is set up.
     */
    public static String getDeviceId() {
        if (deviceId == null) {
            Context context = AppConfig.getInstance().getContext();
            if (context != null) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        return deviceId;
    }

    /**
     * Forgets the values kept between calls, so they are read again.
     */
    public static void reset() {
        deviceId = null;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns false instead of throwing when no activity takes the intent or it may not be started.
     */
    public static boolean startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Ends this process at once.
     */
    public static void quitApp() {
        Process.killProcess(Process.myPid());
    }
}
