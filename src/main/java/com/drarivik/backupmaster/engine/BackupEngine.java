/*
 * Runs backup, restore and remove over three handlers: personal data, system settings and apps.
 * Each operation follows the same pattern. It resets the cancel flag, sets progress weights and
 * tells the listener it has started, then runs the personal, system and app handlers in that
 * order, checking the done flag after each stage and finishing early with a canceled FinishInfo if
 * markDone was called. Handlers call back through isCancelled and onProgress, which folds each
 * stage's percentage into one rising progress value. A marker file holds the time a backup began,
 * and after a completed run refreshStatistics recounts SMS, apps and contacts for the locked
 * getters.
 */
package com.drarivik.backupmaster.engine;

import android.content.Context;

import com.drarivik.backupmaster.BmKInfoc.BackupInfoReporter;
import com.drarivik.backupmaster.BmKInfoc.BackupReporter;
import com.drarivik.backupmaster.BmKInfoc.RestoreInfoReporter;
import com.drarivik.backupmaster.BmKInfoc.RestoreSelectStat;
import com.drarivik.backupmaster.BmKInfoc.RestoreStat;
import com.drarivik.backupmaster.BmKInfoc.ScanReporter;
import com.drarivik.backupmaster.BmKInfoc.SelectReporter;
import com.drarivik.backupmaster.config.PathConfig;
import com.drarivik.backupmaster.core.BackupController;
import com.drarivik.backupmaster.core.BackupStatistics;
import com.drarivik.backupmaster.core.BackupTaskManager;
import com.drarivik.backupmaster.core.CustomTaskManager;
import com.drarivik.backupmaster.core.PackageBackupHelper;
import com.drarivik.backupmaster.utils.AppConfig;
import com.drarivik.common.util.log.Logger;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * 备份引擎
 * 
 */
public final class BackupEngine implements ICatogoryCallback {

	// 标记文件中保存的时间戳
	private static long cachedTimestamp = 0;

	// 个人数据模块负责人
	private BackupController personalHandler = null;
	// 系统设置备份还原功能负责人
	private BackupTaskManager systemHandler = null;
	// APP备份还原功能负责人
	private CustomTaskManager appHandler = null;

	// 配置信息
	private AppConfig configHelper = AppConfig.getInstance();
	// 引擎的Context
	Context context = null;

	// 引擎的监听器
	BackupEngineListener listener = null;

	/**
	 * Cancel flag. markDone sets it and resetState clears it; the operations read it between
	 * stages, and handlers poll it through isCancelled.
	 */
	private boolean done = false;
	/**
	 * Last progress value sent to the listener. onProgress only ever raises it, and each operation
	 * first sets it to 3 or 5, so the rising-only rule holds per run.
	 */
	private int progress = 0;

	// 备份还原数量统计模块
	BackupStatistics statsCollector = null;
	/**
	 * The statistics getters and refreshStatistics synchronize on lock. statisticsReady is true
	 * only after a refresh has stored all three stages.
	 */
	private final Object lock = new Object();
	/**
	 * Also passed to personalHandler.setSnapshotTimes at the start of scanForBackup, together with
	 * newContactCount and newSmsCount.
	 */
	private Boolean statisticsReady = false;

	// 各模块的统计数据
	private long newAppCount = 0;
	/**
	 * newContactCount and newSmsCount from the last refresh are handed to the personal handler
	 * when a backup scan starts.
	 */
	private long newContactCount = 0;
	private long newSmsCount = 0;
	private long localAppCount = 0;
	private long localContactCount = 0;
	private long localSmsCount = 0;

	// 进度百分比
	private int personalPercent = 15; // 个人数据
	/**
	 * These defaults only matter until updateProgressWeights runs, and every operation calls that
	 * before reporting any stage progress.
	 */
	private int systemPercent = 15; // 系统设置
	private int appPercent = 70; // APP

	/**
	 * Each of the three handlers gets this engine as its callback, so it can poll isCancelled and
	 * report onProgress while it works.
	 */
	public BackupEngine(Context context, BackupEngineListener listener) {
		this.context = context;
		this.listener = listener;
		this.statsCollector = new BackupStatistics(this.context, this.listener);
		
		// If the root directory cannot be created, the failure is only logged and construction
		// carries on.
		File bmDir = new File(PathConfig.rootDir);
		if (!bmDir.exists()) {
			if(!bmDir.mkdirs()) {
				Logger.log("error", "LiebaoBackupEngine() 创建根目录失败");
			}
		}
		// The handlers are built only after the root directory has been checked, so they start
		// with the directory in place whenever mkdirs succeeded.
		personalHandler = new BackupController(this.context, this.listener, this);
		systemHandler = new BackupTaskManager(this.context, this.listener, this);
		appHandler = new CustomTaskManager(this.context, this.listener, this);
	}

