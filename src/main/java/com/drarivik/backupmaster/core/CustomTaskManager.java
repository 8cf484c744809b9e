/*
 * Runs backup, restore and removal for custom items, whose type ids are 1000 and up, through one
 * BackupManager, reporting to the engine listener under category 3. Each scan delegates wholly to
 * the processor and reports fixed progress points. Each execute method walks its caller-filled id
 * list, calls the processor once per id, and clears the list only when the loop finishes. The size
 * getters and isAllCustomSelected read the processor, so they reflect its last scan. removeCustom
 * paces listener callbacks with a one-permit semaphore.
 */
package com.drarivik.backupmaster.core;

import android.content.Context;

import com.drarivik.backupmaster.engine.BackupEngineListener;
import com.drarivik.backupmaster.engine.BackupItem;
import com.drarivik.backupmaster.engine.CategoryStartEvent;
import com.drarivik.backupmaster.engine.CategorySwitchEvent;
import com.drarivik.backupmaster.engine.ErrorInfo;
import com.drarivik.backupmaster.engine.ExecuteEndInfo;
import com.drarivik.backupmaster.engine.ICatogoryCallback;
import com.drarivik.backupmaster.engine.ResultInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class CustomTaskManager {

	/**
	 * No upper bound: 1000 and every larger value are custom.
	 */
	public static boolean isCustomType(int type) {
		return type >= 1000;
	}

	/**
	 * Ids queued by the caller, run in order. The execute methods clear them after a completed run
	 * but not after a cancel.
	 */
	protected List<Integer> customBackupIds = new ArrayList<Integer>();
	protected List<Integer> customRestoreIds = new ArrayList<Integer>();
	protected List<Integer> customRemoveIds = new ArrayList<Integer>();
	BackupEngineListener engine = null;
	ICatogoryCallback callback = null;

	Context context = null;
	/**
	 * Created once in the constructor; every scan, execute, size, resume and cancel call goes
	 * through it.
	 */
	BackupManager processor = null;

	Semaphore semaphore = null;

	public CustomTaskManager(Context context, BackupEngineListener engine,
			ICatogoryCallback callback) {
		super();
		this.context = context;
		this.engine = engine;
		this.callback = callback;
		processor = new BackupManager(this.context, this.engine);
		semaphore = new Semaphore(1);
	}

	public final void addCustomBackupId(int id) {
		customBackupIds.add(id);
	}

	public final void addCustomRestoreId(int id) {
		customRestoreIds.add(id);
	}

	public final void addCustomRemoveId(int id) {
		customRemoveIds.add(id);
	}

	public final void clearCustomBackupIds() {
		customBackupIds.clear();
	}

	public final void clearCustomRestoreIds() {
		customRestoreIds.clear();
	}

	public final void clearCustomRemoveIds() {
		customRemoveIds.clear();
	}

	public final int getCustomBackupCount() {
		return customBackupIds.size();
	}

	public final int getCustomRestoreCount() {
		return customRestoreIds.size();
	}

	public final int getCustomRemoveCount() {
		return customRemoveIds.size();
	}

	/**
	 * Read from the processor, not filtered by the queued ids.
	 */
	public final long getCustomBackupSize() {
		return processor.getBackupSize();
	}

	public final long getCustomRestoreSize() {
		return processor.getRestoreSize();
	}

	public final long getCustomRemoveSize() {
		return processor.getRemoveSize();
	}

	/**
	 * Reports 10 before the processor scan and 100 after, with no per-item progress. itemCount is
	 * fixed at 0 at the start and 2 at the end, whatever the scan finds.
	 */
	public final int scanCustomBackup() {
		// 通知扫描类别开始
		CategoryStartEvent categoryStartEvent = new CategoryStartEvent();
		categoryStartEvent.category = 3;
		categoryStartEvent.title = context.getString(2131296348);
		categoryStartEvent.itemCount = 0;
		engine.onCategoryScanStart(categoryStartEvent);
		callback.onProgress(ICatogoryCallback.CallbackType.TYPE_SCAN_BACKUP,
				3, 10);

		processor.scan();

		callback.onProgress(ICatogoryCallback.CallbackType.TYPE_SCAN_BACKUP,
				3, 100);

		// 通知扫描类别结束
		ResultInfo resultInfo = new ResultInfo();
		resultInfo.category = 3;
		resultInfo.itemCount = 2;
		engine.onCategoryScanEnd(resultInfo);

		return 0;
	}

	/**
	 * Returns 0 only if every backupOne call returns 0. Any failure sets -1 but the loop goes on,
	 * and a cancel also returns -1.
	 */
	public final int backupCustom() {
		int ret = 0;
		CategorySwitchEvent event = new CategorySwitchEvent();
		event.category = 3;
		engine.onCategoryExecuteStart(event);

		for (int i = 0; i < customBackupIds.size(); i++) {
			// Returning here skips the end event and the clear, so the remaining ids stay queued
			// for the next call.
			if (callback.isCancelled()) {
				ret = -1;
				return ret;
			}

			int backupId = customBackupIds.get(i);

			ErrorInfo errorInfo = new ErrorInfo();
			errorInfo.category = 3;
			errorInfo.itemId = backupId;
			engine.onItemExecuteStart(errorInfo);

			int result = processor.backupOne(backupId);

			BackupItem item = new BackupItem();
			item.category = 3;
			item.itemId = backupId;

			if (result == 0) {
				item.success = true;
			} else {
				item.success = false;
				ret = -1;
			}

			engine.onItemExecuted(item);
			callback.onProgress(ICatogoryCallback.CallbackType.TYPE_BACKUP,
					3, ((i + 1) * 100)
							/ customBackupIds.size());
		}
		callback.onProgress(ICatogoryCallback.CallbackType.TYPE_BACKUP,
				3, 100);
		ExecuteEndInfo endInfo = new ExecuteEndInfo();
		endInfo.category = 3;
		engine.onCategoryExecuteEnd(endInfo);

		// Cleared after the run, so the ids must be added again before the next backup.
		customBackupIds.clear();
		return ret;
	}

	/**
	 * Sends no progress before the scan, only 100 once the processor has scanned.
	 */
	public final int scanCustomRestore() {
		// 通知扫描类别开始
		CategoryStartEvent categoryStartEvent = new CategoryStartEvent();
		categoryStartEvent.category = 3;
		categoryStartEvent.title = context.getString(2131296348);
		categoryStartEvent.itemCount = 0;
		engine.onCategoryScanStart(categoryStartEvent);

		processor.scanRestore();
		callback.onProgress(ICatogoryCallback.CallbackType.TYPE_SCAN_RESTOR,
				3, 100);

		// 通知扫描类别结束
		ResultInfo resultInfo = new ResultInfo();
		resultInfo.category = 3;
		resultInfo.itemCount = 2;
		engine.onCategoryScanEnd(resultInfo);
		return 0;
	}

	/**
	 * Same pattern as backupCustom, using restoreOne: -1 on any failure or cancel, and the list is
	 * cleared only after a full run.
	 */
	public final int restoreCustom() {
		int ret = 0;
		CategorySwitchEvent event = new CategorySwitchEvent();
		event.category = 3;
		engine.onCategoryExecuteStart(event);

		for (int i = 0; i < customRestoreIds.size(); i++) {
			if (callback.isCancelled()) {
				ret = -1;
				return ret;
			}

			int backupId = customRestoreIds.get(i);

			ErrorInfo errorInfo = new ErrorInfo();
			errorInfo.category = 3;
			errorInfo.itemId = backupId;
			engine.onItemExecuteStart(errorInfo);

			int result = processor.restoreOne(backupId);

			BackupItem item = new BackupItem();
			item.category = 3;
			item.itemId = backupId;

			if (result == 0) {
				item.success = true;
			} else {
				item.success = false;
				ret = -1;
			}

			engine.onItemExecuted(item);
			callback.onProgress(ICatogoryCallback.CallbackType.TYPE_RESTOR,
					3, ((i + 1) * 100)
							/ customRestoreIds.size());
		}
		// 通知恢复结束
		callback.onProgress(ICatogoryCallback.CallbackType.TYPE_RESTOR,
				3, 100);
		ExecuteEndInfo endInfo = new ExecuteEndInfo();
		endInfo.category = 3;
		engine.onCategoryExecuteEnd(endInfo);

		customRestoreIds.clear();
		return ret;
	}

	public final int scanCustomRemove() {
		// 通知扫描类别开始
		CategoryStartEvent categoryStartEvent = new CategoryStartEvent();
		categoryStartEvent.category = 3;
		categoryStartEvent.title = context.getString(2131296348);
		categoryStartEvent.itemCount = 0;
		engine.onCategoryScanStart(categoryStartEvent);

		// Removal scans with scanRemove, which repeats the restore scan.
		processor.scanRemove();
		callback.onProgress(ICatogoryCallback.CallbackType.TYPE_SCAN_REMOVE,
				3, 100);

		// 通知扫描类别结束
		ResultInfo resultInfo = new ResultInfo();
		resultInfo.category = 3;
		resultInfo.itemCount = 2;
		engine.onCategoryScanEnd(resultInfo);
		return 0;
	}

	/**
	 * Deletes each queued id through deleteBackup. Returns -1 if any deletion fails or the run is
	 * cancelled, and 0 otherwise.
	 */
	public final int removeCustom() {
		CategorySwitchEvent event = new CategorySwitchEvent();
		event.category = 3;
		engine.onCategoryExecuteStart(event);

		int ret = 0;
		for (int i = 0; i < customRemoveIds.size(); i++) {
			if (callback.isCancelled()) {
				ret = -1;
				return ret;
			}

			int backupId = customRemoveIds.get(i);

			ErrorInfo errorInfo = new ErrorInfo();
			errorInfo.category = 3;
			errorInfo.itemId = backupId;
			engine.onItemExecuteStart(errorInfo);

			int result = processor.deleteBackup(backupId);

			BackupItem item = new BackupItem();
			item.category = 3;
			item.itemId = backupId;
			// Passed to the listener so it can release a permit once it has handled the item.
			item.semaphore = semaphore;

			if (result == 0) {
				item.success = true;

			} else {
				item.success = false;
				ret = -1;
			}

			try {
				// Trace: acquire drops the permit count from 1 to 0 and the listener is notified.
				// After 100 ms, tryAcquire waits up to 2 seconds for the listener to release a
				// permit, and its result is ignored. The release below returns the count to 1
				// either way, so each item waits between 0.1 and about 2.1 seconds.
				semaphore.acquire();
				engine.onItemExecuted(item);
				Thread.sleep(100); // 等待100毫秒
				semaphore.tryAcquire(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			semaphore.release();
			callback.onProgress(ICatogoryCallback.CallbackType.TYPE_REMOVE,
					3, ((i + 1) * 100)
							/ customRemoveIds.size());
		}
		// 通知删除结束
		callback.onProgress(ICatogoryCallback.CallbackType.TYPE_REMOVE,
				3, 100);
		ExecuteEndInfo endInfo = new ExecuteEndInfo();
		endInfo.category = 3;
		engine.onCategoryExecuteEnd(endInfo);

		customRemoveIds.clear();
		return ret;
	}

	public final void resumeModules() {
		processor.resume();
	}

	public final void cancelModules() {
		processor.cancel();
	}

	/**
	 * Compares the processor's restore count with the number of queued removal ids, counting only,
	 * not matching ids.
	 */
	public final boolean isAllCustomSelected() {
		return processor.getRestoreCount() == customRemoveIds.size();
	}
}
