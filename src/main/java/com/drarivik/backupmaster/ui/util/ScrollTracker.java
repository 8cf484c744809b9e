package com.drarivik.backupmaster.ui.util;

import android.os.SystemClock;

/**
 * Remembers when the last progress step ran, so each step moves by the time that really passed
 * and not by the number of ticks.
 */
public final class ScrollTracker {
	private long lastTime = 0;

	public void reset() {
		lastTime = 0;
	}

	/**
	 * Milliseconds since the previous call; the first call after reset counts as one tick of 50 ms.
	 */
	long elapsed() {
		long now = SystemClock.uptimeMillis();
		long elapsed = lastTime == 0 ? 50 : now - lastTime;
		lastTime = now;
		return elapsed;
	}
}
