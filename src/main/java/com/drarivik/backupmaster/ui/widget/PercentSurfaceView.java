package com.drarivik.backupmaster.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * Draws the used share of storage as a ring on its own thread. Set up with initSize, initPaint,
 * initBitmap, initShapes and startThread; setPercent and startAnimation then sweep the ring from 0
 * to the percent. Frames are drawn into a bitmap and copied to the surface while it exists.
 */
public class PercentSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private int size = 0;
	private float strokeWidth = 0;
	private Paint trackPaint;
	private Paint usedPaint;
	private Bitmap frame;
	private Canvas frameCanvas;
	private RectF ringBounds;

	private final Object lock = new Object();
	private Thread drawThread;
	private volatile boolean running = false;
	private boolean surfaceReady = false;
	private int percent = 0;
	/** Percent the ring shows now; the thread counts it up to target. */
	private int shown = 0;
	private int target = 0;

	public PercentSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/** The ring fills the smaller side of the size the layout gives in pixels. */
	public final void initSize() {
		ViewGroup.LayoutParams params = getLayoutParams();
		size = Math.max(1, Math.min(params.width, params.height));
		strokeWidth = size / 10f;
	}

	public final void initPaint() {
		trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(strokeWidth);
		trackPaint.setColor(0xFFCFD8DC);
		usedPaint = new Paint(trackPaint);
		usedPaint.setColor(0xFF1E88E5);
	}

	public final void initBitmap() {
		frame = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		frameCanvas = new Canvas(frame);
	}

	public final void initShapes() {
		float inset = strokeWidth / 2;
		ringBounds = new RectF(inset, inset, size - inset, size - inset);
	}

	public final void startThread() {
		running = true;
		drawThread = new Thread(this, "PercentSurfaceView");
		drawThread.start();
	}

	/** Clamped to 0..100; shown at the next startAnimation. */
	public final void setPercent(int value) {
		percent = Math.max(0, Math.min(100, value));
	}

	public final void startAnimation() {
		synchronized (lock) {
			shown = 0;
			target = percent;
			lock.notifyAll();
		}
	}

	@Override
	public void run() {
		while (running) {
			synchronized (lock) {
				while (running && shown > target) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (!running) {
					return;
				}
				drawFrame(shown);
				// one step past target marks the frame for target as drawn
				shown++;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void drawFrame(int value) {
		frameCanvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
		frameCanvas.drawArc(ringBounds, 0, 360, false, trackPaint);
		frameCanvas.drawArc(ringBounds, -90, value * 3.6f, false, usedPaint);
		if (!surfaceReady) {
			return;
		}
		Canvas canvas = getHolder().lockCanvas();
		if (canvas != null) {
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(frame, (canvas.getWidth() - size) / 2f, (canvas.getHeight() - size) / 2f, null);
			getHolder().unlockCanvasAndPost(canvas);
		}
	}

	/** Stops the thread and frees the frame bitmap. */
	public final void release() {
		synchronized (lock) {
			running = false;
			lock.notifyAll();
		}
		if (drawThread != null) {
			try {
				drawThread.join(500);
			} catch (InterruptedException e) {
				// the thread ends on its own once it sees running cleared
			}
			drawThread = null;
		}
		if (frame != null) {
			frame.recycle();
			frame = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (lock) {
			surfaceReady = true;
			// redraw the current value on the new surface
			if (shown > target) {
				shown = target;
				lock.notifyAll();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (lock) {
			surfaceReady = false;
		}
	}
}
