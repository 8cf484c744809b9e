/*
 * Overrides setVisibility so that becoming VISIBLE starts an endless one-second linear spin about
 * the view's centre. Any other visibility clears the spin.
 */
package com.drarivik.backupmaster.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * Item state icon that keeps turning while it is shown, for the item being worked on.
 */
public class AnimImageView extends ImageView {

	public AnimImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public AnimImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public AnimImageView(Context context) {
		super(context);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			// Without this check, repeated VISIBLE calls would restart the spin mid-turn.
			if (getAnimation() == null) {
				// RELATIVE_TO_SELF with 0.5f puts the pivot at the view's own centre, whatever its
				// size.
				RotateAnimation rotate = new RotateAnimation(0, 360,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				rotate.setDuration(1000);
				rotate.setInterpolator(new LinearInterpolator());
				rotate.setRepeatCount(Animation.INFINITE);
				startAnimation(rotate);
			}
		} else {
			// This also drops the animation reference, so the next VISIBLE call builds a fresh
			// rotation.
			clearAnimation();
		}
	}
}
