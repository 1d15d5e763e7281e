package com.velbevik.view.fragment.browse;

import android.view.View;

/**
 * Passes the held task to the static LoadDataTask.openTourList on click.
 */
final class SelectClickListener implements View.OnClickListener {
	private final LoadDataTask owner;

	public SelectClickListener(final LoadDataTask owner) { this.owner = owner; }

	@Override
	public final void onClick(final View v) {
		LoadDataTask.openTourList(this.owner);
	}
}
