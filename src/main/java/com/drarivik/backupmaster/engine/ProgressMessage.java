package com.drarivik.backupmaster.engine;

/**
 * Counts of one statistics stage: 0 contacts, 1 SMS, 2 apps.
 */
public final class ProgressMessage {
	public int stage;
	public long newCount;
	public long localCount;
}
