package com.drarivik.backupmaster.engine;

import android.graphics.drawable.Drawable;

/**
 * Sent before an item is scanned.
 */
public final class ItemInfo {
	/** Stage: 0 personal, 1 system, 3 apps. */
	public int category;
	/** Item id (apps from 1000 up). */
	public int id;
	public String title;
	public String packageName;
	public Drawable icon;
	/** App class from the app list config: 2 games, 1 apps. */
	public int appCategory;
	public int type;
	public int weight;
}
