package com.drarivik.backupmaster.config;

import android.os.Environment;

/**
 * The files each backup module writes under the backup folder. Names ending in '/' are folders.
 */
public final class BackupPaths {

	private static final String root = PathConfig.backupDir + "/";

	/** The app backups, one folder per package. */
	public static final String backupDir = root + "APP/";
	public static final String appBackupDir = backupDir;

	public static final String contactsBackupPath = root + "contact_bak.lb";
	public static final String smsBackupPath = root + "sms_bak.lb";
	public static final String callLogFile = root + "calllog_bak.lb";
	public static final String calendarFile = root + "calender_bak.lb";
	public static final String wallpaperBackupPath = root + "wallpaper_bak.lb";
	public static final String wifiBackupPath = root + "wifi_bak.lb";
	public static final String alarmBackupFile = root + "alarm_bak.lb";
	public static final String mediaBackupPath = root + "media_bak.lb";
	public static final String backupHistoryPath = root + "history.dat";
	public static final String backupIndexPath = root + "index.dat";
	public static final String tempDir = root + ".tmp/";

	public static final String bookmarkDir = root + "browser/";
	public static final String bookmarkFile = bookmarkDir + "bookmark_bak.lb";
	public static final String bookmarkCountFile = bookmarkDir + "count";
	/** The browser's data folder copied as it is with root. */
	public static final String bookmarkRootDir = bookmarkDir + "data/";

	public static final String ringtoneBackupDir = root + "ringtone/";
	public static final String ringtoneConfFile = ringtoneBackupDir + "ringtone.conf";
	/** Where restored sounds are copied before they are set. */
	public static final String ringtoneRestoreDir = Environment.getExternalStorageDirectory().getPath() + "/"
			+ Environment.DIRECTORY_RINGTONES + "/";
	/** Older versions kept the sounds beside the other files, listed in this file. */
	public static final String legacyBackupDir = root;
	public static final String legacyRingtoneConfFile = root + "ringtone.ini";

	public static final String lgeClockBackupDir = root + "alarm/com.lge.clock/";
	public static final String lgeClockDataDir = "/data/data/com.lge.clock";
	public static final String htcClockBackupDir = root + "alarm/com.htc.android.worldclock/";
	public static final String htcClockDataDir = "/data/data/com.htc.android.worldclock";
}
