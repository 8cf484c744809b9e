/*
 * Coordinates a fixed set of backup modules, keyed by integer category, through scan and execute
 * phases for backup, restore and removal. Every public operation first picks one of two module
 * maps by the root state, then walks it. Scan methods report each module's figures to the listener
 * and send percentages to the progress callback. Execute methods run only the categories queued
 * with the add…Id methods and clear that queue after a full pass. All loops poll isCancelled and
 * return -1 as soon as it is set, while a module failure only turns the final result into -1.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Aggregates backup modules and coordinates scanning, backing up, restoring and removing.
 */
public final class BackupController {

    /**
     * Map used whenever the root state is not 2; the constructor fills it with categories 0, 1 and
     * 3.
     */
    protected Map<Integer, BackupModule> defaultCategories;
    /**
     * Map used when the root state is 2; the constructor gives it the same three module instances
     * as the default map plus category 4.
     */
    protected Map<Integer, BackupModule> rootCategories;
    /**
     * Queue for executeBackup, run in insertion order; duplicates are kept and run once per entry.
     */
    protected List<Integer> backupIds;   //是否备份
    protected List<Integer> restoreIds;   //是否回复
    /**
     * Queue for executeRemove; isRemoveAllSelected compares only its length, not its contents.
     */
    protected List<Integer> removeIds;

    /**
     * Gets every scan and execute event, including the per-item lock handed out during removal.
     */
    BackupEngineListener resultReporter = null; //扫描详情信息存放
    ICatogoryCallback progressCallback = null;
    Context context = null;
    /**
     * Supplies per-category counts from earlier backups, which startBackup puts into otherSize and
     * itemCount.
     */
    BackupStatistics sizeTracker = null;
    /**
     * When true, startBackup fills the contact and SMS rows from the two stored times instead of
     * sizeTracker's new-item counts.
     */
    boolean incremental;
    long lastBackupTime;
    long lastRestoreTime;
    /**
     * Single-permit semaphore that executeRemove passes to the reporter with each item and waits
     * on.
     */
    Semaphore removeLock = null;

    /**
     * Builds each module once, so a module in both maps keeps its state when the active map
     * switches; neither map is given category 2 here.
     */
    public BackupController(Context context, BackupEngineListener resultReporter,
            ICatogoryCallback progressCallback) {
        defaultCategories = new HashMap<Integer, BackupModule>();
        rootCategories = new HashMap<Integer, BackupModule>();
        backupIds = new ArrayList<Integer>();
        restoreIds = new ArrayList<Integer>();
        removeIds = new ArrayList<Integer>();

        this.context = context;
        this.resultReporter = resultReporter;
        this.progressCallback = progressCallback;

        this.sizeTracker = new BackupStatistics(context, null);

        // Instantiate the backup modules.
        BackupContacts backupContacts = new BackupContacts(context, this.resultReporter);
        SmsBackupItem backupSms = new SmsBackupItem(context, this.resultReporter);
        BookmarkBackup2 backupBookmark = new BookmarkBackup2(context, this.resultReporter);
        CallLogBackup backupCallLog = new CallLogBackup(context, this.resultReporter);
        BookmarkBackup backupBookmarkNative = new BookmarkBackup(context, this.resultReporter);

        // Categories used when the root state is 2.
        rootCategories.put(0, backupContacts);
        rootCategories.put(1, backupSms);
        rootCategories.put(3, backupCallLog);
        rootCategories.put(4, backupBookmarkNative);

        // Categories used in any other root state.
        defaultCategories.put(0, backupContacts);
        defaultCategories.put(1, backupSms);
        defaultCategories.put(3, backupCallLog);

        removeLock = new Semaphore(1);
    }

    /**
     * Stored values are read only by startBackup, and only for categories 0 and 1 when incremental
     * is true.
     */
    public final void setSnapshotTimes(boolean incremental, long lastBackupTime, long lastRestoreTime) {
        this.incremental = incremental;
        this.lastBackupTime = lastBackupTime;
        this.lastRestoreTime = lastRestoreTime;
    }

