package com.drarivik.backupmaster.ui.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Process-wide cache of the ten digit images PercentNumberView draws. load fills it when empty,
 * release frees the bitmaps, and the next load draws them again.
 */
public final class NumberImageCache {
	private static NumberImageCache instance;

	private Bitmap[] digits;

	private NumberImageCache() {
	}

	public static synchronized NumberImageCache getInstance() {
		if (instance == null) {
			instance = new NumberImageCache();
		}
		return instance;
	}

	/** Draws the digits 0..9 once, each on its own bitmap of the same size. */
	public synchronized NumberImageCache load() {
		if (digits != null) {
			return this;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFF37474F);
		paint.setFakeBoldText(true);
		paint.setTextSize(48 * Resources.getSystem().getDisplayMetrics().density);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		int width = (int) Math.ceil(paint.measureText("0"));
		int height = (int) Math.ceil(metrics.descent - metrics.ascent);
		digits = new Bitmap[10];
		for (int i = 0; i < 10; i++) {
			digits[i] = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
			new Canvas(digits[i]).drawText(String.valueOf(i), 0, -metrics.ascent, paint);
		}
		return this;
	}

	/** Returns the image of a digit 0..9, or null when not loaded. */
	public synchronized Bitmap getDigitBitmap(int digit) {
		return digits != null ? digits[digit] : null;
	}

	public synchronized void release() {
		if (digits == null) {
			return;
		}
		for (Bitmap bitmap : digits) {
			bitmap.recycle();
		}
		digits = null;
	}
}
