package com.drarivik.backupmaster.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Reads label, package, icon and version of an APK file (installed or not) through the
 * PackageManager.
 */
public final class ApkParser {

    /**
     * Null when the file is not an APK the PackageManager can read.
     */
    public static ApkInfo parse(Context context, String apkPath) {
        if (context == null || apkPath == null) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo(apkPath, 0);
        if (pi == null || pi.applicationInfo == null) {
            return null;
        }
        ApplicationInfo ai = pi.applicationInfo;
        // an archive's resources are found through its path
        ai.sourceDir = apkPath;
        ai.publicSourceDir = apkPath;
        ApkInfo info = new ApkInfo();
        info.packageName = pi.packageName;
        info.versionName = pi.versionName == null ? "" : pi.versionName;
        info.versionCode = pi.versionCode;
        if (ai.labelRes != 0) {
            CharSequence label = pm.getText(pi.packageName, ai.labelRes, ai);
            if (label != null) {
                info.label = label.toString();
            }
        }
        if (ai.nonLocalizedLabel != null) {
            info.fallbackLabel = ai.nonLocalizedLabel.toString();
        }
        info.icon = ai.loadIcon(pm);
        return info;
    }

    /**
     * Lets go of the icon.
     */
    public static void recycle(ApkInfo info) {
        if (info != null && info.icon != null) {
            info.icon.setCallback(null);
            info.icon = null;
        }
    }
}
