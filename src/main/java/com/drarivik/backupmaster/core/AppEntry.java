/*
 * Plain mutable record holding an app's display and version details plus a selection flag.
 */
package com.drarivik.backupmaster.core;

import android.graphics.drawable.Drawable;

final class AppEntry {
    public Drawable icon;
    public String label;
    public String packageName;
    public String sourcePath;
    public boolean selected;
    public String versionName;
    public int versionCode;

    /**
     * The version fields are left at their Java defaults, null and 0.
     */
    public AppEntry() {
        selected = false;
        icon = null;
        label = null;
        packageName = null;
        sourcePath = null;
    }
}
