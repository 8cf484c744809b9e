/*
 * Keeps the shared state of a backup, restore or delete run: four category groups, each with a
 * list of child items stored in a map keyed by the group's name, plus cursors for the group and
 * item being worked on. A scan fills the lists through onCategoryStart, then onItemInfo and
 * onItemDetail in pairs for each item, and finally onCategoryEnd. startTask then drops unchecked
 * items and registers the rest with the EngineManager. After that, onCategorySwitch, nextItem,
 * onItemResult or onItemProcessed, and finishCategory walk the lists. fillResult and
 * keepFailedItems read the outcome, and list positions are used as category numbers because
 * initGroups adds categories 0 to 3 in that order.
 */
package com.drarivik.backupmaster.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.core.RootUtil;
import com.drarivik.backupmaster.engine.BackupItem;
import com.drarivik.backupmaster.engine.CategoryStartEvent;
import com.drarivik.backupmaster.engine.CategorySwitchEvent;
import com.drarivik.backupmaster.engine.EngineManager;
import com.drarivik.backupmaster.engine.ItemDetail;
import com.drarivik.backupmaster.engine.ItemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single shared instance whose methods read and change the fields below without locking; only
 * getInstance is synchronized.
 */
public final class BackupManager {
    RootUtil rootUtil = RootUtil.getInstance();
    /**
     * Position in currentChildren that nextItem reads next; onItemProcessed steps it back after a
     * removal from the group being walked.
     */
    int childIndex = 0;
    /**
     * Number of category 2 items still to process. startTask sets it from the pruned list, and
     * nextItem moves on to group 3 once childIndex reaches it.
     */
    int linkedItemCount = 0;
    /**
     * Group position that finishCategory closes; it is set by onCategorySwitch and by nextItem
     * when it moves to group 3.
     */
    int currentCategoryIndex = 0;
    /**
     * Running count raised at each category end, item step and group change, and lowered by
     * removeChild.
     */
    int progressCount = 0;
    List<GroupItem> groups;
    Map<String, List<ChildItem>> childMap;
    List<ChildItem> currentChildren;
    ChildItem currentChild;
    GroupItem currentGroup;
    /**
     * List and group at position 2 that receive items with appCategory 2 while category 3 is being
     * scanned; only onCategoryStart sets them.
     */
    List<ChildItem> linkedChildren;
    GroupItem linkedGroup;
    static BackupManager instance = null;

    /**
     * Creates the instance on first use; being synchronized, two first calls cannot create two
     * instances.
     */
    public static synchronized BackupManager getInstance() {
        if (instance == null) {
            instance = new BackupManager();
        }
        return instance;
    }

    public final String getCurrentItemName() {
        // Empty when no item is current, as after onItemDetail clears currentChild.
        String itemName = "";
        if (this.currentChild != null) {
            itemName = this.currentChild.name;
        }
        return itemName;
    }

    public final long getCheckedSize() {
        // Only groups whose checked flag is set are summed, and applyItemDetail adds to a group's
        // totalSize only for items it counted as checked.
        long total = 0;
        for (int index = 0; index < this.groups.size(); index++) {
            if (this.groups.get(index).checked) {
                total += this.groups.get(index).totalSize;
            }
        }
        return total;
    }

    public final int getCurrentCategory() {
        // -1 means no group is active, as after onCategoryEnd or finishCategory.
        if (this.currentGroup != null) {
            return this.currentGroup.category;
        }
        return -1;
    }

    /**
     * progressCount is not cleared here; startTask zeroes it. Other methods dereference groups and
     * childMap directly, so initGroups has to run again before them.
     */
    public final void reset() {
        this.groups = null;
        this.childMap = null;
        this.currentChildren = null;
        this.currentChild = null;
        this.currentGroup = null;
        this.linkedChildren = null;
        this.linkedGroup = null;
        this.childIndex = 0;
        this.currentCategoryIndex = 0;
        this.linkedItemCount = 0;
    }

