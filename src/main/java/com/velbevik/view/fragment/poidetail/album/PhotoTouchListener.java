/*
 * Forwards each touch on the photo to the fragment's gesture detector; the detector's result
 * decides whether the touch is consumed.
 */
package com.velbevik.view.fragment.poidetail.album;

import android.view.MotionEvent;
import android.view.View;

final class PhotoTouchListener implements View.OnTouchListener{

	private final PoiPhotoFragment fragment;

	public PhotoTouchListener(PoiPhotoFragment fragment) {
		super();
		this.fragment = fragment;
	}
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		return fragment.gestureDetector.onTouchEvent(event);
	}
}
