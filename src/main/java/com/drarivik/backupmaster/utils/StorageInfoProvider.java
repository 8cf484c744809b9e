package com.drarivik.backupmaster.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Sizes of the phone's storages. A storage that is missing or can't be read gives null.
 */
public class StorageInfoProvider {

    /** Where an OTG (USB host) storage is mounted, by the names phones use. */
    private static final String[] OTG_DIRS = { "/storage/usbotg", "/storage/UsbDriveA", "/mnt/usb_storage" };

    /** Where a storage dongle's card is mounted. */
    private static final String DONGLE_SDCARD_DIR = "/mnt/dongle/sdcard";

    /** Set once the dongle's card was looked for and not found, so it is not looked for again. */
    public static boolean dongleDisabled = false;

    public static SizeInfo getStorageInfo(File dir) {
        if (dir == null || !dir.exists()) {
            return null;
        }
        try {
            StatFs stat = new StatFs(dir.getPath());
            return new SizeInfo(stat.getTotalBytes(), stat.getAvailableBytes());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The storage the backups are written to: the external storage.
     */
    public static SizeInfo getStorageInfo() {
        return getSdcardInfo();
    }

    public static SizeInfo getSdcardInfo() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return getStorageInfo(Environment.getExternalStorageDirectory());
    }

    public static SizeInfo getOtgInfo() {
        for (String dir : OTG_DIRS) {
            SizeInfo info = getStorageInfo(new File(dir));
            if (info != null) {
                return info;
            }
        }
        return null;
    }

    public static SizeInfo getDongleSdcardInfo() {
        SizeInfo info = getStorageInfo(new File(DONGLE_SDCARD_DIR));
        if (info == null) {
            dongleDisabled = true;
        }
        return info;
    }
}