    public final void initGroups() {
        this.groups = new ArrayList();
        this.childMap = new HashMap();
        Context context = BackupMasterApplication.appContext;
        Resources resources = context.getResources();
        // Groups are added in category order 0 to 3, so each list position equals the category
        // number later lookups pass in.
        this.groups.add(new GroupItem(0, context.getString(R.string.backup_category_apps), resources.getDrawable(R.drawable.backup_category_apps_icon), true));
        this.groups.add(new GroupItem(1, context.getString(R.string.backup_category_contacts), resources.getDrawable(R.drawable.backup_category_contacts_icon), true));
        // With a root state other than 2, groups 2 and 3 take the plain titles and false as the
        // last constructor argument; with root state 2 they take the root titles and true.
        if (this.rootUtil.getRootState() != 2) {
            this.groups.add(new GroupItem(2, context.getString(R.string.backup_category_main_rom), resources.getDrawable(R.drawable.backup_category_rom_icon), false));
            this.groups.add(new GroupItem(3, context.getString(R.string.backup_category_common_data), resources.getDrawable(R.drawable.backup_category_root_icon), false));
        } else {
            this.groups.add(new GroupItem(2, context.getString(R.string.backup_category_main_rom_root), resources.getDrawable(R.drawable.backup_category_rom_icon), true));
            this.groups.add(new GroupItem(3, context.getString(R.string.backup_category_common_data_root), resources.getDrawable(R.drawable.backup_category_root_icon), true));
        }
        // Each group starts with an empty list keyed by its title, so every later lookup depends
        // on the title the group holds.
        for (int index = 0; index < this.groups.size(); index++) {
            this.childMap.put(this.groups.get(index).name, new ArrayList());
        }
    }

    /**
     * Takes a list position and is true only when that group's childCount is 0, as left by the
     * last scan, run or applyCheckedCounts.
     */
    public final boolean isGroupEmpty(int position) {
        GroupItem groupItem = this.groups.get(position);
        return groupItem != null && groupItem.childCount == 0;
    }

    public final boolean hasCheckedItem() {
        boolean found = false;
        // Groups are checked in order, and the scan stops after the first group that holds a
        // checked child.
        for (int groupIndex = 0; groupIndex < this.groups.size(); groupIndex++) {
            List<ChildItem> list = this.childMap.get(this.groups.get(groupIndex).name);
            for (int childIdx = 0; childIdx < list.size(); childIdx++) {
                if (list.get(childIdx).checked) {
                    found = true;
                }
            }
            if (found) {
                break;
            }
        }
        return found;
    }

    /**
     * Prepares a run. Mode 0 registers each checked item's type for backup, 1 for restore and 2
     * for delete; any other mode registers nothing but still marks the items.
     */
    public final void startTask(EngineManager engineManager, int mode) {
        this.childIndex = 0;
        this.currentCategoryIndex = 0;
        this.progressCount = 0;
        this.linkedItemCount = 0;
        int groupIndex = 0;
        while (groupIndex < this.groups.size()) {
            GroupItem groupItem = this.groups.get(groupIndex);
            // Every group gets selectMode 1 here; onCategoryStart, onCategorySwitch and nextItem
            // later set 2 on the active one.
            groupItem.selectMode = 1;
            List<ChildItem> list = this.childMap.get(groupItem.name);
            int childIdx = 0;
            while (childIdx < list.size()) {
                ChildItem childItem = list.get(childIdx);
                if (!childItem.checked) {
                    // Unchecked items are removed in place, and the decrement cancels the
                    // increment below so the item that shifts into this index is read next. For
                    // example, with [a unchecked, b checked], a is removed at 0 and b is then read
                    // at 0.
                    list.remove(childIdx);
                    childIdx--;
                } else {
                    switch (mode) {
                        case 0:
                            engineManager.addBackupType(childItem.type);
                            break;
                        case 1:
                            engineManager.addRestoreType(childItem.type);
                            break;
                        case 2:
                            engineManager.addDeleteType(childItem.type);
                            break;
                    }
                    // State 1 marks an item waiting for the run; nextItem sets 2, and results set
                    // 3 or 4.
                    childItem.state = 1;
                }
                childIdx++;
            }
            if (groupItem.category == 2) {
                // The pruned size of category 2 bounds how many steps nextItem spends in group 2
                // before it moves to group 3.
                this.linkedItemCount = list.size();
            }
            groupIndex++;
        }
    }

