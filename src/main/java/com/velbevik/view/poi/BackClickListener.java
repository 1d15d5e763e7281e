/*
 * Forwards a click on the view it is attached to into the given activity's exitFlow method.
 */
package com.velbevik.view.poi;

import android.view.View;

final class BackClickListener implements View.OnClickListener {

	private final BaseBrowsePoiActivity activity;

	public BackClickListener(BaseBrowsePoiActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(final View view) {
		activity.exitFlow();
	}
}
