package com.drarivik.backupmaster.utils;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.drarivik.backupmaster.R;

/**
 * Drives an IndicatorViews set: the three scan dots through updateProgress, or the storage
 * percent bar through init, setPercent and startAnimation.
 */
public final class IndicatorController {
	private final IndicatorViews views;
	/** Target of the bar, 0..100. */
	private int percent = 0;
	/** What the bar shows now; the animation counts it up to percent. */
	int shownPercent = 0;

	private final Handler animHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			// Steps of 4 every 20ms, so a full bar takes half a second.
			showLevel(Math.min(percent, shownPercent + 4));
			if (shownPercent < percent) {
				sendEmptyMessageDelayed(0, 20);
			}
		}
	};

	public IndicatorController(IndicatorViews views) {
		this.views = views;
	}

	/**
	 * Lights one dot per third reached, the first from the start. For example, 0 lights dot1,
	 * 40 lights dot1 and dot2, 70 and above light all three.
	 */
	public final void updateProgress(int progress) {
		int lit = Math.min(3, 1 + progress * 3 / 100);
		views.dot1.setImageResource(R.drawable.scan_dot_on);
		views.dot2.setImageResource(lit >= 2 ? R.drawable.scan_dot_on : R.drawable.scan_dot_off);
		views.dot3.setImageResource(lit >= 3 ? R.drawable.scan_dot_on : R.drawable.scan_dot_off);
	}

	/** Empties the bar. */
	public final void init() {
		animHandler.removeMessages(0);
		percent = 0;
		showLevel(0);
	}

	/** Shows the value at once, clamped to 0..100; startAnimation then counts up to it. */
	public final void setPercent(int value) {
		percent = Math.max(0, Math.min(100, value));
		showLevel(percent);
	}

	/** Grows the bar from empty to the last percent set. */
	public final void startAnimation() {
		animHandler.removeMessages(0);
		showLevel(0);
		animHandler.sendEmptyMessage(0);
	}

	private void showLevel(int level) {
		shownPercent = level;
		// The fill is a clip drawable: level 10000 shows all of it.
		views.percentImage.setImageLevel(level * 100);
		views.whiteTopImage.setVisibility(level < 100 ? View.VISIBLE : View.INVISIBLE);
		views.redTopImage.setVisibility(level > 0 ? View.VISIBLE : View.INVISIBLE);
		// The red cap sits at the top of the bar and moves down to the fill line.
		views.redTopImage.setTranslationY(views.backgroundImage.getHeight() * (100 - level) / 100f);
	}
}