    public final void applyCheckedCounts() {
        for (int index = 0; index < this.groups.size(); index++) {
            GroupItem groupItem = this.groups.get(index);
            // The checked tally from the scan becomes childCount, and checkedCount is zeroed so
            // that nextItem can reuse it as the count of items started.
            groupItem.childCount = groupItem.checkedCount;
            groupItem.checkedCount = 0;
        }
    }

    public final void resetSelectModes() {
        for (int index = 0; index < this.groups.size(); index++) {
            GroupItem groupItem = this.groups.get(index);
            // Every group returns to selectMode 0 and its compact flag is cleared.
            groupItem.selectMode = 0;
            groupItem.compact = false;
        }
    }

    /**
     * The event category is used directly as a list position. Category 3 also opens group 2 as the
     * target for items with appCategory 2.
     */
    public final void onCategoryStart(CategoryStartEvent categoryStartEvent) {
        this.currentGroup = this.groups.get(categoryStartEvent.category);
        // checkedCount restarts for this scan and childCount is seeded with the event's itemCount.
        this.currentGroup.checkedCount = 0;
        this.currentGroup.childCount = categoryStartEvent.itemCount;
        this.currentGroup.selectMode = 2;
        this.currentChildren = this.childMap.get(this.currentGroup.name);
        if (categoryStartEvent.category == 3) {
            this.linkedGroup = this.groups.get(2);
            this.linkedChildren = this.childMap.get(this.linkedGroup.name);
            this.linkedGroup.checkedCount = 0;
            this.linkedGroup.childCount = 0;
            this.linkedGroup.selectMode = 2;
        }
    }

    public final void onCategoryEnd() {
        if (this.currentGroup != null) {
            // Only the current group gets selectMode 3; the linked group 2 opened for category 3
            // is released without a mode change.
            this.currentGroup.selectMode = 3;
        }
        this.currentChildren = null;
        this.currentGroup = null;
        this.currentChild = null;
        this.linkedGroup = null;
        this.linkedChildren = null;
        this.progressCount++;
    }

    public final void onItemInfo(ItemInfo itemInfo) {
        // Called once per item, before that item's onItemDetail; the new child stays in
        // currentChild until onItemDetail clears it.
        this.currentChild = new ChildItem(itemInfo.title, itemInfo.packageName, itemInfo.icon, itemInfo.id);
        this.currentChild.appType = itemInfo.type;
        this.currentChild.appCategory = itemInfo.appCategory;
        this.currentChild.weight = itemInfo.weight;
        int rootState = this.rootUtil.getRootState();
        // Without root state 2, category 2 and 3 items are added unchecked and left out of
        // checkedCount. applyItemDetail repeats this test when it undoes or sizes an item.
        if ((itemInfo.category == 3 || itemInfo.category == 2) && rootState != 2) {
            this.currentChild.checked = false;
        } else if (itemInfo.appCategory == 2) {
            if (this.linkedGroup != null) {
                this.linkedGroup.checkedCount++;
            }
        } else if (this.currentGroup != null) {
            this.currentGroup.checkedCount++;
        }
        // appCategory 2 items go to the linked group 2 list, and each one raises childCount there.
        // Outside a category 3 scan no linked list is open, so they are not kept.
        if (itemInfo.appCategory == 2) {
            if (this.linkedChildren != null) {
                this.linkedChildren.add(this.currentChild);
            }
            if (this.linkedGroup != null) {
                this.linkedGroup.childCount++;
                return;
            }
            return;
        }
        if (this.currentChildren != null) {
            this.currentChildren.add(this.currentChild);
        }
        // Only category 3 items raise childCount here, on top of the itemCount seeded by
        // onCategoryStart; the other groups keep the seeded value.
        if (itemInfo.category == 3 && this.currentGroup != null) {
            this.currentGroup.childCount++;
        }
    }

