package com.drarivik.backupmaster.engine;

/**
 * Sent when the scan of a category ends.
 */
public final class ResultInfo {
	public int category;
	public int itemCount;
}
