package com.drarivik.backupmaster.utils;

import android.graphics.drawable.Drawable;

/**
 * What ApkParser reads from an APK file. label is the label from the APK's resources and
 * fallbackLabel the plain label written in its manifest; either may be empty.
 */
public final class ApkInfo {
    public String label = "";
    public String fallbackLabel = "";
    public String packageName = "";
    public Drawable icon = null;
    public String versionName = "";
    public int versionCode = 0;
}