    /**
     * Applies one item's detail to the list, group and child that onItemInfo chose; list and group
     * may be null when no category is open.
     */
    private void applyItemDetail(ItemDetail itemDetail, List<ChildItem> list, GroupItem groupItem, ChildItem childItem) {
        // An empty item is dropped again from the list and the counts
        if (itemDetail.size == 0) {
            if (list != null && list.size() > 0) {
                // Removes the last entry, which is the child onItemInfo just appended as long as
                // each onItemInfo is followed by its onItemDetail before the next item.
                list.remove(list.size() - 1);
            }
            if (groupItem != null) {
                // Only an item that onItemInfo counted as checked is taken off checkedCount.
                if ((itemDetail.category != 3 && itemDetail.category != 2) || this.rootUtil.getRootState() == 2) {
                    groupItem.checkedCount--;
                }
                groupItem.childCount--;
                return;
            }
            return;
        }
        if (childItem != null) {
            // The child's visible flag comes from the detail's selected flag, and its unit comes
            // from the detail's description.
            childItem.path = itemDetail.path;
            childItem.sizeBytes = itemDetail.size;
            childItem.count = itemDetail.count;
            childItem.visible = itemDetail.selected;
            childItem.unit = itemDetail.description;
            childItem.selectable = itemDetail.selectable;
            childItem.modifiedTime = itemDetail.modifiedTime;
            childItem.otherSize = itemDetail.otherSize;
            childItem.itemCount = itemDetail.itemCount;
        }
        int rootState = this.rootUtil.getRootState();
        // Items left unchecked by onItemInfo do not add to totalSize. For example, a category 3
        // item of size 4096 adds 4096 with root state 2 and nothing without it.
        if ((itemDetail.category == 3 || itemDetail.category == 2) && rootState != 2) {
            return;
        }
        if (groupItem != null) {
            groupItem.totalSize += itemDetail.size;
        }
    }

    public final void onItemDetail(ItemDetail itemDetail) {
        // appCategory picks the same list and group that onItemInfo used, and clearing
        // currentChild afterwards lets each detail apply to at most one child.
        if (itemDetail.appCategory == 2) {
            applyItemDetail(itemDetail, this.linkedChildren, this.linkedGroup, this.currentChild);
        } else {
            applyItemDetail(itemDetail, this.currentChildren, this.currentGroup, this.currentChild);
        }
        this.currentChild = null;
    }

    public final void onCategorySwitch(CategorySwitchEvent categorySwitchEvent) {
        // A switch to category 3 starts at group 2, and nextItem moves on to group 3 after
        // linkedItemCount steps. The event object itself is changed.
        if (categorySwitchEvent.category == 3) {
            categorySwitchEvent.category = 2;
        }
        this.currentGroup = this.groups.get(categorySwitchEvent.category);
        this.currentGroup.selectMode = 2;
        this.currentChildren = this.childMap.get(this.currentGroup.name);
        this.currentCategoryIndex = categorySwitchEvent.category;
        // childIndex restarts so that nextItem reads the group's first item.
        this.childIndex = 0;
    }

    /**
     * Mode 4 only when every child failed and there was at least one. For example, childCount 3
     * and failedCount 3 give 4, while 3 and 1 give 3.
     */
    public final void finishCategory() {
        // Closes the group at currentCategoryIndex rather than currentGroup; both name the same
        // group after onCategorySwitch or nextItem's move to group 3.
        GroupItem groupItem = this.groups.get(this.currentCategoryIndex);
        if (groupItem != null) {
            if (groupItem.childCount == 0 || groupItem.childCount != groupItem.failedCount) {
                groupItem.selectMode = 3;
            } else {
                groupItem.selectMode = 4;
            }
        }
        this.currentGroup = null;
        this.progressCount++;
    }

    /**
     * Items started so far in this run: nextItem counts each one in its group's checkedCount.
     */
    public final int getDoneCount() {
        int count = 0;
        for (int index = 0; index < this.groups.size(); index++) {
            count += this.groups.get(index).checkedCount;
        }
        return count;
    }

