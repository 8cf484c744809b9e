package com.drarivik.backupmaster.ui.util;

/**
 * The percentage a stepped progress bar has reached, written by ProgressAnimator.step and read by
 * the screen that draws the bar.
 */
public final class ScrollState {
	public float position = 0.0f;
}
