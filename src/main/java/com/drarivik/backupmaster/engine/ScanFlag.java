/*
 * Wraps a single finished flag so it can be shared and set by reference.
 */
package com.drarivik.backupmaster.engine;

public final class ScanFlag {
	public boolean finished;
}
