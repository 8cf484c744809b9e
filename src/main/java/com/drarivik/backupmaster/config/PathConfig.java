package com.drarivik.backupmaster.config;

import android.os.Environment;

/**
 * The backup folder on external storage and the engine's marker file in it.
 */
public final class PathConfig {

	/** The folder the engine creates when it starts. */
	public static final String rootDir = Environment.getExternalStorageDirectory().getPath() + "/LB_Backup";

	/** Holds the .lb files and the app/, browser/ and ringtone/ folders. */
	public static final String backupDir = rootDir;

	/** The folder shown to the user when an operation finishes. */
	public static final String defaultDir = backupDir;

	/** Holds the time of the last backup as an 8-byte long. */
	public static final String markerFile = backupDir + "/backup_time.lb";
}
