/*
 * Handles a click on a child row's checkbox. It stores the new checked state in the child,
 * recounts the group's checked children and adjusts the group's selected size by the child's size.
 * It then refreshes the adapter and reports that size to its listener. The group is found by the
 * position captured when the row was bound.
 */
package com.drarivik.backupmaster.activity;

import android.view.View;
import android.widget.CheckBox;

import com.drarivik.backupmaster.BmKInfoc.RestoreSelectStat;
import com.drarivik.backupmaster.BmKInfoc.SelectReporter;

import java.util.List;

final class ChildCheckListener implements View.OnClickListener {
	
	final BackupListAdapter owner;
	final ChildItem child;
	final CheckBox checkBox;
	final int position;

	ChildCheckListener(BackupListAdapter adapter, ChildItem childItem,
			CheckBox checkbox, int position) {
		this.owner = adapter;
		this.child = childItem;
		this.checkBox = checkbox;
		this.position = position;
	}

	public void onClick(View view) {
		// A CheckBox toggles before its click listener runs, so isChecked already holds the new
		// state.
		child.checked = checkBox.isChecked();
		GroupItem group = owner.groups.get(position);
		if (this.owner.mode == 0) {
			SelectReporter.getInstance().setSelectAll(false);
		} else if (this.owner.mode == 1) {
			RestoreSelectStat.getInstance().setSelectAll(false);
		}
		List<ChildItem> children = owner.childrenByGroup.get(group.name);
		int checkedCount = 0;
		for (int i = 0; i < children.size(); i++) {
			ChildItem tChild = children.get(i);
			if (tChild.checked) {
				checkedCount++;
			}
		}
		group.checkedCount = checkedCount;
		// The group counts as checked only when every child is, e.g. 3 of 3.
		if (group.checkedCount == children.size()) {
			group.checked = true;
		} else {
			group.checked = false;
		}
		if (child.checked) {
			group.totalSize += child.sizeBytes;
		} else {
			group.totalSize -= child.sizeBytes;
		}
		owner.notifyDataSetChanged();
		if (owner.listener != null) {
			owner.listener.onSelectionChanged(child.sizeBytes,
					child.checked, group.category);
		}
	}
}
