/*
 * Holds one group header's data and its running selection totals, which the check listeners
 * update. New groups start compact, in select mode 1 (state icon, no checkbox), with showCount on
 * and zero counts and size.
 */
package com.drarivik.backupmaster.activity;

import android.graphics.drawable.Drawable;

public final class GroupItem {
	
	public String name;
	public boolean checked;
	public long totalSize;
	public int checkedCount;
	public int childCount;
	public int failedCount;
	public Drawable icon;
	public boolean compact;
	public int category;
	public int selectMode;
	public boolean showCount;

	public GroupItem(int category, String name, Drawable icon, boolean checked) {
		this.totalSize = 0L;
		this.checkedCount = 0;
		this.childCount = 0;
		this.failedCount = 0;
		this.compact = true;
		this.selectMode = 1;
		this.showCount = true;
		this.category = category;
		this.name = name;
		this.checked = checked;
		this.icon = icon;
	}

}
