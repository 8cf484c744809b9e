/*
 * Drives the fixed set of system-setting modules through scanning, preparation and execution for
 * backup, restore and removal. It reports each step to the engine listener and progress to the
 * category callback. The constructor files the modules under integer type ids in two maps, and
 * getTaskMap picks one of them from the root state; every size, scan, resume and cancel call goes
 * through that choice. Callers queue ids with the add methods, then run prepareBackup or
 * prepareRestore before backup or restore, because id 10 is executed only in the prepare step.
 * remove() holds each item's listener callback behind a shared one-permit semaphore.
 */
package com.drarivik.backupmaster.core;

import android.content.Context;

import com.drarivik.backupmaster.engine.BackupEngineListener;
import com.drarivik.backupmaster.engine.BackupItem;
import com.drarivik.backupmaster.engine.BackupModule;
import com.drarivik.backupmaster.engine.CategoryStartEvent;
import com.drarivik.backupmaster.engine.CategorySwitchEvent;
import com.drarivik.backupmaster.engine.ErrorInfo;
import com.drarivik.backupmaster.engine.ExecuteEndInfo;
import com.drarivik.backupmaster.engine.ICatogoryCallback;
import com.drarivik.backupmaster.engine.ItemDetail;
import com.drarivik.backupmaster.engine.ItemInfo;
import com.drarivik.backupmaster.engine.ResultInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class BackupTaskManager {

	/**
	 * True for 5 through 10 inclusive, so 4 and 11 are both false.
	 */
	public static boolean isSupportedType(int type) {
		return type >= 5
				&& type <= 10;
	}

	/**
	 * Map used whenever the root state is not 2; it holds only ids 5 and 6.
	 */
	protected Map<Integer, BackupModule> internalTasks = new HashMap<Integer, BackupModule>();

	/**
	 * Map used when the root state is 2. It shares the ringtone and wallpaper instances with
	 * internalTasks, so state a scan leaves in those two modules is visible through either map.
	 */
	protected Map<Integer, BackupModule> externalTasks = new HashMap<Integer, BackupModule>();

	/**
	 * Ids queued by the caller, kept in call order. Duplicates are kept and run again, and each id
	 * is looked up as a key in getTaskMap().
	 */
	protected List<Integer> backupIds = new ArrayList<Integer>();

	protected List<Integer> restoreIds = new ArrayList<Integer>();

	protected List<Integer> removeIds = new ArrayList<Integer>();

	BackupEngineListener engine = null;

	ICatogoryCallback callback = null;

	Context context = null;

	/**
	 * Starts with one permit; remove() uses it to pace the listener after each item.
	 */
	Semaphore semaphore = null;

	public BackupTaskManager(Context context, BackupEngineListener engine,
			ICatogoryCallback callback) {
		super();
		this.context = context;
		this.engine = engine;
		this.callback = callback;
		RingtoneBackup ringtone = new RingtoneBackup(context, this.engine);
		WallpaperBackupItem wallpaper = new WallpaperBackupItem(context,
				this.engine);
		new CalendarBackup(context, this.engine);
		AlarmBackup alarm = new AlarmBackup(context, this.engine);
		BackupWifi wifi = new BackupWifi(context, this.engine);
		TempCategory temp = new TempCategory(context, this.engine);
		internalTasks.put(5, ringtone);
		internalTasks.put(6, wallpaper);
		externalTasks.put(5, ringtone);
		externalTasks.put(6, wallpaper);
		externalTasks.put(8, alarm);
		externalTasks.put(9, wifi);
		externalTasks.put(10, temp);
		semaphore = new Semaphore(1);
	}

	public final void addBackupId(int id) {
		backupIds.add(id);
	}

	public final void addRestoreId(int id) {
		restoreIds.add(id);
	}

	public final void addRemoveId(int id) {
		removeIds.add(id);
	}

	public final void clearBackupIds() {
		backupIds.clear();
	}

	public final void clearRestoreIds() {
		restoreIds.clear();
	}

	public final void clearRemoveIds() {
		removeIds.clear();
	}

	public final int getBackupCount() {
		return backupIds.size();
	}

	public final int getRestoreCount() {
		return restoreIds.size();
	}

	public final int getRemoveCount() {
		return removeIds.size();
	}

	/**
	 * Sums over every module in the active map, whatever ids are queued, so the result reflects
	 * the modules' last scan.
	 */
	public final long getBackupSize() {
		long size = 0;

		for (BackupModule task : getTaskMap().values()) {
			size += task.getBackupSize();
		}

		return size;
	}

	public final long getRestoreSize() {
		long size = 0;

		for (BackupModule task : getTaskMap().values()) {
			size += task.getRestoreSize();
		}

		return size;
	}

	public final long getRemoveSize() {
		long size = 0;

		for (BackupModule task : getTaskMap().values()) {
			size += task.getRemoveSize();
		}

		return size;
	}

	/**
	 * Sends the category start event, then a start event, a scan, a detail event and a progress
	 * report for each module, then the category end event. Returns 0 both on completion and on
	 * cancel.
	 */
	public final int scanBackup() {
		Map<Integer, BackupModule> taskMap = getTaskMap();
		// 通知扫描类别开始
		CategoryStartEvent categoryStartEvent = new CategoryStartEvent();
		categoryStartEvent.category = 1;
		categoryStartEvent.title = context.getString(2131296347);
		categoryStartEvent.itemCount = taskMap.size();
		engine.onCategoryScanStart(categoryStartEvent);

		// Progress is doneCount*100/count in integer division, so three modules report 33, 66 and
		// 100. The loop body runs only for a non-empty map, so count is never zero when divided.
		int count = taskMap.size();
		int doneCount = 0;

		for (BackupModule task : taskMap.values()) {
			// A cancel returns at once, so neither the final 100 progress nor onCategoryScanEnd is
			// sent.
			if (callback.isCancelled()) {
				return 0;
			}
			// 通知系统设置开始扫描某一项
			ItemInfo itemInfo = new ItemInfo();
			itemInfo.category = task.getTypeId();
			itemInfo.id = task.getCategory();
			itemInfo.title = task.getTitle();
			itemInfo.packageName = "";
			itemInfo.icon = context.getResources().getDrawable(task.getIconRes());
			engine.onItemScanStart(itemInfo);

			// This scan must run before the detail is built, because count, size and sourceSize
			// are read from the module afterwards.
			task.scan();

			// 通知系统设置扫描结果
			ItemDetail itemDetail = new ItemDetail();
			itemDetail.category = task.getTypeId();
			itemDetail.id = task.getCategory();
			itemDetail.summary = "";
			itemDetail.count = task.getItemCount();
			itemDetail.size = task.getBackupSize();
			itemDetail.selected = false;
			itemDetail.description = task.getDescription();
			itemDetail.selectable = false;
			itemDetail.sourceSize = task.getSourceSize();
			engine.onItemScanned(itemDetail);
			engine.updatePriority(task.getPriority());
			doneCount++;
			callback.onProgress(ICatogoryCallback.CallbackType.TYPE_SCAN_BACKUP,
					1, (doneCount * 100 / count));
		}

		// Sent again after the loop, so the callback receives 100 on every scan that is not
		// cancelled.
		callback.onProgress(ICatogoryCallback.CallbackType.TYPE_SCAN_BACKUP,
				1, 100);

		// 通知扫描类别结束
		ResultInfo resultInfo = new ResultInfo();
		resultInfo.category = 1;
		resultInfo.itemCount = taskMap.size();
		engine.onCategoryScanEnd(resultInfo);

		return 0;
	}

	/**
	 * Runs the backup only for queued id 10 and leaves every other id to backup(), which skips id
	 * 10's work.
	 */
	public final void prepareBackup() {
		// 准备需要特殊处理的备份项
		Map<Integer, BackupModule> taskMap = getTaskMap();

		for (int i = 0; i < backupIds.size(); i++) {

			int backupId = backupIds.get(i);
			if (backupId == 10) {
				taskMap.get(backupId).backup();
			}
		}
	}

	/**
	 * Reports a start and an executed event for each queued id in order, with progress after each.
	 * Returns 0 even when items fail or the run is cancelled.
	 */
	public final int backup() {

		CategorySwitchEvent event = new CategorySwitchEvent();
		event.category = 1;
		engine.onCategoryExecuteStart(event);

		Map<Integer, BackupModule> taskMap = getTaskMap();

		for (int i = 0; i < backupIds.size(); i++) {
			if (callback.isCancelled()){
				return 0;
			}
			
			int backupId = backupIds.get(i);

			ErrorInfo errorInfo = new ErrorInfo();
			errorInfo.category = 1;
			errorInfo.itemId = backupId;
			engine.onItemExecuteStart(errorInfo);

			// For id 10 the result stays 0, so it is reported as a success here, because its
			// backup already ran in prepareBackup.
			int result = 0;
			if (backupId != 10) {
				result = taskMap.get(backupId).backup();
			}

			BackupItem item = new BackupItem();
			item.category = 1;
			item.itemId = backupId;

			if (result == 0) {
				item.success = true;
			} else {
				item.success = false;
			}

			engine.onItemExecuted(item);
			// With 3 queued ids this reports 33, 66 and 100. The size cannot be zero inside the
			// loop.
			callback.onProgress(ICatogoryCallback.CallbackType.TYPE_BACKUP,
					1, ((i + 1) * 100)
							/ backupIds.size());
		}
		callback.onProgress(ICatogoryCallback.CallbackType.TYPE_BACKUP,
				1, 100);
		ExecuteEndInfo endInfo = new ExecuteEndInfo();
		endInfo.category = 1;
		engine.onCategoryExecuteEnd(endInfo);
		return 0;
	}

	/**
	 * Same flow as scanBackup, except that modules whose getCategory() is 7 are skipped and the
	 * counts and sizes come from the restore getters.
	 */
	public final int scanRestore() {
		Map<Integer, BackupModule> taskMap = getTaskMap();

		CategoryStartEvent categoryStartEvent = new CategoryStartEvent();
		categoryStartEvent.category = 1;
		categoryStartEvent.title = context.getString(2131296347);
		categoryStartEvent.itemCount = taskMap.size();
		engine.onCategoryScanStart(categoryStartEvent);

		int count = taskMap.size();
		int doneCount = 0;

		for (BackupModule task : taskMap.values()) {
			if (callback.isCancelled()){
				return 0;
			}
			
			// Skipped modules still count in count and in itemCount. With 5 modules and one
			// skipped, the last per-item report is 80, and the explicit 100 after the loop closes
			// the gap.
			if (7 == task.getCategory()) {
				continue;
			}

			ItemInfo itemInfo = new ItemInfo();
			itemInfo.category = task.getTypeId();
			itemInfo.id = task.getCategory();
			itemInfo.title = task.getTitle();
			itemInfo.packageName = "";
			itemInfo.icon = context.getResources().getDrawable(task.getIconRes());
			engine.onItemScanStart(itemInfo);

			task.scanRestore();

			ItemDetail itemDetail = new ItemDetail();
			itemDetail.category = task.getTypeId();
			itemDetail.id = task.getCategory();
			itemDetail.summary = "";
			itemDetail.count = task.getRestoreCount();
			itemDetail.size = task.getRestoreSize();
			itemDetail.selected = false;
			itemDetail.description = task.getDescription();
			engine.onItemScanned(itemDetail);
			engine.updatePriority(task.getPriority());

			doneCount++;
			callback.onProgress(ICatogoryCallback.CallbackType.TYPE_SCAN_RESTOR,
					1, (doneCount * 100 / count));

		}

		callback.onProgress(ICatogoryCallback.CallbackType.TYPE_SCAN_RESTOR,
				1, 100);

		ResultInfo resultInfo = new ResultInfo();
		resultInfo.category = 1;
		resultInfo.itemCount = taskMap.size();
		engine.onCategoryScanEnd(resultInfo);

		return 0;
	}

	/**
	 * Runs the restore only for queued id 10, which restore() then reports as a success without
	 * calling it again.
	 */
	public final void prepareRestore() {
		// 准备需要特殊处理的恢复项
		Map<Integer, BackupModule> taskMap = getTaskMap();

		for (int i = 0; i < this.restoreIds.size(); i++) {

			int backupId = this.restoreIds.get(i);
			if (backupId == 10) {
				taskMap.get(backupId).restore();

			}
		}
	}

	public final int restore() {
		CategorySwitchEvent event = new CategorySwitchEvent();
		event.category = 1;
		engine.onCategoryExecuteStart(event);

		Map<Integer, BackupModule> taskMap = getTaskMap();

		for (int i = 0; i < this.restoreIds.size(); i++) {
			if (callback.isCancelled()){
				return 0;
			}
			
			int backupId = this.restoreIds.get(i);

			ErrorInfo errorInfo = new ErrorInfo();
			errorInfo.category = 1;
			errorInfo.itemId = backupId;
			engine.onItemExecuteStart(errorInfo);
			int result = 0;
			// Id 10 is not restored here, since prepareRestore already did it.
			if (backupId != 10) {
				result = taskMap.get(backupId).restore();

			}

			BackupItem item = new BackupItem();
			item.category = 1;
			item.itemId = backupId;
			item.success = result == 0;
			engine.onItemExecuted(item);
			callback.onProgress(ICatogoryCallback.CallbackType.TYPE_RESTOR,
					1, ((i + 1) * 100)
							/ this.restoreIds.size());
		}
		callback.onProgress(ICatogoryCallback.CallbackType.TYPE_RESTOR,
				1, 100);
		ExecuteEndInfo endInfo = new ExecuteEndInfo();
		endInfo.category = 1;
		engine.onCategoryExecuteEnd(endInfo);

		return 0;
	}

	/**
	 * Same as scanRestore, but it fills the detail from the remove getters and also sends
	 * sourceSize.
	 */
	public final int scanRemove() {
		Map<Integer, BackupModule> taskMap = getTaskMap();

		CategoryStartEvent categoryStartEvent = new CategoryStartEvent();
		categoryStartEvent.category = 1;
		categoryStartEvent.title = context.getString(2131296347);
		categoryStartEvent.itemCount = taskMap.size();
		engine.onCategoryScanStart(categoryStartEvent);

		int count = taskMap.size();
		int doneCount = 0;

		for (BackupModule task : taskMap.values()) {
			if (callback.isCancelled() ) {
				return 0;
			}

			if (7 == task.getCategory()) {
				continue;
			}

			ItemInfo itemInfo = new ItemInfo();
			itemInfo.category = task.getTypeId();
			itemInfo.id = task.getCategory();
			itemInfo.title = task.getTitle();
			itemInfo.packageName = "";
			itemInfo.icon = context.getResources().getDrawable(task.getIconRes());
			engine.onItemScanStart(itemInfo);

			task.scanRemove();

			ItemDetail itemDetail = new ItemDetail();
			itemDetail.category = task.getTypeId();
			itemDetail.id = task.getCategory();
			itemDetail.summary = "";
			itemDetail.count = task.getRemoveCount();
			itemDetail.size = task.getRemoveSize();
			itemDetail.selected = false;
			itemDetail.description = task.getDescription();
			itemDetail.selectable = false;
			itemDetail.sourceSize = task.getSourceSize();
			engine.onItemScanned(itemDetail);
			engine.updatePriority(task.getPriority());

			doneCount++;
			callback.onProgress(ICatogoryCallback.CallbackType.TYPE_SCAN_REMOVE,
					1, (doneCount * 100 / count));

		}

		callback.onProgress(ICatogoryCallback.CallbackType.TYPE_SCAN_REMOVE,
				1, 100);

		ResultInfo resultInfo = new ResultInfo();
		resultInfo.category = 1;
		resultInfo.itemCount = taskMap.size();
		engine.onCategoryScanEnd(resultInfo);

		return 0;
	}

	/**
	 * Unlike backup and restore, there is no prepare step and no special case for id 10, so every
	 * queued id is removed here.
	 */
	public final int remove() {

		CategorySwitchEvent event = new CategorySwitchEvent();
		event.category = 1;
		engine.onCategoryExecuteStart(event);

		Map<Integer, BackupModule> taskMap = getTaskMap();

		for (int i = 0; i < this.removeIds.size(); i++) {
			if ( callback.isCancelled()){
				return 0;
			}
			
			int backupId = this.removeIds.get(i);

			ErrorInfo errorInfo = new ErrorInfo();
			errorInfo.category = 1;
			errorInfo.itemId = backupId;
			engine.onItemExecuteStart(errorInfo);

			int result = taskMap.get(backupId).remove();

			BackupItem item = new BackupItem();
			item.category = 1;
			item.itemId = backupId;
			item.success = result == 0;

			// The listener receives the semaphore with the item, so it can signal when it has
			// handled it.
			item.semaphore = semaphore;
			try {
				// Trace: acquire takes the only permit (1 to 0) and the listener is notified.
				// After 500 ms, tryAcquire waits up to 2 seconds for the listener to release a
				// permit; it asks for one permit, and its result is ignored. The release below
				// returns the count to 1 either way. Each item therefore holds the loop for
				// between 0.5 and about 2.5 seconds.
				semaphore.acquire();
				engine.onItemExecuted(item);

				Thread.sleep(500); // 等待500毫秒
				semaphore.tryAcquire(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			semaphore.release();

			callback.onProgress(ICatogoryCallback.CallbackType.TYPE_REMOVE,
					1, ((i + 1) * 100)
							/ this.removeIds.size());
		}
		callback.onProgress(ICatogoryCallback.CallbackType.TYPE_REMOVE,
				1, 100);
		ExecuteEndInfo endInfo = new ExecuteEndInfo();
		endInfo.category = 1;
		engine.onCategoryExecuteEnd(endInfo);

		return 0;
	}

	/**
	 * Forwards to every module in the active map.
	 */
	public final void resumeModules() {
		for (BackupModule task : getTaskMap().values()) {
			task.resume();
		}
	}

	public final void cancelModules() {
		for (BackupModule task : getTaskMap().values()) {
			task.cancel();
		}
	}

	/**
	 * Root state 2 selects the five-module external map; any other state selects the two-module
	 * internal map.
	 */
	private Map<Integer, BackupModule> getTaskMap() {
		return RootUtil.getInstance().getRootState() == 2 ? externalTasks
				: internalTasks;
	}

	/**
	 * Compares only the count of queued removal ids with the number of active modules, not which
	 * ids they are.
	 */
	public final boolean isAllSelected() {
		return getTaskMap().size() == removeIds.size();
	}

}
