package com.drarivik.backupmaster.engine;

import android.os.Handler;
import android.os.Message;

import com.drarivik.backupmaster.utils.AppConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * The screens' way to the one BackupEngine. Each long operation runs on a worker thread, one after
 * the other; the engine's events go to the Handler the screen gave last, as messages:
 * 1001-1007 scan (start, end, category start, category end, item info, item detail, progress),
 * 2001-2007 run (start, finish, category start, category end, item start, item result, progress),
 * 3001-3004 statistics (start, step, end, counts), 4006-4008 and 4010 hand-offs to the user.
 */
public final class EngineManager implements BackupEngineListener {

	/** Hand-off: make the package in the data ("package") the default SMS app. */
	public static final int MSG_DEFAULT_SMS_PACKAGE = 4006;
	/** Hand-off: install the APK in the data ("path"). */
	public static final int MSG_INSTALL_APP = 4010;

	private static final int OP_NONE = 0;
	private static final int OP_BACKUP = 1;
	private static final int OP_RESTORE = 2;
	private static final int OP_REMOVE = 3;
	private static final int OP_SCAN_BACKUP = 4;
	private static final int OP_SCAN_RESTORE = 5;
	private static final int OP_SCAN_REMOVE = 6;
	private static final int OP_CLEAR = 7;
	private static final int OP_STATISTICS = 8;

	private static EngineManager instance = null;

	private BackupEngine engine = null;
	private ExecutorService worker = null;
	private volatile Handler handler = null;
	// The run the added types are for; runSelected starts it. Other operations forget it.
	private int pendingOp = OP_NONE;
	// Progress goes out as 1007 while scanning and as 2007 during a run.
	private volatile boolean scanning = false;
	// The weight of the module scanned last.
	private volatile int priority = 0;

	public static synchronized EngineManager getInstance() {
		if (instance == null) {
			instance = new EngineManager();
		}
		return instance;
	}

	private synchronized BackupEngine getEngine() {
		if (engine == null) {
			engine = new BackupEngine(AppConfig.getInstance().getContext(), this);
		}
		return engine;
	}

	private synchronized void execute(Runnable operation) {
		if (worker == null) {
			worker = Executors.newSingleThreadExecutor();
		}
		worker.execute(operation);
	}

	/**
	 * Forgets the screen and the run prepared so far; the screens call it before a scan.
	 */
	public void reset() {
		handler = null;
		pendingOp = OP_NONE;
	}

	/** Starts the backup scan, reporting to h. */
	public void scanBackup(Handler h) {
		start(h, OP_SCAN_BACKUP);
	}

	/** Starts the restore scan, reporting to h. */
	public void scanRestore(Handler h) {
		start(h, OP_SCAN_RESTORE);
	}

	/** Starts the remove scan, reporting to h. */
	public void scanRemove(Handler h) {
		start(h, OP_SCAN_REMOVE);
	}

	public void addBackupType(int id) {
		getEngine().setBackupSelection(id);
		pendingOp = OP_BACKUP;
	}

	public void addRestoreType(int id) {
		getEngine().setRestoreSelection(id);
		pendingOp = OP_RESTORE;
	}

	public void addDeleteType(int id) {
		getEngine().setRemoveSelection(id);
		pendingOp = OP_REMOVE;
	}

	/** Starts the backup or restore of the types added since the last scan, reporting to h. */
	public void runSelected(Handler h) {
		start(h, pendingOp == OP_NONE ? OP_BACKUP : pendingOp);
	}

	/** Deletes every backup found, the marker file too when nothing is left. */
	public void deleteAll(Handler h) {
		start(h, OP_CLEAR);
	}

	/** Deletes the backups of the types added. */
	public void deleteSelected(Handler h) {
		start(h, OP_REMOVE);
	}

	/** Counts what is not yet backed up; the counts come to h as 3004. */
	public void requestStorageInfo(Handler h) {
		start(h, OP_STATISTICS);
	}

	private void start(Handler h, final int op) {
		handler = h;
		pendingOp = OP_NONE;
		final BackupEngine e = getEngine();
		execute(new Runnable() {
			@Override
			public void run() {
				switch (op) {
				case OP_SCAN_BACKUP:
					e.scanForBackup();
					break;
				case OP_SCAN_RESTORE:
					e.scanForRestore();
					break;
				case OP_SCAN_REMOVE:
					e.scanForRemove();
					break;
				case OP_BACKUP:
					e.backup();
					break;
				case OP_RESTORE:
					e.restore();
					break;
				case OP_REMOVE:
					e.remove();
					break;
				case OP_CLEAR:
					e.clearStaleBackupFile();
					break;
				default:
					e.refreshStatistics();
					break;
				}
			}
		});
	}

