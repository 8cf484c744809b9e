package com.drarivik.backupmaster.ui.util;

/**
 * Moves a progress bar that has no real progress to show. Each step eases the percentage from
 * base towards limit, a fraction of the remaining distance per second, and at least one pixel of
 * the bar while the limit is not reached.
 */
public final class ProgressAnimator {
	// The share of the remaining distance covered in one second.
	private static final float RATE_PER_SECOND = 0.6f;

	private ProgressAnimator() {
	}

	/**
	 * Returns the new pixel offset of the bar and writes its percentage to state. For example, at
	 * 40% with limit 60 and 50 ms elapsed the bar moves to 40.6%.
	 */
	public static int step(int offset, int width, float base, ScrollState state, float limit,
			ScrollTracker tracker) {
		float current = state.position < base ? base : state.position;
		float share = tracker.elapsed() / 1000.0f * RATE_PER_SECOND;
		if (share > 1.0f) {
			share = 1.0f;
		}
		float next = current + (limit - current) * share;
		if (width > 0) {
			int pixels = (int) (width * next / 100.0f);
			if (pixels <= offset && next < limit) {
				pixels = offset + 1;
				next = Math.min(limit, pixels * 100.0f / width);
			}
			offset = pixels;
		}
		if (next > state.position) {
			state.position = next;
		}
		return offset;
	}
}
