/*
 * Sends every touch on the photo view to the owning fragment's gesture detector, and reports the
 * touch consumed when the detector does.
 */
package com.velbevik.view.fragment.vcc.album;

import android.view.MotionEvent;
import android.view.View;

final class PhotoTouchForwarder implements View.OnTouchListener {

	private final PictureFullScreenFragment owner;

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		return owner.gestureDetector.onTouchEvent(event);
	}

	public PhotoTouchForwarder(PictureFullScreenFragment owner) {
		this.owner = owner;
	}
}
