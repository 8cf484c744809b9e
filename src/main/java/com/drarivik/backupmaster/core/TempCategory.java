/*
 * Saves the data folder of the phone's current home app with root and puts it back, answering the
 * engine's scan, run and removal calls. The home package is looked up again in each call, so a
 * backup is restored only while that same app is still the phone's home. Each scan zeroes its
 * count and size before checking the cancel flag, so a cancelled scan returns -1 and reports
 * nothing.
 */
package com.drarivik.backupmaster.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.config.PathConfig;
import com.drarivik.backupmaster.engine.BackupEngineListener;
import com.drarivik.backupmaster.engine.BackupModule;
import com.drarivik.common.util.FileUtils;
import com.drarivik.common.util.log.Logger;

import java.io.File;

/**
 * Launcher layout module (root only): the data folder of the phone's home app is saved with root
 * under launcher/&lt;package&gt;/ and put back the same way. BackupTaskManager runs its backup in
 * prepareBackup, ahead of the other items.
 */
public final class TempCategory implements BackupModule {

	/**
	 * Ends in a slash so launcherDir + pkg names one package's folder; removal and getSourceSize
	 * work on this whole folder, every package saved.
	 */
	private static final String launcherDir = PathConfig.backupDir + "/launcher/";

	Context context = null;
	BackupEngineListener listener = null;

	private boolean cancelled = false;
	private int itemCount = 0;
	private int restoreCount = 0;
	private int removeCount = 0;
	private long backupSize = 0;
	private long restoreSize = 0;
	private long removeSize = 0;

	private RootUtil rootShell = RootUtil.getInstance();

	public TempCategory(Context context, BackupEngineListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * The package of the home app the phone starts, or null.
	 */
	private String getLauncherPackage() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// With MATCH_DEFAULT_ONLY only activities in the default category are considered; a null
		// result makes every caller treat the module as empty or failed.
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (info == null || info.activityInfo == null) {
			return null;
		}
		return info.activityInfo.packageName;
	}

	@Override
	public int scan() {
		itemCount = 0;
		backupSize = 0;
		if (cancelled)
			return -1;
		String pkg = getLauncherPackage();
		// No root is not an error here: the scan returns 0 and the item stays at zero.
		if (pkg == null || !rootShell.isRootReady())
			return 0;
		backupSize = rootShell.getAppDataSize(pkg);
		// getAppDataSize yields 0 when the service fails, so a failed lookup also leaves itemCount
		// at 0.
		if (backupSize > 0)
			itemCount = 1;
		return 0;
	}

	@Override
	public int backup() {
		if (cancelled)
			return -1;
		String pkg = getLauncherPackage();
		if (pkg == null || !rootShell.isRootReady()) {
			Logger.log("error", "TempCategory.backup() no launcher or no root");
			return 1;
		}
		String dir = launcherDir + pkg;
		// cleanDir removes the folder itself, so mkdirs must follow to give saveAppData an empty
		// target.
		if (new File(dir).exists())
			rootShell.cleanDir(dir);
		new File(dir).mkdirs();
		if (!rootShell.saveAppData(pkg, dir)) {
			Logger.log("error", "TempCategory.backup() saving " + pkg + " failed");
			return 1;
		}
		return 0;
	}

	@Override
	public int scanRestore() {
		restoreCount = 0;
		restoreSize = 0;
		if (cancelled)
			return -1;
		String pkg = getLauncherPackage();
		// Only the folder is checked here; root is checked when restore runs.
		if (pkg == null)
			return 0;
		File dir = new File(launcherDir + pkg);
		if (dir.isDirectory()) {
			restoreCount = 1;
			restoreSize = FileUtils.getDirSize(dir);
		}
		return 0;
	}

	/**
	 * Only the backup of the home app the phone has now is put back.
	 */
	@Override
	public int restore() {
		if (cancelled)
			return -1;
		String pkg = getLauncherPackage();
		if (pkg == null || !rootShell.isRootReady() || !new File(launcherDir + pkg).isDirectory())
			return 1;
		// The app's own package goes in as selfPackage; a missing service or a nonzero daemon
		// result gives 1.
		if (!rootShell.replaceAppData(context.getPackageName(), pkg, launcherDir + pkg))
			return 1;
		return 0;
	}

	@Override
	public int scanRemove() {
		removeCount = 0;
		removeSize = 0;
		if (cancelled)
			return -1;
		File dir = new File(launcherDir);
		if (dir.exists()) {
			removeCount = 1;
			removeSize = FileUtils.getDirSize(dir);
		}
		return 0;
	}

	@Override
	public int remove() {
		if (cancelled)
			return -1;
		// deleteDir first deletes with plain file calls and asks the daemon only for what remains;
		// failure maps to -1, unlike the 1 of backup and restore.
		return rootShell.deleteDir(launcherDir) ? 0 : -1;
	}

	@Override
	public int resume() {
		cancelled = false;
		return 0;
	}

	@Override
	public int cancel() {
		cancelled = true;
		return 0;
	}

	@Override
	public int getPriority() {
		return 83;
	}

	@Override
	public int getTypeId() {
		// Stage 1, the system stage in BackupModule's numbering.
		return 1;
	}

	@Override
	public int getCategory() {
		return 10;
	}

	@Override
	public String getTitle() {
		return context.getString(R.string.backup_item_launcher);
	}

	@Override
	public int getIconRes() {
		return R.drawable.icon_item_launcher;
	}

	@Override
	public int getItemCount() {
		return itemCount;
	}

	@Override
	public int getRestoreCount() {
		return restoreCount;
	}

	@Override
	public int getRemoveCount() {
		return removeCount;
	}

	@Override
	public long getBackupSize() {
		return backupSize;
	}

	@Override
	public long getRestoreSize() {
		return restoreSize;
	}

	@Override
	public long getRemoveSize() {
		return removeSize;
	}

	@Override
	public String getDescription() {
		return context.getString(R.string.backup_item_launcher_summary);
	}

	@Override
	public long getSourceSize() {
		// Sizes all saved packages together, while restoreSize covers only the current home app's
		// folder.
		return FileUtils.getDirSize(new File(launcherDir));
	}
}
