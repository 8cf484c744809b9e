package com.drarivik.backupmaster.engine;

/**
 * Sent after an item is scanned, with what was found.
 */
public final class ItemDetail {
	/** Stage: 0 personal, 1 system, 3 apps. */
	public int category;
	public int id;
	public String summary;
	public String path;
	public String key;
	public long count;
	public long size;
	public boolean selected;
	public String description;
	public long sourceSize;
	public long modifiedTime;
	/** Backed-up count (the data size for apps). */
	public long otherSize;
	/** Count not yet backed up. */
	public long itemCount;
	public boolean selectable;
	/** App class from the app list config: 2 games, 1 apps. */
	public int appCategory;
}
