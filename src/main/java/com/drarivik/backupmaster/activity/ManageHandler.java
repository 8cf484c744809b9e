package com.drarivik.backupmaster.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.engine.BackupItem;
import com.drarivik.backupmaster.engine.CategoryStartEvent;
import com.drarivik.backupmaster.engine.CategorySwitchEvent;
import com.drarivik.backupmaster.engine.ItemDetail;
import com.drarivik.backupmaster.engine.ItemInfo;
import com.drarivik.backupmaster.utils.SizeFormatter;

/**
 * Applies engine messages to ManageActivity on the thread whose Looper created it. The 1xxx codes
 * fill the list during the remove scan, the 2xxx codes drive the removal, and 5001/5002 are
 * animation ticks.
 */
final class ManageHandler extends Handler {
    final ManageActivity activity;

    ManageHandler(final ManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(final Message message) {
        // Messages that arrive once the activity is leaving are dropped, so no view is touched
        // after exitWithResult.
        if (this.activity.finishing || this.activity.isFinishing()) {
            return;
        }
        switch (message.what) {
            case 1001: {
                this.activity.onScanStarted();
                // The fast step reschedules itself while scanning; case 1002 removes any pending
                // 5001 to stop it.
                this.sendMessageDelayed(this.obtainMessage(5001), 100L);
                break;
            }
            case 1002: {
                this.removeMessages(5001);
                this.activity.scanning = false;
                // The scan is over, so the action button now asks for the delete.
                this.activity.editable = false;
                this.showScanResult();
                break;
            }
            case 1003: {
                this.activity.groupManager.onCategoryStart((CategoryStartEvent) message.obj);
                this.activity.adapter.notifyDataSetChanged();
                break;
            }
            case 1004: {
                this.activity.groupManager.onCategoryEnd();
                this.activity.adapter.notifyDataSetChanged();
                break;
            }
            case 1005: {
                this.activity.groupManager.onItemInfo((ItemInfo) message.obj);
                this.activity.adapter.notifyDataSetChanged();
                break;
            }
            case 1006: {
                this.activity.groupManager.onItemDetail((ItemDetail) message.obj);
                this.activity.adapter.notifyDataSetChanged();
                break;
            }
            case 1007:
            case 2007: {
                // The engine's percentage is the base the progress steps move from.
                this.activity.scrollPosition = message.arg1;
                break;
            }
            case 2001: {
                this.activity.scanning = true;
                this.activity.deleting = true;
                this.activity.listView.setOnGroupClickListener(this.activity.blockGroupClickListener);
                this.activity.findViewById(R.id.progress_area).findViewById(R.id.progress_content).setVisibility(View.VISIBLE);
                this.activity.loadingImage.setVisibility(View.VISIBLE);
                this.activity.loadingImage.startAnimation(this.activity.rotateAnimation);
                this.activity.adapter.notifyDataSetChanged();
                this.sendMessageDelayed(this.obtainMessage(5002), 100L);
                break;
            }
            case 2002: {
                this.removeMessages(5002);
                this.activity.loadingImage.clearAnimation();
                this.activity.scanning = false;
                this.activity.exitWithResult();
                break;
            }
            case 2003: {
                this.activity.groupManager.onCategorySwitch((CategorySwitchEvent) message.obj);
                this.activity.adapter.notifyDataSetChanged();
                break;
            }
            case 2004: {
                this.activity.groupManager.finishCategory();
                this.activity.adapter.notifyDataSetChanged();
                break;
            }
            case 2005: {
                this.activity.groupManager.nextItem();
                this.activity.adapter.notifyDataSetChanged();
                break;
            }
            case 2006: {
                final BackupItem item = (BackupItem) message.obj;
                this.activity.groupManager.onItemProcessed(item);
                this.activity.adapter.notifyDataSetChanged();
                // The engine thread waits on this permit before it removes the next item.
                if (item.semaphore != null) {
                    item.semaphore.release();
                }
                break;
            }
            case 5001: {
                this.activity.advanceProgressFast();
                break;
            }
            case 5002: {
                this.activity.advanceProgressSlow();
                break;
            }
            default: {
                break;
            }
        }
        super.handleMessage(message);
    }

    /**
     * Puts the screen into its selection state: spinner and progress hidden, list touchable, group
     * clicks and the footer attached, and the empty text shown when no backup was found.
     */
    private void showScanResult() {
        final ManageActivity activity = this.activity;
        activity.progressBar.setProgress(0.0f);
        activity.loadingImage.clearAnimation();
        activity.loadingImage.setVisibility(View.INVISIBLE);
        activity.progressContainer.setVisibility(View.GONE);
        activity.findViewById(R.id.progress_area).findViewById(R.id.progress_content).setVisibility(View.GONE);
        activity.actionText.setText(R.string.bk_scan);
        activity.clearButton.setText(R.string.bk_delete_action);
        activity.clearButton.setEnabled(true);
        // A group's box is ticked when all its items are (the rule of ChildCheckListener), and
        // "Selected" is the size of the ticked groups, as BackupHandler shows it after its scan.
        for (int i = 0; i < activity.groupManager.groups.size(); i++) {
            final GroupItem group = activity.groupManager.groups.get(i);
            group.checked = group.checkedCount == activity.groupManager.childMap.get(group.name).size();
        }
        activity.totalSize = activity.groupManager.getCheckedSize();
        activity.statusText.setText(activity.getString(R.string.bk_scan_selected_status_info, SizeFormatter.format(activity.totalSize)));
        activity.groupManager.sortLists();
        activity.groupManager.resetSelectModes();
        activity.adapter.notifyDataSetChanged();
        activity.listView.setOnTouchListener(null);
        activity.listView.setOnGroupClickListener(activity.groupClickListener);
        activity.listView.setFooterView(activity.footerView);
        boolean empty = true;
        for (int i = 0; i < activity.groupManager.groups.size(); i++) {
            if (!activity.groupManager.isGroupEmpty(i)) {
                empty = false;
            }
        }
        activity.emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
        // The header shrinks, then the groups that hold items are opened.
        activity.headerController.reset();
    }
}