	/** Stops the running operation at its next check; the screen still gets its end message. */
	public void stop() {
		if (engine != null) {
			engine.markDone();
		}
	}

	/** Stops the running operation and lets the screen go: no more messages reach it. */
	public void abort() {
		handler = null;
		stop();
	}

	/** Ends the worker thread; the next operation makes a new engine and thread. */
	public synchronized void release() {
		handler = null;
		if (worker != null) {
			worker.shutdownNow();
			worker = null;
		}
		engine = null;
	}

	/** The time of the last backup, 0 when there is none. */
	public static long getLastUpdateTime() {
		return BackupEngine.readTimestamp();
	}

	// The statistics pages: 0 contacts, 1 SMS, 2 apps, each with its new and local count.
	public long getNewContactCount() {
		return engine == null ? 0 : engine.getNewContactCount();
	}

	public long getLocalContactCount() {
		return engine == null ? 0 : engine.getLocalContactCount();
	}

	public long getNewSmsCount() {
		return engine == null ? 0 : engine.getNewSmsCount();
	}

	public long getLocalSmsCount() {
		return engine == null ? 0 : engine.getLocalSmsCount();
	}

	public long getNewAppCount() {
		return engine == null ? 0 : engine.getNewAppCount();
	}

	public long getLocalAppCount() {
		return engine == null ? 0 : engine.getLocalAppCount();
	}

	private boolean post(int what, int arg1, Object obj) {
		Handler h = handler;
		if (h == null) {
			return false;
		}
		h.sendMessage(h.obtainMessage(what, arg1, 0, obj));
		return true;
	}

	@Override
	public void startScan() {
		scanning = true;
		post(1001, 0, null);
	}

	@Override
	public void endScan() {
		scanning = false;
		post(1002, 0, null);
	}

	@Override
	public void onCategoryScanStart(CategoryStartEvent event) {
		post(1003, 0, event);
	}

	@Override
	public void onCategoryScanEnd(ResultInfo info) {
		post(1004, 0, info);
	}

	@Override
	public void onItemScanStart(ItemInfo info) {
		post(1005, 0, info);
	}

	@Override
	public void onItemScanned(ItemDetail detail) {
		post(1006, 0, detail);
	}

	@Override
	public void updatePriority(int priority) {
		this.priority = priority;
	}

	@Override
	public void setProgress(int progress) {
		post(scanning ? 1007 : 2007, progress, null);
	}

	@Override
	public void startCategory() {
		scanning = false;
		post(2001, 0, null);
	}

	@Override
	public void onFinish(FinishInfo finish) {
		post(2002, 0, finish);
	}

	@Override
	public void onCategoryExecuteStart(CategorySwitchEvent event) {
		post(2003, 0, event);
	}

	@Override
	public void onCategoryExecuteEnd(ExecuteEndInfo info) {
		post(2004, 0, info);
	}

	@Override
	public void onItemExecuteStart(ErrorInfo info) {
		post(2005, 0, info);
	}

	/**
	 * A removal's semaphore is released by the screen once it has shown the result, or here at
	 * once when no screen listens.
	 */
	@Override
	public void onItemExecuted(BackupItem item) {
		if (!post(2006, 0, item) && item.semaphore != null) {
			item.semaphore.release();
		}
	}

	@Override
	public void clearSteps() {
		post(3001, 0, null);
	}

	@Override
	public void onStep(StepInfo info) {
		post(3002, info.step, info);
	}

	@Override
	public void finishAll() {
		post(3003, 0, null);
	}

	@Override
	public void onProgressMessage(ProgressMessage message) {
		post(3004, message.stage, message);
	}

	@Override
	public boolean waitFor(int code, Semaphore semaphore) {
		return post(code, 0, semaphore);
	}

	@Override
	public boolean waitForPackage(String packageName, Semaphore semaphore) {
		return handOff(MSG_DEFAULT_SMS_PACKAGE, "package", packageName, semaphore);
	}

	@Override
	public boolean installApp(String apkPath, Semaphore semaphore) {
		return handOff(MSG_INSTALL_APP, "path", apkPath, semaphore);
	}

	private boolean handOff(int what, String key, String value, Semaphore semaphore) {
		Handler h = handler;
		if (h == null) {
			return false;
		}
		Message message = h.obtainMessage(what, semaphore);
		message.getData().putString(key, value);
		h.sendMessage(message);
		return true;
	}
}