    public final void nextItem() {
        // Once every item of category 2 is done, processing moves on to category 3
        if (this.currentGroup != null && this.currentGroup.category == 2 && this.childIndex == this.linkedItemCount) {
            // Example: with linkedItemCount 2, the calls with childIndex 0 and 1 take group 2
            // items, and the third call finds 2 equal to 2, switches, and takes the first item of
            // group 3.
            this.currentGroup.selectMode = 3;
            this.progressCount++;
            this.childIndex = 0;
            this.currentGroup = this.groups.get(3);
            this.currentGroup.selectMode = 2;
            this.currentChildren = this.childMap.get(this.currentGroup.name);
            this.currentCategoryIndex = 3;
        }
        if (this.currentChildren != null && this.childIndex < this.currentChildren.size()) {
            this.currentChild = this.currentChildren.get(this.childIndex);
        }
        // The picked child counts as started in checkedCount and gets state 2; childIndex and
        // progressCount advance on every call, even when no child was in range.
        if (this.currentChild != null && this.currentGroup != null) {
            this.currentGroup.checkedCount++;
            this.currentChild.state = 2;
        }
        this.childIndex++;
        this.progressCount++;
    }

    /**
     * failedCount counts failures and is read by finishCategory and fillResult.
     */
    public final void onItemResult(BackupItem backupItem) {
        // Nothing changes when no child is current or the result is null. Success sets state 3 and
        // leaves failedCount alone, while failure sets state 4 and counts against the current
        // group.
        if (this.currentChild != null && backupItem != null) {
            if (backupItem.success) {
                this.currentChild.state = 3;
                return;
            }
            this.currentChild.state = 4;
            if (this.currentGroup != null) {
                this.currentGroup.failedCount++;
            }
        }
    }

    /**
     * Uses the category as a list position and removes the first child whose type matches, taking
     * its size off totalSize and one off both childCount and progressCount. Returns false when no
     * child matches.
     */
    private boolean removeChild(int category, int type) {
        boolean removed = true;
        GroupItem groupItem = this.groups.get(category);
        if (groupItem != null) {
            List<ChildItem> list = this.childMap.get(groupItem.name);
            for (int childIdx = 0; childIdx < list.size(); childIdx++) {
                ChildItem childItem = list.get(childIdx);
                if (childItem.type == type) {
                    groupItem.totalSize -= childItem.sizeBytes;
                    groupItem.childCount--;
                    list.remove(childIdx);
                    this.progressCount--;
                    return removed;
                }
            }
        }
        removed = false;
        return removed;
    }

    /**
     * A successful item is removed from its list. childIndex steps back so nextItem does not skip
     * the entry that shifted into its place, and a category 2 removal also lowers linkedItemCount.
     */
    public final void onItemProcessed(BackupItem backupItem) {
        if (backupItem != null) {
            if (backupItem.success) {
                // itemId is matched against each child's type.
                boolean removed = removeChild(backupItem.category, backupItem.itemId);
                // A category 3 item found nowhere in group 3 is searched for in group 2, where
                // items with appCategory 2 were placed during the scan.
                if (backupItem.category != 3 || removed) {
                    if (removed && this.currentGroup != null && this.currentGroup.category == backupItem.category) {
                        // Example: nextItem took index 1 and moved childIndex to 2. Removing that
                        // item shifts the next one to index 1, and stepping back to 1 makes
                        // nextItem read it.
                        this.childIndex--;
                        if (backupItem.category == 2) {
                            this.linkedItemCount--;
                        }
                    }
                } else if (removeChild(2, backupItem.itemId) && this.currentGroup != null && this.currentGroup.category == 2) {
                    this.childIndex--;
                    this.linkedItemCount--;
                }
            } else {
                // A failure here marks and counts the item the same way onItemResult does.
                if (this.currentChild != null) {
                    this.currentChild.state = 4;
                }
                if (this.currentGroup != null) {
                    this.currentGroup.failedCount++;
                }
            }
        }
    }

