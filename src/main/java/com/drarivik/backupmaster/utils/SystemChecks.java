package com.drarivik.backupmaster.utils;

import android.os.SystemProperties;

public class SystemChecks {

    /**
     * True on a MIUI build that declares its UI version code, which shows sizes in MIUI's short
     * style; other ROMs that only name a MIUI version don't.
     */
    public static boolean usesMiuiSizeStyle() {
        return SystemProperties.get("ro.miui.ui.version.code", "").length() != 0;
    }
}