	/**
	 * Handlers poll this during long stages so that markDone can stop work inside a stage, not
	 * only between stages.
	 */
	@Override
	public boolean isCancelled() {
		return done;
	}

	/**
	 * Splits the 100% progress bar among the three stages. Scans use a fixed 20/20/60. Backup,
	 * restore and remove weight each stage by its handler's byte size, or split like the scans
	 * when all sizes are zero. Personal and system are floored at 5 and app takes whatever is
	 * left, so the three add up to 100. For example, sizes 10, 30 and 960 give 1, 3 and 96; after
	 * the floor that becomes 5, 5 and 90.
	 */
	private void updateProgressWeights(CallbackType type) {
		long personalTotal = 0;
		long systemTotal = 0;
		long appTotal = 0;
		long allTotal = 0;
		switch (type) {
		case TYPE_SCAN_BACKUP:
		case TYPE_SCAN_RESTOR:
		case TYPE_SCAN_REMOVE:
			personalPercent = 20;
			systemPercent = 20;
			appPercent = 60;
			break;
		case TYPE_BACKUP:
			personalTotal = personalHandler.getBackupBytes();
			systemTotal = systemHandler.getBackupSize();
			appTotal = appHandler.getCustomBackupSize();
			allTotal = personalTotal + systemTotal + appTotal;
			// Guards the divisions below; a zero total means the selected items report no size at
			// all, and the scans' split is used.
			if (allTotal != 0) {
				personalPercent = (int) (personalTotal * 100 / allTotal);
				systemPercent = (int) (systemTotal * 100 / allTotal);
				appPercent = (int) (appTotal * 100 / allTotal);
			} else {
				personalPercent = 20;
				systemPercent = 20;
				appPercent = 60;
			}
			if(personalPercent < 5) {
				personalPercent = 5;
			}
			if(systemPercent < 5) {
				systemPercent = 5;
			}
			// Giving app the remainder makes the sum exactly 100 despite integer truncation. For
			// example, sizes 1, 1 and 1 give 33, 33 and 33, and app becomes 34.
			appPercent = 100 - personalPercent - systemPercent;
			break;

		// Same split as backup, but weighted by the sizes of the selected restore items.
		case TYPE_RESTOR:
			personalTotal = personalHandler.getRestoreBytes();
			systemTotal = systemHandler.getRestoreSize();
			appTotal = appHandler.getCustomRestoreSize();
			allTotal = personalTotal + systemTotal + appTotal;
			if (allTotal != 0) {
				personalPercent = (int) (personalTotal * 100 / allTotal);
				systemPercent = (int) (systemTotal * 100 / allTotal);
				appPercent = (int) (appTotal * 100 / allTotal);
			} else {
				personalPercent = 20;
				systemPercent = 20;
				appPercent = 60;
			}
			if(personalPercent < 5) {
				personalPercent = 5;
			}
			if(systemPercent < 5) {
				systemPercent = 5;
			}
			appPercent = 100 - personalPercent - systemPercent;
			break;
		// Same split again, weighted by the sizes of the items selected for removal.
		case TYPE_REMOVE:
			personalTotal = personalHandler.getRemoveBytes();
			systemTotal = systemHandler.getRemoveSize();
			appTotal = appHandler.getCustomRemoveSize();
			allTotal = personalTotal + systemTotal + appTotal;
			if (allTotal != 0) {
				personalPercent = (int) (personalTotal * 100 / allTotal);
				systemPercent = (int) (systemTotal * 100 / allTotal);
				appPercent = (int) (appTotal * 100 / allTotal);
			} else {
				personalPercent = 20;
				systemPercent = 20;
				appPercent = 60;
			}
			if(personalPercent < 5) {
				personalPercent = 5;
			}
			if(systemPercent < 5) {
				systemPercent = 5;
			}
			appPercent = 100 - personalPercent - systemPercent;
			break;
		// Any other type leaves the weights from the previous call unchanged.
		default:
			break;
		}
	}

