package com.velbevik.view.fragment.expense;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * Makes the preview bitmap visible on the UI thread
 */
final class BitmapPreviewRunnable implements Runnable {

	private final Bitmap bitmap;
	private final ExpenseEditFragment fragment;

	/**
	 * Constructor with field setting
	 * 
	 * @param fragment the fragment
	 * @param bitmap the bitmap
	 */
	public BitmapPreviewRunnable(ExpenseEditFragment fragment, Bitmap bitmap) {
		super();
		this.fragment = fragment;
		this.bitmap = bitmap;
	}

	@Override
	public final void run() {
		// Must run on the UI thread. Null views mean onDestroy already ran, so each is checked
		// before it is touched.
		if (fragment.waitingView != null) {
			fragment.waitingView.setVisibility(View.GONE);
		}
		if (fragment.thumbnailView != null && bitmap != null) {
			fragment.thumbnailView.setVisibility(View.VISIBLE);
			fragment.thumbnailView.setImageDrawable(new BitmapDrawable(fragment.getResources(), bitmap));
		}
	}
}
