/*
 * Animates host.content from its current height to the collapsed_content_height dimension over 400
 * ms, one step per posted frame, then calls host.onAnimationFinished. start must run first, to
 * record the start time and fix the layout params.
 */
package com.drarivik.backupmaster.activity;

import android.os.SystemClock;
import android.widget.LinearLayout;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.backupmaster.R;

// Shrinks the host's content view towards a fixed height over the given duration
final class CollapseAnimator implements Runnable {
	private float duration;

	private int collapsedHeight;

	private long startTime;

	final CollapseController host;
	
	public void start() {
		this.startTime = SystemClock.uptimeMillis();
		this.collapsedHeight = BackupMasterApplication.appContext.getResources().getDimensionPixelSize(R.dimen.collapsed_content_height);
		// Zero weight and margins with an explicit height make LinearLayout use the height set on
		// each step.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.host.content.getLayoutParams();
		params.topMargin = 0;
		params.bottomMargin = 0;
		params.weight = 0.0f;
		params.height = this.host.content.getHeight();
		this.host.content.setLayoutParams(params);
		this.host.content.post(this);
	}

	private void setProgress(float progress) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.host.content.getLayoutParams();
		// Each step removes a fraction of the remaining gap from the current height, e.g. height
		// 1000, target 200 and progress 0.5 give 600; at progress 1 it lands exactly on the
		// target.
		params.height -= (int) ((params.height - this.collapsedHeight) * progress);
		this.host.content.setLayoutParams(params);
	}

	@Override
	public void run() {
		float progress = ((float) SystemClock.uptimeMillis() - this.startTime) / duration;
		if (progress >= 1.0f) {
			setProgress(1.0f);
			this.host.onAnimationFinished();
		} else {
			setProgress(progress);
			// The next frame is due one frame time (16 ms) later.
			this.host.content.postDelayed(this, 16);
		}
	}
	
	CollapseAnimator(CollapseController controller) {
		host = controller;
		duration = 400.0F;
		collapsedHeight = 0;
	}

}
