package com.drarivik.backupmaster.utils;

import android.widget.ImageView;

/**
 * The views an IndicatorController drives. The scan screens fill dot1 to dot3; the storage pages
 * fill the four bar images. Each controller method touches only its own group.
 */
public final class IndicatorViews {
	/** The three scan dots, left to right. */
	public ImageView dot1;
	public ImageView dot2;
	public ImageView dot3;

	/** The bar's fill; its drawable is clipped by the image level. */
	public ImageView percentImage;
	/** The cap on top of the empty bar, shown until the bar is full. */
	public ImageView whiteTopImage;
	/** The cap riding on the fill line, shown once the fill is above 0. */
	public ImageView redTopImage;
	/** The empty bar; its height is the bar's full scale. */
	public ImageView backgroundImage;
}
