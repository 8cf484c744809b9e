/*
 * Holds one list row's data: the adapter reads its name, icon, size, state and status fields, and
 * the check listeners update checked. New items start checked, selectable, in state 0 (checkbox
 * shown), with empty path and unit and zero sizes and counts.
 */
package com.drarivik.backupmaster.activity;

import android.graphics.drawable.Drawable;

public final class ChildItem {
	
	public String name;
	public boolean checked;
	public String packageName;
	public String path;
	public long sizeBytes;
	public long count;
	public boolean visible;
	public int type;
	public Drawable icon;
	public String unit;
	public long modifiedTime;
	public long otherSize;
	public long itemCount;
	public boolean selectable;
	public int appCategory;
	public int appType;
	public int weight;
	public int state;

	public ChildItem(String name, String packageName, Drawable icon, int type) {
		this.checked = true;
		this.path = "";
		this.sizeBytes = 0L;
		this.count = 0L;
		this.visible = true;
		this.unit = "";
		// A modifiedTime of 0 makes the adapter hide the date information.
		this.modifiedTime = 0L;
		this.otherSize = 0L;
		this.itemCount = 0L;
		this.selectable = true;
		this.appCategory = 0;
		this.appType = 0;
		this.weight = 0;
		this.state = 0;
		this.name = name;
		this.packageName = packageName;
		this.type = type;
		this.icon = icon;
	}

}
