package com.drarivik.backupmaster.activity;

import android.graphics.drawable.Drawable;

public final class ChildItem {
	
	public String name;
	public boolean checked;
	public String path;
	public String detail;
	public long sizeBytes;
	public long label;
	public boolean visible;
	public int type;
	public Drawable icon;
	public String unit;
	public long modifiedTime;
	public long otherSize;
	public long itemCount;
	public boolean selectable;
	public int flagOne;
	public int flagTwo;
	public int flagThree;
	public int state;

	/**
	 * New items start checked, selectable, visible and in state 0, so the checkbox is shown. A
	 * modifiedTime of 0 means no backup date is displayed.
	 */
	public ChildItem(String name, String path, Drawable icon, int type) {
		this.name = "";
		this.checked = true;
		this.path = "";
		this.detail = "";
		this.sizeBytes = 0L;
		this.label = 0L;
		this.visible = true;
		this.type = 0;
		this.icon = null;
		this.unit = "";
		this.modifiedTime = 0L;
		this.otherSize = 0L;
		this.itemCount = 0L;
		this.selectable = true;
		this.flagOne = 0;
		this.flagTwo = 0;
		this.flagThree = 0;
		this.state = 0;
		this.name = name;
		this.path = path;
		this.type = type;
		this.icon = icon;
	}

}
