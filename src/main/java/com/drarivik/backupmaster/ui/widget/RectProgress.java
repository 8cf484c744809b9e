/*
 * Keeps a percent clamped to 0..100. On each draw it fills a full-height rectangle from the left
 * edge to that share of the width. setProgress invalidates the view so the new value is drawn.
 */
package com.drarivik.backupmaster.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.drarivik.backupmaster.R;

/**
 * A flat bar filled from the left edge to the given percentage.
 */
public class RectProgress extends View {

	private float progress = 0.0f;
	private final Paint paint = new Paint();

	public RectProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The fill colour is read once from resources, and every constructor passes through here.
		paint.setColor(context.getResources().getColor(R.color.rect_progress_color));
	}
	public RectProgress(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public RectProgress(Context context) {
		this(context, null, 0);
	}

	/**
	 * Percent from 0 to 100; values outside are clamped.
	 */
	public void setProgress(float progress) {
		// For example, 150 becomes 100 and -5 becomes 0, so the bar never overruns the view or
		// draws backwards.
		this.progress = Math.max(0.0f, Math.min(100.0f, progress));
		invalidate();
	}

	public float getProgress() {
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// For example, with a width of 200 px and progress 37.5, the right edge is 200 × 37.5 /
		// 100 = 75 px.
		canvas.drawRect(0, 0, getWidth() * progress / 100.0f, getHeight(), paint);
	}
}