    /**
     * True only for 0 through 4 inclusive, so -1 and 5 give false; 2 counts as valid even though
     * no module is mapped under it.
     */
    public static boolean isValidCategory(int category) {
        boolean valid = false;
        if (category >= 0) {
            if (category > 4) {
            } else {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * No check or de-duplication; the id must be a key in the active map when executeBackup runs,
     * because the module is fetched and called without a null check.
     */
    public final void addBackupId(int id) {
        this.backupIds.add(id);
    }

    public final void addRestoreId(int id) {
        this.restoreIds.add(id);
    }

    public final void addRemoveId(int id) {
        this.removeIds.add(id);
    }

    public final void clearBackupIds() {
        this.backupIds.clear();
    }

    public final void clearRestoreIds() {
        this.restoreIds.clear();
    }

    public final void clearRemoveIds() {
        this.removeIds.clear();
    }

    /**
     * Counts queue entries, so a duplicate id counts twice.
     */
    public final int backupCount() {
        return this.backupIds.size();
    }

    public final int restoreCount() {
        return this.restoreIds.size();
    }

    public final int removeCount() {
        return this.removeIds.size();
    }

    /**
     * Sums over every module in the active map, not just the queued ids, so the total ignores the
     * current selection.
     */
    public final long getBackupBytes() {
        long total = 0;
        Iterator<BackupModule> iterator = this.getActiveCategories().values().iterator();
        while (iterator.hasNext()) {
            total += iterator.next().getBackupSize();
        }
        return total;
    }

    /**
     * Like getBackupBytes, covers all active modules whether or not they are queued for restore.
     */
    public final long getRestoreBytes() {
        long total = 0;
        Iterator<BackupModule> iterator = this.getActiveCategories().values().iterator();
        while (iterator.hasNext()) {
            total += iterator.next().getRestoreSize();
        }
        return total;
    }

    /**
     * Like getBackupBytes, covers all active modules whether or not they are queued for removal.
     */
    public final long getRemoveBytes() {
        long total = 0;
        Iterator<BackupModule> iterator = this.getActiveCategories().values().iterator();
        while (iterator.hasNext()) {
            total += iterator.next().getRemoveSize();
        }
        return total;
    }

    /**
     * Scans each active module for backup and reports an ItemInfo before and an ItemDetail after
     * each scan. Returns 0 after onCategoryScanEnd, or -1 on cancel without sending the scan end
     * event.
     */
    public final int startBackup() {
        Map<Integer, BackupModule> categories = this.getActiveCategories();
        CategoryStartEvent startEvent = new CategoryStartEvent();
        startEvent.category = 0;
        startEvent.title = this.context.getString(2131296346);
        // itemCount is the whole map size.
        startEvent.itemCount = categories.size();
        this.resultReporter.onCategoryScanStart(startEvent);
        int total = categories.size();
        int done = 0;

        Iterator<BackupModule> iterator = categories.values().iterator();
        // The loop leaves only through a return: on exhaustion it sends 100% and the scan end,
        // otherwise on cancellation.
        do {
            BackupModule backupModule;
            if (!iterator.hasNext()) {
                this.progressCallback.onProgress(ICatogoryCallback.CallbackType.TYPE_SCAN_BACKUP, 0, 100);
                ResultInfo resultInfo = new ResultInfo();
                resultInfo.category = 0;
                resultInfo.itemCount = categories.size();
                this.resultReporter.onCategoryScanEnd(resultInfo);
                return 0;
            }

            backupModule = iterator.next();

            // Cancellation is checked after taking the next module but before any of its events,
            // so a cancelled module gets no start event.
            if (this.progressCallback.isCancelled()) {
                return -1;
            }

            int categoryId = backupModule.getCategory();
            ItemInfo itemInfo = new ItemInfo();
            itemInfo.category = backupModule.getTypeId();
            itemInfo.id = backupModule.getCategory();
            itemInfo.title = backupModule.getTitle();
            itemInfo.packageName = "";
            itemInfo.icon = this.context.getResources().getDrawable(backupModule.getIconRes());
            this.resultReporter.onItemScanStart(itemInfo);
            // ItemInfo goes out before the scan; the detail below is read from the module only
            // after scan() returns.
            backupModule.scan();

            ItemDetail detail = new ItemDetail();
            detail.category = backupModule.getTypeId();
            detail.id = backupModule.getCategory();
            detail.summary = "";
            detail.count = backupModule.getItemCount();
            detail.size = backupModule.getBackupSize();
            detail.selected = true;
            detail.description = backupModule.getDescription();
            detail.selectable = true;
            detail.sourceSize = backupModule.getSourceSize();

            // The switch fills otherSize and itemCount from sizeTracker per category; each branch
            // calls a check/refresh/load method before reading the matching getter.
            switch (categoryId) {
                case 0: {
                    // Incremental mode puts lastBackupTime itself into itemCount, while otherSize
                    // still comes from the stored contact count.
                    if (this.incremental) {
                        this.sizeTracker.checkContactBackupExists();
                        detail.otherSize = this.sizeTracker.getBackupContactCount();
                        detail.itemCount = this.lastBackupTime;
                        break;
                    }
                    this.sizeTracker.refreshContactStats();
                    detail.otherSize = this.sizeTracker.getBackupContactCount();
                    detail.itemCount = this.sizeTracker.getNewContactCount();
                    break;
                }
                case 1: {
                    // The SMS row in incremental mode takes lastRestoreTime as its itemCount.
                    if (this.incremental) {
                        this.sizeTracker.checkSmsBackupExists();
                        detail.otherSize = this.sizeTracker.getBackupSmsCount();
                        detail.itemCount = this.lastRestoreTime;
                        break;
                    }
                    this.sizeTracker.refreshSmsStats();
                    detail.otherSize = this.sizeTracker.getBackupSmsCount();
                    detail.itemCount = this.sizeTracker.getNewSmsCount();
                    break;
                }
                case 3: {
                    this.sizeTracker.checkMediaBackupExists();
                    detail.otherSize = this.sizeTracker.getMediaCount();
                    // New items are the current count minus the stored count, floored at zero:
                    // count 120 with 100 stored gives 20, with 150 stored gives 0.
                    detail.itemCount = diffClamped(detail.count, detail.otherSize);
                    break;
                }
                case 4: {
                    this.sizeTracker.loadLastBackupIndex();
                    detail.otherSize = this.sizeTracker.getLastBackupIndex();
                    detail.itemCount = diffClamped(detail.count, detail.otherSize);
                    break;
                }
                // Any category without a case reports zero for both fields.
                default: {
                    detail.otherSize = 0;
                    detail.itemCount = 0;
                    break;
                }
            }

            this.resultReporter.onItemScanned(detail);
            ++done;
            // Integer division truncates: with 3 modules, the second reports 200 / 3 = 66. total
            // is at least 1 here, because a module was just taken from the map.
            this.progressCallback.onProgress(ICatogoryCallback.CallbackType.TYPE_SCAN_BACKUP, 0, done * 100 / total);
        } while (true);
    }

    /**
     * Runs backup() for each queued id in order. A non-zero status marks that item failed and
     * makes the result -1, but the loop goes on. On cancellation it returns -1 at once, without
     * the end event and without clearing backupIds, so all ids stay queued.
     */
    public final int executeBackup() {
        CategorySwitchEvent switchEvent = new CategorySwitchEvent();
        switchEvent.category = 0;
        this.resultReporter.onCategoryExecuteStart(switchEvent);

        Map<Integer, BackupModule> categories = this.getActiveCategories();
        int result = 0;
        int index = 0;

        while (index < this.backupIds.size()) {
            if (this.progressCallback.isCancelled()) {
                return -1;
            }

            int categoryId = this.backupIds.get(index).intValue();
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.category = 0;
            errorInfo.itemId = categoryId;
            this.resultReporter.onItemExecuteStart(errorInfo);

            // The module is looked up in the map chosen when this call began.
            int status = categories.get(categoryId).backup();

            BackupItem backupItem = new BackupItem();
            backupItem.category = 0;
            backupItem.itemId = categoryId;

            if (status == 0) {
                backupItem.success = true;
            } else {
                backupItem.success = false;
                result = -1;
            }

            this.resultReporter.onItemExecuted(backupItem);
            // Progress counts queue positions: with 4 ids, the first finished item reports 25.
            this.progressCallback.onProgress(ICatogoryCallback.CallbackType.TYPE_BACKUP, 0, (index + 1) * 100 / this.backupIds.size());
            index++;
        }

        this.progressCallback.onProgress(ICatogoryCallback.CallbackType.TYPE_BACKUP, 0, 100);
        ExecuteEndInfo endInfo = new ExecuteEndInfo();
        endInfo.category = 0;
        this.resultReporter.onCategoryExecuteEnd(endInfo);
        // The queue is cleared only after a full pass, so the next selection starts empty.
        this.backupIds.clear();
        return result;
    }

    /**
     * Same scan flow as startBackup but calls scanRestore and reports restore count and size. It
     * also sends priority 0 first, then each module's priority after its detail.
     */
    public final int startRestore() {
        Map<Integer, BackupModule> categories = this.getActiveCategories();
        CategoryStartEvent startEvent = new CategoryStartEvent();
        startEvent.category = 0;
        startEvent.title = this.context.getString(2131296346);
        startEvent.itemCount = categories.size();
        this.resultReporter.onCategoryScanStart(startEvent);
        this.resultReporter.updatePriority(0);
        int total = categories.size();
        int done = 0;

        Iterator<BackupModule> iterator = categories.values().iterator();
        do {
            BackupModule backupModule;
            if (!iterator.hasNext()) {
                this.progressCallback.onProgress(ICatogoryCallback.CallbackType.TYPE_SCAN_RESTOR, 0, 100);
                ResultInfo resultInfo = new ResultInfo();
                resultInfo.category = 0;
                resultInfo.itemCount = categories.size();
                this.resultReporter.onCategoryScanEnd(resultInfo);
                return 0;
            }

            backupModule = iterator.next();
            if (this.progressCallback.isCancelled()) {
                return -1;
            }

            // A module under category 2 is skipped but still counted in total, so its share of
            // progress only comes with the final 100%.
            if (2 == backupModule.getCategory()) {
                continue;
            }

            ItemInfo itemInfo = new ItemInfo();
            itemInfo.category = backupModule.getTypeId();
            itemInfo.id = backupModule.getCategory();
            itemInfo.title = backupModule.getTitle();
            itemInfo.packageName = "";
            itemInfo.icon = this.context.getResources().getDrawable(backupModule.getIconRes());
            this.resultReporter.onItemScanStart(itemInfo);
            backupModule.scanRestore();

            // This detail sets neither selectable, sourceSize, otherSize nor itemCount, unlike the
            // backup scan.
            ItemDetail detail = new ItemDetail();
            detail.category = backupModule.getTypeId();
            detail.id = backupModule.getCategory();
            detail.summary = "";
            detail.count = backupModule.getRestoreCount();
            detail.size = backupModule.getRestoreSize();
            detail.selected = true;
            detail.description = backupModule.getDescription();
            this.resultReporter.onItemScanned(detail);
            this.resultReporter.updatePriority(backupModule.getPriority());
            ++done;
            this.progressCallback.onProgress(ICatogoryCallback.CallbackType.TYPE_SCAN_RESTOR, 0, done * 100 / total);
        } while (true);
    }

    /**
     * Same flow as executeBackup but calls restore() on each queued id and clears restoreIds only
     * after a full pass.
     */
    public final int executeRestore() {
        CategorySwitchEvent switchEvent = new CategorySwitchEvent();
        switchEvent.category = 0;
        this.resultReporter.onCategoryExecuteStart(switchEvent);

        Map<Integer, BackupModule> categories = this.getActiveCategories();
        int result = 0;
        int index = 0;

        while (index < this.restoreIds.size()) {
            if (this.progressCallback.isCancelled()) {
                return -1;
            }

            int categoryId = this.restoreIds.get(index).intValue();
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.category = 0;
            errorInfo.itemId = categoryId;
            this.resultReporter.onItemExecuteStart(errorInfo);

            int status = categories.get(categoryId).restore();

            BackupItem backupItem = new BackupItem();
            backupItem.category = 0;
            backupItem.itemId = categoryId;

            if (status == 0) {
                backupItem.success = true;
            } else {
                backupItem.success = false;
                result = -1;
            }

            this.resultReporter.onItemExecuted(backupItem);
            // With 2 queued ids, the first reports 1 * 100 / 2 = 50.
            this.progressCallback.onProgress(ICatogoryCallback.CallbackType.TYPE_RESTOR, 0, (index + 1) * 100 / this.restoreIds.size());
            index++;
        }

        this.progressCallback.onProgress(ICatogoryCallback.CallbackType.TYPE_RESTOR, 0, 100);
        ExecuteEndInfo endInfo = new ExecuteEndInfo();
        endInfo.category = 0;
        this.resultReporter.onCategoryExecuteEnd(endInfo);
        this.restoreIds.clear();
        return result;
    }

    /**
     * Detail selected and selectable are false here, unlike the backup scan.
     */
    public final int startRemove() {
        Map<Integer, BackupModule> categories = this.getActiveCategories();
        CategoryStartEvent startEvent = new CategoryStartEvent();
        startEvent.category = 0;
        startEvent.title = this.context.getString(2131296346);
        startEvent.itemCount = categories.size();
        this.resultReporter.onCategoryScanStart(startEvent);
        this.resultReporter.updatePriority(0);
        int total = categories.size();
        int done = 0;

        Iterator<BackupModule> iterator = categories.values().iterator();
        do {
            BackupModule backupModule;
            if (!iterator.hasNext()) {
                this.progressCallback.onProgress(ICatogoryCallback.CallbackType.TYPE_SCAN_REMOVE, 0, 100);
                ResultInfo resultInfo = new ResultInfo();
                resultInfo.category = 0;
                resultInfo.itemCount = categories.size();
                this.resultReporter.onCategoryScanEnd(resultInfo);
                return 0;
            }

            backupModule = iterator.next();

            if (this.progressCallback.isCancelled()) {
                return -1;
            }

            // Skipped modules still count in total, as in startRestore.
            if (2 == backupModule.getCategory()) {
                continue;
            }

            ItemInfo itemInfo = new ItemInfo();
            itemInfo.category = backupModule.getTypeId();
            itemInfo.id = backupModule.getCategory();
            itemInfo.title = backupModule.getTitle();
            itemInfo.packageName = "";
            itemInfo.icon = this.context.getResources().getDrawable(backupModule.getIconRes());
            this.resultReporter.onItemScanStart(itemInfo);
            backupModule.scanRemove();

            ItemDetail detail = new ItemDetail();
            detail.category = backupModule.getTypeId();
            detail.id = backupModule.getCategory();
            detail.summary = "";
            detail.count = backupModule.getRemoveCount();
            detail.size = backupModule.getRemoveSize();
            detail.selected = false;
            detail.description = backupModule.getDescription();
            detail.selectable = false;
            detail.sourceSize = backupModule.getSourceSize();
            this.resultReporter.onItemScanned(detail);
            this.resultReporter.updatePriority(backupModule.getPriority());
            ++done;
            this.progressCallback.onProgress(ICatogoryCallback.CallbackType.TYPE_SCAN_REMOVE, 0, done * 100 / total);
        } while (true);
    }

    /**
     * Same flow as executeBackup but calls remove() and waits on the reporter through removeLock
     * for each item.
     */
    public final int executeRemove() {
        CategorySwitchEvent switchEvent = new CategorySwitchEvent();
        switchEvent.category = 0;
        this.resultReporter.onCategoryExecuteStart(switchEvent);

        Map<Integer, BackupModule> categories = this.getActiveCategories();
        int result = 0;

        for (int index = 0; index < this.removeIds.size(); index++) {
            if (this.progressCallback.isCancelled()) {
                return -1;
            }

            // stepResult starts from the running result and is written back at the end of the
            // step, so one failure keeps the final result at -1.
            int stepResult = result;
            int categoryId = this.removeIds.get(index).intValue();
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.category = 0;
            errorInfo.itemId = categoryId;
            this.resultReporter.onItemExecuteStart(errorInfo);

            BackupModule backupModule = categories.get(categoryId);
            int status = backupModule.remove();

            BackupItem backupItem = new BackupItem();
            backupItem.category = 0;
            backupItem.itemId = categoryId;
            // The reporter gets the same semaphore on every item.
            backupItem.semaphore = this.removeLock;

            if (status == 0) {
                backupItem.success = true;
            } else {
                backupItem.success = false;
                stepResult = -1;
            }

            // The reporter receives the lock with the item; wait up to two seconds for it to be handed back.
            try {
                // Blocks until the permit is free, so onItemExecuted runs while this thread holds
                // it; each item then takes at least half a second because of the sleep.
                this.removeLock.acquire();
                this.resultReporter.onItemExecuted(backupItem);
                Thread.sleep(500);
                // The timed wait's outcome is not checked; after at most about two and a half
                // seconds the loop goes on either way.
                this.removeLock.tryAcquire(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }

            // Puts a permit back so the next item's acquire can proceed, whether or not the
            // reporter returned it in time.
            this.removeLock.release();
            // With 3 queued ids, the second item reports 2 * 100 / 3 = 66.
            this.progressCallback.onProgress(ICatogoryCallback.CallbackType.TYPE_REMOVE, 0, (index + 1) * 100 / this.removeIds.size());
            result = stepResult;
        }

        this.progressCallback.onProgress(ICatogoryCallback.CallbackType.TYPE_REMOVE, 0, 100);
        ExecuteEndInfo endInfo = new ExecuteEndInfo();
        endInfo.category = 0;
        this.resultReporter.onCategoryExecuteEnd(endInfo);
        // As with the other queues, cleared only when the loop was not cancelled.
        this.removeIds.clear();
        return result;
    }

    /**
     * Calls resume() on every module in the currently active map; modules only in the other map are
     * untouched.
     */
    public final void resumeModules() {
        Iterator<BackupModule> iterator = this.getActiveCategories().values().iterator();
        while (iterator.hasNext()) {
            iterator.next().resume();
        }
    }

    /**
     * Tells each active module to cancel; this is separate from the callback's isCancelled flag
     * that the loops poll.
     */
    public final void cancelModules() {
        Iterator<BackupModule> iterator = this.getActiveCategories().values().iterator();
        while (iterator.hasNext()) {
            iterator.next().cancel();
        }
    }

    /**
     * Returns minuend minus subtrahend, floored at zero: 5 and 8 give 0, 8 and 5 give 3.
     */
    private static long diffClamped(long minuend, long subtrahend) {
        long diff = minuend - subtrahend;
        if (diff >= 0) {
            return diff;
        }
        return 0;
    }

    /**
     * Asks RootUtil on every call. Each execute method looks it up once at its start, so a root
     * state change between a scan and its execute sends the execute to the other map.
     */
    private Map<Integer, BackupModule> getActiveCategories() {
        if (RootUtil.getInstance().getRootState() == 2) {
            return this.rootCategories;
        }
        return this.defaultCategories;
    }

    /**
     * Compares lengths only: an active map of 3 modules and removeIds [0, 0, 1] gives true.
     */
    public final boolean isRemoveAllSelected() {
        return (this.getActiveCategories().size() == this.removeIds.size());
    }
}
