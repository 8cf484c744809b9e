/*
 * Shows a one- or two-digit percentage from cached digit bitmaps plus a suffix image, and can
 * count up to a target. setMaxValue sets the target. startAnimation posts to a handler on the
 * thread that built the view, which steps currentValue and invalidates every 25 ms. onDraw paints
 * only after a pre-draw listener has seen a non-zero size and loaded the suffix. release frees the
 * digit cache and the suffix bitmap.
 */
package com.drarivik.backupmaster.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.ui.util.DisplayUtil;
import com.drarivik.backupmaster.ui.util.NumberImageCache;

public class PercentNumberView extends View {
	private PaintFlagsDrawFilter drawFilter;
	private Paint paint;

	private NumberImageCache digitImages;
	private final int maxDisplay = 99;

	private float scale;
	private float baselineOffset = 0;
	private float numberWidth = 0;

	Bitmap suffixBitmap = null;
	boolean ready = false;
	int maxValue = 0;
	public int currentValue = 0;

	private Handler animHandler;

	public PercentNumberView(Context context, AttributeSet attrs) {
		super(context, attrs);

		scale = 1f;

		animHandler = new Handler() {
			// Kept in the handler, so a start request during a running count is ignored and only a
			// finished count can be restarted from 1.
			public boolean animating = false;

			@Override
			public final void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					if(!animating) {
						currentValue = 1;
						animating = true;
						this.sendEmptyMessage(1);
					}
					break;

				case 1:
					// Doubles while doubling stays under the target, then jumps to three below it
					// and counts up by one, so the ending slows. Target 50 from 1 shows 2, 4, 8,
					// 16, 32, 47, 48, 49, 50.
					if (currentValue * 2 < maxValue) {
						currentValue = currentValue * 2;
					} else {
						if (maxValue - currentValue <= 3) {
							currentValue = currentValue + 1;
						} else {
							currentValue = maxValue - 3;
						}
					}

					// Keeps small targets exact: with target 1, the step from 1 gives 2, which is
					// clamped back to 1.
					if (currentValue >= maxValue) {
						currentValue = maxValue;
					}

					invalidate();

					animating = (currentValue < maxValue);
					if (animating) {
						this.sendEmptyMessageDelayed(1, 25);
					}

					break;

				default:
					break;
				}
			}
		};

		this.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public final boolean onPreDraw() {

				// Waits for a pass with a real size before loading the suffix; returning true lets
				// every draw go ahead.
				if (!ready) {
					float measuredHeight = getMeasuredHeight();
					float measuredWidth = getMeasuredWidth();
					if ((measuredHeight <= 0.0f) || (measuredWidth <= 0.0f)) {
						return true;
					}

					if (suffixBitmap == null) {
						suffixBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.clench_grayscale_len_suffix);
					}

					ready = true;
				}
				return true;
			}
		});

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		digitImages = NumberImageCache.getInstance().load();
	}

	public final void setMaxValue(int value) {

		// Clamps to 1 through 99 so the value always fits in two digit images.
		if (value <= 0) {
			value = 1;
		} else if (value > maxDisplay) {
			value = maxDisplay;
		}

		this.maxValue = value;
	}

	public final void startAnimation() {
		animHandler.sendEmptyMessage(0);
	}

	private int getTensDigit() {
		// -1 stands for a single-digit value with no tens image.
		return currentValue > 9 ? (currentValue / 10) : -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (!this.ready) {
			return;
		}

		Bitmap tensBitmap = null;
		Bitmap unitsBitmap = null;
		
		int separator = 8;

		canvas.save();
		canvas.setDrawFilter(drawFilter);

		// The origin becomes the anchor point: in two-digit mode the tens image goes left of it
		// and the units and suffix right of it, while a single digit is centred on it.
		canvas.translate((getMeasuredWidth() - numberWidth) / 2.0f + numberWidth, (getMeasuredHeight() / 2) + baselineOffset);
		canvas.scale(scale, scale);

		if (getTensDigit() > 0) {
			tensBitmap = digitImages.getDigitBitmap(getTensDigit());
		}

		unitsBitmap = digitImages.getDigitBitmap(currentValue % 10);

		if (tensBitmap != null && unitsBitmap != null) {

			// The 8 px gap before the units digit is kept only when that digit is 4. A tens digit
			// of 1 is moved a further 11 dip left.
			if ((currentValue % 10) != 4) {
				separator = 0;
			}

			int offsetX = (getTensDigit() == 1) ? DisplayUtil.dipToPx(getContext(), 11.0f) : 0;

			canvas.drawBitmap(tensBitmap, -tensBitmap.getWidth() - separator - offsetX, -(tensBitmap.getHeight() / 2.0f), paint);

			canvas.drawBitmap(unitsBitmap, 0, -(tensBitmap.getHeight() / 2.0f), paint);

			if (suffixBitmap != null) {
				canvas.drawBitmap(suffixBitmap, unitsBitmap.getWidth(), -(tensBitmap.getHeight() / 2.0f), paint);
			}

		} else if (unitsBitmap != null) {
			if (tensBitmap == null) {
				// A lone 1 is shifted 8 px left; other single digits use no shift.
				if ((currentValue % 10) != 1) {
					separator = 0;
				}
				if (suffixBitmap != null) {
					canvas.drawBitmap(suffixBitmap, unitsBitmap.getWidth() / 2, -(unitsBitmap.getHeight() / 2.0f), paint);
				}
				canvas.drawBitmap(unitsBitmap, -(unitsBitmap.getWidth() / 2) - separator, -(unitsBitmap.getHeight() / 2.0f), paint);
			}
		}

		canvas.restore();
	}

	/**
	 * After this, suffixBitmap is null, so onDraw draws no suffix.
	 */
	public final void release() {
		digitImages.release();
		if (suffixBitmap != null) {
			suffixBitmap.recycle();
			suffixBitmap = null;
		}
	}
}