    // Items without a modified time come first; within that, ascending weight with -1 last
    private void sortGroup(int position) {
        // Rebuilds the list by insertion: each item from the front of the old list goes before the
        // first sorted entry it must precede, or else to the end, so equal weights keep their
        // arrival order. Example: weights 5, -1 and 3, all with nonzero times, give [5], then [5,
        // -1], then [3, 5, -1].
        GroupItem groupItem = this.groups.get(position);
        List<ChildItem> list = this.childMap.get(groupItem.name);
        List<ChildItem> sortedList = new ArrayList();
        while (list.size() > 0) {
            boolean inserted = false;
            ChildItem childItem = list.get(0);
            int sortedIndex = 0;
            while (sortedIndex < sortedList.size()) {
                ChildItem other = sortedList.get(sortedIndex);
                if (childItem.modifiedTime == 0 && other.modifiedTime != 0) {
                    sortedList.add(sortedIndex, childItem);
                    inserted = true;
                    break;
                } else if ((childItem.modifiedTime != 0 && other.modifiedTime == 0) || childItem.weight == -1 || (childItem.weight >= other.weight && other.weight != -1)) {
                    sortedIndex++;
                } else {
                    sortedList.add(sortedIndex, childItem);
                    inserted = true;
                    break;
                }
            }
            if (!inserted) {
                sortedList.add(childItem);
            }
            list.remove(0);
        }
        // The sorted list replaces the map entry and the old list is left empty, so a reference
        // such as currentChildren taken before sorting no longer sees the items.
        this.childMap.put(groupItem.name, sortedList);
    }

    public final void sortLists() {
        // Only the groups at positions 3 and 2 are sorted.
        sortGroup(3);
        sortGroup(2);
    }

    /**
     * Writes success and fail counts per category. For example, childCount 5 and failedCount 2 give
     * success 3 and fail 2.
     */
    public final void fillResult(Intent intent) {
        // failedGroups later doubles as the result code.
        int failedGroups = 0;
        int nonEmptyGroups = 0;
        int succeededGroups = 0;
        for (int index = 0; index < this.groups.size(); index++) {
            GroupItem groupItem = this.groups.get(index);
            intent.putExtra("success" + groupItem.category, groupItem.childCount - groupItem.failedCount);
            intent.putExtra("fail" + groupItem.category, groupItem.failedCount);
            // Groups with no children count toward no total, and a group with some but not all
            // items failed counts only as non-empty.
            if (groupItem.childCount > 0) {
                nonEmptyGroups++;
                if (groupItem.failedCount == 0) {
                    succeededGroups++;
                } else if (groupItem.failedCount == groupItem.childCount) {
                    failedGroups++;
                }
            }
        }
        // Result: 0 when every group succeeded, 2 when every group failed, otherwise 1
        if (succeededGroups != nonEmptyGroups) {
            // Example: three non-empty groups, two clean and one fully failed, give 2 against 3
            // and 1 against 3, so the result is 1. With no non-empty groups, or with all of them
            // clean, failedGroups stays 0.
            if (failedGroups == nonEmptyGroups) {
                failedGroups = 2;
            } else {
                failedGroups = 1;
            }
        }
        intent.putExtra("result", failedGroups);
    }

    /**
     * Keeps only failed items (state 4), marks them state 5 and not selectable, and hides every
     * group's count.
     */
    public final void keepFailedItems() {
        for (int groupIndex = 0; groupIndex < this.groups.size(); groupIndex++) {
            GroupItem groupItem = this.groups.get(groupIndex);
            groupItem.showCount = false;
            List<ChildItem> list = this.childMap.get(groupItem.name);
            int childIdx = 0;
            while (childIdx < list.size()) {
                ChildItem childItem = list.get(childIdx);
                // This is the same in-place removal as in startTask; the decrement keeps the next
                // item from being skipped.
                if (childItem.state != 4) {
                    groupItem.totalSize -= childItem.sizeBytes;
                    groupItem.childCount--;
                    list.remove(childIdx);
                    childIdx--;
                } else {
                    childItem.state = 5;
                    childItem.selectable = false;
                }
                childIdx++;
            }
            // A group whose totalSize falls to 0 is removed and groupIndex steps back, and from
            // then on list positions no longer match category numbers. The remaining groups get
            // selectMode 5.
            if (groupItem.totalSize == 0) {
                this.groups.remove(groupIndex);
                groupIndex--;
            } else {
                groupItem.selectMode = 5;
            }
        }
    }
}
