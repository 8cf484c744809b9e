package com.drarivik.backupmaster.engine;

/**
 * Sent when an item of a run starts.
 */
public final class ErrorInfo {
	public int category;
	public int itemId;
}
