package com.drarivik.backupmaster.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import com.drarivik.backupmaster.ui.util.DisplayUtil;

public class DeviceUtils {

    /**
     * The package of the phone's default SMS app, or null when there is none.
     */
    public static String getDefaultSmsPackage(Context context) {
        return Telephony.Sms.getDefaultSmsPackage(context);
    }

    /**
     * True when this app is the default SMS app, so it may write messages.
     */
    public static boolean isDefaultSmsApp(Context context) {
        return context.getPackageName().equals(getDefaultSmsPackage(context));
    }

    public static boolean isGoogleTalkInstalled(Context context) {
        return DisplayUtil.isAppInstalled(context, "com.google.android.talk");
    }

    /**
     * Opens the package's launcher screen; returns false when it has none or it could not start.
     */
    public static boolean launchApp(String packageName) {
        Context context = AppConfig.getInstance().getContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return DisplayUtil.startActivitySafely(context, intent);
    }
}
