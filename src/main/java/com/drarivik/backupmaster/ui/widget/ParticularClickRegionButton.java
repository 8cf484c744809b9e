/*
 * Button that responds only to presses starting in the middle five-sevenths of its width. A press
 * landing in the outer seventh on either side is flagged, and every later event of that gesture is
 * consumed without reaching Button. Such a gesture neither highlights nor clicks the button.
 */
package com.drarivik.backupmaster.ui.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class ParticularClickRegionButton extends Button {

	private boolean ignoreTouch = false;

	public ParticularClickRegionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public ParticularClickRegionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ParticularClickRegionButton(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Returning true for swallowed events keeps the gesture coming here, so its UP or CANCEL
		// can clear the flag.
		boolean result = true;

		switch (MotionEventCompat.getActionMasked(event)) {
		case MotionEvent.ACTION_DOWN:

			// For a 700 px wide button, presses at x below 100 or above 600 are ignored.
			float position = event.getX();

			// touches in the outer seventh on either side are swallowed until the gesture ends
			if ((position < getWidth()/7.0) || (position > getWidth()*6/7.0) ) {
				ignoreTouch = true;
			} else {
				result = super.onTouchEvent(event);
			}

			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (ignoreTouch) {
				ignoreTouch = false;
			} else {
				result = super.onTouchEvent(event);
			}
			break;
		default:
			if (!ignoreTouch) {
				result = super.onTouchEvent(event);
			}
			break;
		}

		return result;
	}
}
