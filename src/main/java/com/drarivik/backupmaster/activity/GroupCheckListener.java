/*
 * Handles a click on a group header checkbox. It applies the new checked state to every child,
 * records the select-all click statistics and rebuilds the group's count and size. It then
 * refreshes the adapter and reports the size change. BackupListAdapter.setGroupChecked runs the
 * same steps for pinned-header clicks.
 */
package com.drarivik.backupmaster.activity;

import android.view.View;
import android.widget.CheckBox;

import com.drarivik.backupmaster.BmKInfoc.RestoreSelectStat;
import com.drarivik.backupmaster.BmKInfoc.SelectReporter;

import java.util.List;

final class GroupCheckListener implements View.OnClickListener {
	
	final CheckBox checkBox;
	final BackupListAdapter owner;
	final GroupItem group;

	GroupCheckListener(BackupListAdapter adapter, GroupItem groupItem,
			CheckBox checkbox) {
		this.owner = adapter;
		this.group = groupItem;
		this.checkBox = checkbox;
	}

	public void onClick(View view) {
		group.checked = this.checkBox.isChecked();
		// Categories 0 to 3 are counted as boxes 1 to 4, with SelectReporter in mode 0,
		// RestoreSelectStat in mode 1, and no statistics in other modes.
		if (owner.mode == 0) {
			SelectReporter.getInstance().setSelectAll(group.checked);
			if (group.category == 0) {
				SelectReporter.getInstance().onClickBox(1);
			} else if (1 == group.category) {
				SelectReporter.getInstance().onClickBox(2);
			} else if (2 == group.category) {
				SelectReporter.getInstance().onClickBox(3);
			} else if (3 == group.category) {
				SelectReporter.getInstance().onClickBox(4);
			}
		} else if (owner.mode == 1) {
			RestoreSelectStat.getInstance().setSelectAll(group.checked);
			if (group.category == 0) {
				RestoreSelectStat.getInstance().incrementBoxClick(1);
			} else if (1 == group.category) {
				RestoreSelectStat.getInstance().incrementBoxClick(2);
			} else if (2 == group.category) {
				RestoreSelectStat.getInstance().incrementBoxClick(3);
			} else if (3 == group.category) {
				RestoreSelectStat.getInstance().incrementBoxClick(4);
			}
		}
		// Requires an entry for group.name in childrenByGroup.
		long oldTotalSize = group.totalSize;
		group.totalSize = 0;
		List<ChildItem> children = this.owner.childrenByGroup
				.get(group.name);
		for (int i = 0; i < children.size(); i++) {
			ChildItem child = children.get(i);
			child.checked = group.checked;
			group.totalSize += child.sizeBytes;
		}
		// A checked group ends with every child counted and the sum of all sizes; an unchecked one
		// ends with 0 and 0.
		if (group.checked) {
			group.checkedCount = children.size();
		} else {
			group.checkedCount = 0;
			group.totalSize = 0;
		}
		owner.notifyDataSetChanged();
		// E.g. an old total of 300 and a new total of 500 report 200 as checked; an unchanged
		// total reports the full total; unchecking reports 300 as unchecked.
		if (owner.listener != null) {
			if (group.checked) {
				if (group.totalSize != oldTotalSize) {
					owner.listener.onSelectionChanged(group.totalSize
							- oldTotalSize, true, group.category);
				} else {
					owner.listener.onSelectionChanged(group.totalSize, true,
							group.category);
				}
			} else {
				this.owner.listener.onSelectionChanged(oldTotalSize, false,
						group.category);
			}
		}
	}
}
