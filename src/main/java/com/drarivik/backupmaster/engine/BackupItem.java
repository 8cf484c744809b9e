package com.drarivik.backupmaster.engine;

import java.util.concurrent.Semaphore;

/**
 * Result of one item of a run. A removal passes its semaphore, which the receiver releases once
 * it has shown the result.
 */
public final class BackupItem {
	public boolean success;
	public int category;
	public int itemId;
	public Semaphore semaphore;
}
