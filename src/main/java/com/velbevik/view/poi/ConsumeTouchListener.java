package com.velbevik.view.poi;

import android.view.MotionEvent;
import android.view.View;

/**
 * Stateless, so the single INSTANCE is shared. Returning true marks every touch handled.
 */
final class ConsumeTouchListener implements View.OnTouchListener {

	public static final ConsumeTouchListener INSTANCE = new ConsumeTouchListener();

	public ConsumeTouchListener() {
		super();
	}

	// Consumes every touch so it does not reach the views below.
	@Override
	public final boolean onTouch(final View view, final MotionEvent event) {
		return true;
	}

}