	@Override
	public void onProgress(CallbackType type, int stage, int stagePercent) {
		switch (type) {
		case TYPE_SCAN_BACKUP:
		case TYPE_SCAN_RESTOR:
		case TYPE_SCAN_REMOVE:
		case TYPE_BACKUP:
		case TYPE_RESTOR:
		case TYPE_REMOVE:
			// Only stage numbers 0, 1 and 3 are mapped. Any other stage leaves current at 0, which
			// never exceeds progress, so nothing is sent.
			int current = 0;
			// 0: 个人数据, 1: 系统设置, 3: APP
			if (stage == 0) {
				current = personalPercent * stagePercent / 100;
			} else if (stage == 1) {
				current = personalPercent + systemPercent * stagePercent / 100;
			} else if (stage == 3) {
				current = personalPercent + systemPercent + appPercent * stagePercent / 100;
			}
			// Only forward movement is reported, so a stage that starts again at 0 never moves the
			// bar back.
			if (current > progress) {
				this.listener.setProgress(current);
				progress = current;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The scan records its start time, sets the fixed scan weights, clears every handler's earlier
	 * backup selection, then scans personal, system and app data in turn. On every exit the
	 * SelectReporter start time is stamped, so the user's selection time is measured from the end
	 * of the scan.
	 */
	public int scanForBackup() {
		resetState();
		ScanFlag flag = new ScanFlag();
		ScanReporter.getInstance().startTime = System.currentTimeMillis();
		updateProgressWeights(CallbackType.TYPE_SCAN_BACKUP);
		listener.startScan();

		// Set after the weights and startScan, so the first visible value is 5 and earlier values
		// from a prior run cannot hold the bar back.
		progress = 5;
		listener.setProgress(progress);
		// Old selections are dropped before scanning, so ids chosen for a previous backup do not
		// carry into the next one.
		this.personalHandler.clearBackupIds();
		this.systemHandler.clearBackupIds();
		this.appHandler.clearCustomBackupIds();

		Logger.log("debug", "LieBaoBackupEngin.scanForBackup() 备份扫描个人数据开始");
		// Passes whether the last refresh completed, plus its new contact and SMS counts. If no
		// refresh has finished, statisticsReady is false.
		personalHandler.setSnapshotTimes(this.statisticsReady, this.newContactCount, this.newSmsCount);
		personalHandler.startBackup();
		Logger.log("debug", "LieBaoBackupEngin.scanForBackup() 备份扫描个人数据完成");

		// A cancel here skips the remaining scans and does not set progress to 100.
		if (this.done == true) {
			flag.finished = true;
			listener.endScan();
			SelectReporter.getInstance().startTime = System.currentTimeMillis();
			return 0;
		}
		Logger.log("debug", "LieBaoBackupEngin.scanForBackup() 备份扫描系统数据开始");
		systemHandler.scanBackup();
		Logger.log("debug", "LieBaoBackupEngin.scanForBackup() 备份扫描系统数据完成");

		if (this.done == true) {
			flag.finished = true;
			listener.endScan();
			SelectReporter.getInstance().startTime = System.currentTimeMillis();
			return 0;
		}

		Logger.log("debug", "LieBaoBackupEngin.scanForBackup() 备份扫描用户app开始");
		appHandler.scanCustomBackup();
		Logger.log("debug", "LieBaoBackupEngin.scanForBackup() 备份扫描用户app完成");

		// No done check follows the app scan, so progress goes to 100 and endScan is called even
		// if the app scan was canceled.
		progress = 100;
		this.listener.setProgress(progress);
		flag.finished = this.done;
		listener.endScan();
		SelectReporter.getInstance().startTime = System.currentTimeMillis();
		return 0;
	}

	/**
	 * Routes the id to the first handler that accepts it, checking personal, then system, then
	 * app. An id no handler accepts is silently ignored, and the result is always 0.
	 */
	public int setBackupSelection(int id) {
		if (personalHandler.isValidCategory(id)) {
			personalHandler.addBackupId(id);
		} else if (systemHandler.isSupportedType(id)) {
			systemHandler.addBackupId(id);

		} else if (appHandler.isCustomType(id)) {
			appHandler.addCustomBackupId(id);
		}
		return 0;
	}

	/**
	 * Runs the selected backup in the order personal, system, extra package steps, apps, then a
	 * second system step. A cancel after any of these finishes with canceled true and reports the
	 * backup as unfinished. A completed run refreshes statistics before onFinish.
	 */
	public int backup() {
		boolean canceled = false;

		resetState();
		// Closes the selection timing that scanForBackup started, and reports it.
		SelectReporter.getInstance().endTime = System.currentTimeMillis();
		SelectReporter.getInstance().computeSelectTime();
		SelectReporter.getInstance().report();
		BackupReporter.getInstance().startTime = System.currentTimeMillis();
		updateProgressWeights(CallbackType.TYPE_BACKUP);

		listener.startCategory();

		File targetFolder = new File(PathConfig.backupDir);
		if (!targetFolder.exists()) {
			targetFolder.mkdirs();
		}

		progress = 3;
		listener.setProgress(progress);

		// With nothing selected, the backup finishes at once with canceled false, before the
		// marker file is written and without any backup report.
		if (personalHandler.backupCount() == 0 && systemHandler.getBackupCount() == 0
				&& appHandler.getCustomBackupCount() == 0) {
			FinishInfo finish = new FinishInfo();
			finish.folder = PathConfig.defaultDir;
			finish.settings = configHelper.getSettings();
			finish.canceled = canceled;
			listener.onFinish(finish);
			return 0;
		}

		// The marker timestamp is written only when something will be backed up, and before any
		// stage runs, so it exists even if the run is then canceled. Its return value is not
		// checked.
		writeTimestamp();

		Logger.log("debug", "LieBaoBackupEngin.backup() 备份个人数据开始");
		personalHandler.executeBackup();
		Logger.log("debug", "LieBaoBackupEngin.backup() 备份个人数据完成");
		// Personal ids are cleared right after their stage, before the cancel check, so a canceled
		// run leaves no personal backup selection behind.
		personalHandler.clearBackupIds();
		// On cancel, statisticsReady is cleared so the counts held by the getters are no longer
		// marked as current.
		if (done == true) {
			FinishInfo finish = new FinishInfo();
			finish.folder = PathConfig.defaultDir;
			finish.settings = configHelper.getSettings();
			finish.canceled = true;
			listener.onFinish(finish);
			BackupReporter.getInstance().endTime = System.currentTimeMillis();
			BackupReporter.getInstance().computeBackupTime();
			BackupReporter.getInstance().setFinishBackup(false);
			BackupReporter.getInstance().report();
			BackupInfoReporter.getInstance().report();
			synchronized (lock) {
				statisticsReady = false;
			}
			return 0;
		}

		Logger.log("debug", "LieBaoBackupEngin.backup() 备份系统设置开始");
		systemHandler.backup();
		Logger.log("debug", "LieBaoBackupEngin.backup() 备份系统设置完成");
		if (done == true) {
			FinishInfo finish = new FinishInfo();
			finish.folder = PathConfig.defaultDir;
			finish.settings = configHelper.getSettings();
			finish.canceled = true;
			listener.onFinish(finish);
			BackupReporter.getInstance().endTime = System.currentTimeMillis();
			BackupReporter.getInstance().computeBackupTime();
			BackupReporter.getInstance().setFinishBackup(false);
			BackupReporter.getInstance().report();
			BackupInfoReporter.getInstance().report();
			synchronized (lock) {
				statisticsReady = false;
			}
			return 0;
		}

		// These two package steps run only when the personal and system stages were not canceled,
		// and always before the app backup.
		PackageBackupHelper.checkApkUpdate(this.context);
		PackageBackupHelper.exportReadme(this.context);

		Logger.log("debug", "LieBaoBackupEngin.backup() 备份app开始");
		appHandler.backupCustom();
		Logger.log("debug", "LieBaoBackupEngin.backup() 备份app完成");
		appHandler.clearCustomBackupIds();

		Logger.log("debug", "LieBaoBackupEngin.backup() 备份桌面布局开始");
		// The second system step runs after the apps. System ids are kept until after it and
		// cleared only then.
		systemHandler.prepareBackup();
		Logger.log("debug", "LieBaoBackupEngin.backup() 备份桌面布局完成");
		systemHandler.clearBackupIds();
		if (done == true) {
			FinishInfo finish = new FinishInfo();
			finish.folder = PathConfig.defaultDir;
			finish.settings = configHelper.getSettings();
			finish.canceled = true;
			listener.onFinish(finish);
			BackupReporter.getInstance().endTime = System.currentTimeMillis();
			BackupReporter.getInstance().computeBackupTime();
			BackupReporter.getInstance().setFinishBackup(false);
			BackupReporter.getInstance().report();
			BackupInfoReporter.getInstance().report();
			synchronized (lock) {
				statisticsReady = false;
			}
			return 0;
		}

		progress = 100;
		listener.setProgress(progress);

		// done is checked again even though the check above returned on cancel. Only a completed
		// run recounts statistics.
		if (!done) {
			refreshStatistics();
		} else {
			synchronized (lock) {
				statisticsReady = false;
			}
		}

		FinishInfo finish = new FinishInfo();
		finish.folder = PathConfig.defaultDir;
		finish.settings = configHelper.getSettings();
		finish.canceled = done;
		listener.onFinish(finish);

		BackupReporter.getInstance().endTime = System.currentTimeMillis();
		BackupReporter.getInstance().computeBackupTime();
		// The reporter's finish flag mirrors done at this point. It is true only when no cancel
		// was seen.
		if (done) {
			BackupReporter.getInstance().setFinishBackup(false);
		} else {
			BackupReporter.getInstance().setFinishBackup(true);

		}

		return 0;
	}

	/**
	 * Mirrors scanForBackup for restore: old restore selections are cleared, then personal, system
	 * and app are scanned. The RestoreSelectStat start time is stamped on every exit.
	 */
	public int scanForRestore() {
		resetState();
		ScanFlag flag = new ScanFlag();
		updateProgressWeights(CallbackType.TYPE_SCAN_RESTOR);
		listener.startScan();

		progress = 5;
		listener.setProgress(progress);
		this.personalHandler.clearRestoreIds();
		this.systemHandler.clearRestoreIds();
		this.appHandler.clearCustomRestoreIds();

		Logger.log("debug", "LieBaoBackupEngin.scanForRestore() 扫描还原个人数据开始");
		personalHandler.startRestore();
		Logger.log("debug", "LieBaoBackupEngin.scanForRestore() 扫描还原个人数据完成");
		if (this.done == true) {
			flag.finished = true;
			listener.endScan();
			RestoreSelectStat.getInstance().startTime = System.currentTimeMillis();
			return 0;
		}

		Logger.log("debug", "LieBaoBackupEngin.scanForRestore() 扫描还原系统设置开始");
		systemHandler.scanRestore();
		Logger.log("debug", "LieBaoBackupEngin.scanForRestore() 扫描还原系统设置完成");

		if (this.done == true) {
			flag.finished = true;
			listener.endScan();
			RestoreSelectStat.getInstance().startTime = System.currentTimeMillis();
			return 0;
		}

		Logger.log("debug", "LieBaoBackupEngin.scanForRestore() 扫描还原app开始");
		appHandler.scanCustomRestore();
		Logger.log("debug", "LieBaoBackupEngin.scanForRestore() 扫描还原app完成");

		progress = 100;
		listener.setProgress(progress);
		flag.finished = this.done;
		listener.endScan();
		RestoreSelectStat.getInstance().startTime = System.currentTimeMillis();
		return 0;
	}

	/**
	 * Uses the same routing as setBackupSelection: personal first, then system, then app.
	 * Unclaimed ids are ignored.
	 */
	public int setRestoreSelection(int id) {
		if (personalHandler.isValidCategory(id)) {
			personalHandler.addRestoreId(id);
		} else if (systemHandler.isSupportedType(id)) {
			systemHandler.addRestoreId(id);
		} else if (appHandler.isCustomType(id)) {
			appHandler.addCustomRestoreId(id);
		}
		return 0;
	}

	/**
	 * Runs the selected restore: personal, system, apps, then a second system step. Each canceled
	 * exit records the elapsed time and reports it, and a completed run refreshes statistics.
	 */
	public int restore() {
		resetState();
		updateProgressWeights(CallbackType.TYPE_RESTOR);

		listener.startCategory();

		progress = 3;
		listener.setProgress(progress);
		// Selection timing is closed and reported, and the first-restore check runs, before the
		// empty-selection exit, so they happen even when nothing will be restored.
		RestoreSelectStat.getInstance().endTime = System.currentTimeMillis();
		RestoreSelectStat.getInstance().computeSelectTime();
		RestoreSelectStat.getInstance().reportRestoreSelect();
		RestoreStat.getInstance().checkFirstRestore();
		// Elapsed restore time is measured from here. Every canceled exit and the completed path
		// use it.
		long startTime = System.currentTimeMillis();

		// Nothing selected means finishing at once. canceled is left at FinishInfo's default and
		// no restore time is recorded.
		if (personalHandler.restoreCount() == 0 && systemHandler.getRestoreCount() == 0
				&& appHandler.getCustomRestoreCount() == 0) {
			FinishInfo finish = new FinishInfo();
			finish.folder = PathConfig.defaultDir;
			finish.settings = configHelper.getSettings();
			listener.onFinish(finish);
			return 0;
		}

		Logger.log("debug", "LieBaoBackupEngin.scanForRestore() 还原个人数据开始");
		personalHandler.executeRestore();
		Logger.log("debug", "LieBaoBackupEngin.scanForRestore() 还原个人数据完成");
		personalHandler.clearRestoreIds();
		if (done == true) {
			FinishInfo finish = new FinishInfo();
			finish.folder = PathConfig.defaultDir;
			finish.settings = configHelper.getSettings();
			finish.canceled = true;
			listener.onFinish(finish);

			long endTime = System.currentTimeMillis();
			RestoreStat.getInstance().setRestoreTime(endTime - startTime);
			RestoreStat.getInstance().reportRestore();
			RestoreInfoReporter.getInstance().report();
			synchronized (lock) {
				statisticsReady = false;
			}
			return 0;
		}

		Logger.log("debug", "LieBaoBackupEngin.scanForRestore() 还原系统设置开始");
		systemHandler.restore();
		Logger.log("debug", "LieBaoBackupEngin.scanForRestore() 还原系统设置完成");
		if (done == true) {
			FinishInfo finish = new FinishInfo();
			finish.folder = PathConfig.defaultDir;
			finish.settings = configHelper.getSettings();
			finish.canceled = true;
			listener.onFinish(finish);

			long endTime = System.currentTimeMillis();
			RestoreStat.getInstance().setRestoreTime(endTime - startTime);
			RestoreStat.getInstance().reportRestore();
			RestoreInfoReporter.getInstance().report();
			synchronized (lock) {
				statisticsReady = false;
			}
			return 0;
		}

		Logger.log("debug", "LieBaoBackupEngin.scanForRestore() 还原app开始");
		appHandler.restoreCustom();
		Logger.log("debug", "LieBaoBackupEngin.scanForRestore() 还原app完成");
		appHandler.clearCustomRestoreIds();
		Logger.log("debug", "LieBaoBackupEngin.scanForRestore() 还原桌面布局开始");
		systemHandler.prepareRestore();
		Logger.log("debug", "LieBaoBackupEngin.scanForRestore() 还原桌面布局完成");
		systemHandler.clearRestoreIds();
		if (done == true) {
			FinishInfo finish = new FinishInfo();
			finish.folder = PathConfig.defaultDir;
			finish.settings = configHelper.getSettings();
			finish.canceled = true;
			listener.onFinish(finish);

			long endTime = System.currentTimeMillis();
			RestoreStat.getInstance().setRestoreTime(endTime - startTime);
			RestoreStat.getInstance().reportRestore();
			RestoreInfoReporter.getInstance().report();
			synchronized (lock) {
				statisticsReady = false;
			}
			return 0;
		}

		progress = 100;
		listener.setProgress(progress);
		if (!done) {
			refreshStatistics();
		} else {
			synchronized (lock) {
				statisticsReady = false;
			}
		}

		FinishInfo finish = new FinishInfo();
		finish.folder = PathConfig.defaultDir;
		finish.settings = configHelper.getSettings();
		finish.canceled = done;
		listener.onFinish(finish);

		long endTime = System.currentTimeMillis();
		RestoreStat.getInstance().setRestoreTime(endTime - startTime);
		return 0;
	}

	/**
	 * Scans what can be removed, after clearing every handler's earlier remove selection. Unlike
	 * the other scans, it also checks for a cancel after the app scan, so a cancel there skips
	 * progress 100. No reporter timing is recorded.
	 */
	public int scanForRemove() {
		ScanFlag flag = new ScanFlag();
		resetState();
		updateProgressWeights(CallbackType.TYPE_SCAN_REMOVE);

		listener.startScan();

		progress = 5;
		listener.setProgress(progress);

		personalHandler.clearRemoveIds();
		systemHandler.clearRemoveIds();
		appHandler.clearCustomRemoveIds();

		personalHandler.startRemove();
		if (this.done == true) {
			flag.finished = true;
			listener.endScan();
			return 0;
		}
		systemHandler.scanRemove();
		if (this.done == true) {
			flag.finished = true;
			listener.endScan();
			return 0;
		}

		appHandler.scanCustomRemove();
		// A cancel during the app scan returns before progress reaches 100.
		if (this.done == true) {
			flag.finished = true;
			listener.endScan();
			return 0;
		}

		progress = 100;
		listener.setProgress(progress);
		flag.finished = this.done;
		listener.endScan();

		return 0;
	}

	/**
	 * Same routing as the other selection methods: personal, then system, then app. Unclaimed ids
	 * are ignored.
	 */
	public int setRemoveSelection(int id) {
		if (personalHandler.isValidCategory(id)) {
			personalHandler.addRemoveId(id);
		} else if (systemHandler.isSupportedType(id)) {
			systemHandler.addRemoveId(id);

		} else if (appHandler.isCustomType(id)) {
			appHandler.addCustomRemoveId(id);
		}
		return 0;
	}

	/**
	 * Runs remove with whatever remove selection is current, then looks at what remains in the
	 * backup folder to decide whether the marker file can be deleted. remove may already have
	 * deleted the marker.
	 */
	public int clearStaleBackupFile() {
		boolean canDelete = true;

		// Runs first, so the folder listing below reflects what is left after the removal.
		this.remove();
		File backupFolder = new File(PathConfig.backupDir);

		if (!backupFolder.isDirectory()) {
			return 0;
		}

		File[] nameList = backupFolder.listFiles();

		File appData = null;
		File browser = null;
		File ringtone = null;
		int backupFolderCount = 0;

		// Entries are matched on the lowercased full path. Names ending in .lb are counted, and
		// entries ending in /app, /browser or /ringtone are remembered; if several match, the last
		// one wins.
		for (File name : nameList) {
			String lowerName = name.toString().toLowerCase();
			if (lowerName.endsWith(".lb")) {
				backupFolderCount += 1;
			} else if (lowerName.endsWith("/app")) {
				appData = name;
			} else if (lowerName.endsWith("/browser")) {
				browser = name;
			} else if (lowerName.endsWith("/ringtone")) {
				ringtone = name;
			}
		}

		// The checks run in priority order. More than one .lb entry keeps the marker; otherwise a
		// browser or ringtone directory keeps it; otherwise a non-empty app directory keeps it.
		// For example, one .lb entry and an empty app directory lead to the marker being deleted.
		if (backupFolderCount > 1) {
			canDelete = false;
		} else if (browser != null && browser.isDirectory()) {
			canDelete = false;
		} else if (ringtone != null && ringtone.isDirectory()) {
			canDelete = false;
		} else if (appData != null && appData.isDirectory()) {
			String[] appFiles = appData.list();
			if (appFiles != null && appFiles.length > 0) {
				canDelete = false;
			} else {
				canDelete = true;
			}
		} else {
			canDelete = true;
		}

		// Deletion is attempted without checking the result.
		if (canDelete) {
			File markerFile = new File(PathConfig.markerFile);
			markerFile.delete();
		}
		return 0;
	}

	/**
	 * Removes the selected items stage by stage. canDeleteFlag stays true only if the personal
	 * remove returned 0 with everything selected, the system handler had everything selected, and
	 * the app remove returned 0 with everything selected. Only then, and only without a cancel, is
	 * the marker file deleted.
	 */
	public int remove() {
		boolean canDeleteFlag;

		resetState();
		updateProgressWeights(CallbackType.TYPE_REMOVE);
		listener.startCategory();
		progress = 3;
		listener.setProgress(progress);

		// With nothing selected, the method finishes at once and leaves the marker file untouched.
		if (personalHandler.removeCount() == 0 && systemHandler.getRemoveCount() == 0
				&& appHandler.getCustomRemoveCount() == 0) {
			FinishInfo finish = new FinishInfo();
			finish.folder = PathConfig.defaultDir;
			finish.settings = configHelper.getSettings();
			listener.onFinish(finish);
			return 0;
		}

		Logger.log("debug", "LieBaoBackupEngin.remove() 删除个人数据开始");
		int personalResult = personalHandler.executeRemove();
		Logger.log("debug", "LieBaoBackupEngin.remove() 删除个人数据完成");
		// Must be read before clearRemoveIds on the next line, since the all-selected check
		// depends on the current selection.
		canDeleteFlag = personalResult == 0 && personalHandler.isRemoveAllSelected();
		personalHandler.clearRemoveIds();
		if (done == true) {
			FinishInfo finish = new FinishInfo();
			finish.folder = PathConfig.defaultDir;
			finish.settings = configHelper.getSettings();
			finish.canceled = true;
			listener.onFinish(finish);
			synchronized (lock) {
				statisticsReady = false;
			}
			return 0;
		}

		Logger.log("debug", "LieBaoBackupEngin.remove() 删除系统设置开始");
		systemHandler.remove();
		Logger.log("debug", "LieBaoBackupEngin.remove() 删除系统设置完成");
		// The system remove's return value is not used; only whether everything was selected
		// counts. For example, if the personal stage succeeded but not all system items were
		// chosen, the marker is kept.
		if (canDeleteFlag && !systemHandler.isAllSelected()) {
			canDeleteFlag = false;
		}
		systemHandler.clearRemoveIds();
		if (done == true) {
			FinishInfo finish = new FinishInfo();
			finish.folder = PathConfig.defaultDir;
			finish.settings = configHelper.getSettings();
			finish.canceled = true;
			listener.onFinish(finish);
			synchronized (lock) {
				statisticsReady = false;
			}
			return 0;
		}

		Logger.log("debug", "LieBaoBackupEngin.remove() 删除app开始");
		int appResult = appHandler.removeCustom();
		Logger.log("debug", "LieBaoBackupEngin.remove() 删除app完成");
		// The app stage needs both a zero result and a full selection to keep the flag true.
		if (canDeleteFlag && (appResult != 0 || !this.appHandler.isAllCustomSelected())) {
			canDeleteFlag = false;
		}
		appHandler.clearCustomRemoveIds();
		if (done == true) {
			FinishInfo finish = new FinishInfo();
			finish.folder = PathConfig.defaultDir;
			finish.settings = configHelper.getSettings();
			finish.canceled = true;
			listener.onFinish(finish);

			synchronized (lock) {
				statisticsReady = false;
			}
			return 0;
		}

		// 全部内容都已删除时，同时删除标记文件
		if (canDeleteFlag) {
			File markerFile = new File(PathConfig.markerFile);
			markerFile.delete();
		}

		progress = 100;
		listener.setProgress(progress);
		if (!done) {
			refreshStatistics();
		} else {
			synchronized (lock) {
				statisticsReady = false;
			}
		}

		FinishInfo finish = new FinishInfo();
		finish.folder = PathConfig.defaultDir;
		finish.settings = configHelper.getSettings();
		finish.canceled = done;
		listener.onFinish(finish);
		return 0;
	}

	/**
	 * Recomputes the counts shown after an operation, in stage order 1, 2, 0. Stage 1 stores the
	 * SMS counts into newSmsCount and localSmsCount. Stage 2 stores the app counts into newAppCount
	 * and localAppCount. Stage 0 stores the contact counts into newContactCount and
	 * localContactCount. statisticsReady is false while counting and true once all three stages
	 * are stored.
	 */
	public int refreshStatistics() {
		StepInfo info = new StepInfo();
		ProgressMessage message = new ProgressMessage();

		// Clears the listener's step display before steps 1, 2 and 0 are announced again.
		listener.clearSteps();
		synchronized (lock) {
			statisticsReady = false;

			// newContactCount and newSmsCount are zeroed before counting, so a reader during the
			// refresh sees 0 for them. The app values keep their old numbers until stage 2.
			newContactCount = 0;
			newSmsCount = 0;
		}

		info = new StepInfo();
		info.step = 1;
		listener.onStep(info);
		// The collector work runs outside the lock, so getters are not blocked while counting.
		// They may see a mix of old and new values while statisticsReady is false.
		statsCollector.refreshSmsStats();
		message = new ProgressMessage();
		message.stage = 1;
		message.newCount = statsCollector.getNewSmsCount();
		message.localCount = statsCollector.getLocalSmsCount();
		listener.onProgressMessage(message);
		synchronized (lock) {
			newSmsCount = message.newCount;
			localSmsCount = message.localCount;
		}

		info = new StepInfo();
		info.step = 2;
		listener.onStep(info);
		statsCollector.refreshAppStats();
		message = new ProgressMessage();
		message.stage = 2;
		message.newCount = statsCollector.getNewAppCount();
		message.localCount = statsCollector.getLocalAppCount();
		listener.onProgressMessage(message);
		synchronized (lock) {
			newAppCount = message.newCount;
			localAppCount = message.localCount;
		}

		info = new StepInfo();
		info.step = 0;
		listener.onStep(info);
		statsCollector.refreshContactStats();
		message = new ProgressMessage();
		message.stage = 0;
		message.newCount = statsCollector.getNewContactCount();
		message.localCount = statsCollector.getLocalContactCount();
		listener.onProgressMessage(message);
		synchronized (lock) {
			newContactCount = message.newCount;
			localContactCount = message.localCount;
		}
		// Readiness is set in its own locked block, only after the contact values, the last stage,
		// are stored.
		synchronized (lock) {
			statisticsReady = true;
		}

		listener.finishAll();
		return 0;
	}

	/**
	 * Clears the cancel flag and resumes each handler's modules. Every operation calls this first, so
	 * a markDone from an earlier run does not stop the next one.
	 */
	private int resetState() {
		done = false;

		personalHandler.resumeModules();
		systemHandler.resumeModules();
		appHandler.resumeModules();
		return 0;
	}

	/**
	 * Sets the flag that operations check between stages, and cancels each handler's modules.
	 */
	public int markDone() {
		// done is set before the handlers are canceled, so any handler that checks isCancelled
		// while cancelling already sees true.
		done = true;

		personalHandler.cancelModules();
		systemHandler.cancelModules();
		appHandler.cancelModules();
		return 0;
	}

	/**
	 * Returns the long stored in the marker file's first eight bytes and caches it. A missing file
	 * returns 0 without touching the cache. Any exception, such as EOFException on a file shorter
	 * than eight bytes, resets the cache to 0 and returns 0.
	 */
	public static long readTimestamp() {
		String markerFilePath = PathConfig.markerFile;

		long timestamp = 0;
		try {
			File markerFile = new File(markerFilePath);
			if (!markerFile.exists()) {
				return 0;
			}
			// The file is opened in read-write mode, so a file that cannot be opened for writing
			// throws and the method yields 0.
			RandomAccessFile theFile = new RandomAccessFile(markerFile, "rw");
			try {
				timestamp = theFile.readLong();
			} finally {
				theFile.close();
			}
			// The cache is updated only after a successful read and close.
			cachedTimestamp = timestamp;
		} catch (Exception e) {
			cachedTimestamp = 0;
			e.printStackTrace();
		}

		return cachedTimestamp;
	}

	/**
	 * Replaces the marker file with one holding the current time in milliseconds, written by
	 * RandomAccessFile.writeLong as eight big-endian bytes. It returns true only if creating,
	 * writing and closing all succeed.
	 */
	private static boolean writeTimestamp() {
		boolean ok = false;
		String markerFilePath = PathConfig.markerFile;

		File markerFile = new File(markerFilePath);
		if (markerFile.exists()) {
			markerFile.delete();
		}

		try {
			markerFile.createNewFile();

			RandomAccessFile theFile = new RandomAccessFile(markerFile, "rw");
			// The cache takes the new time before the write, so it holds that time even if the
			// write then fails.
			cachedTimestamp = System.currentTimeMillis();
			theFile.writeLong(cachedTimestamp);
			theFile.close();
			ok = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ok;
	}

	/**
	 * Each getter reads under lock. While a refresh is counting, the new contact and SMS values
	 * read 0 and the others keep their previous numbers until their stage is stored.
	 */
	public long getNewContactCount() {
		synchronized (lock) {
			return newContactCount;
		}
	}

	public long getNewSmsCount() {
		synchronized (lock) {
			return newSmsCount;
		}
	}

	public long getNewAppCount() {
		synchronized (lock) {
			return newAppCount;
		}
	}

	public long getLocalContactCount() {
		synchronized (lock) {
			return localContactCount;
		}
	}

	public long getLocalSmsCount() {
		synchronized (lock) {
			return localSmsCount;
		}
	}

	public long getLocalAppCount() {
		synchronized (lock) {
			return localAppCount;
		}
	}

}
