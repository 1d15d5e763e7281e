package com.velbevik.view.fragment.browse;

import android.view.View;

/**
 * Passes the held task to the static LoadDataTask.openOverview on click.
 */
final class DismissClickListener implements View.OnClickListener {
	private final LoadDataTask owner;

	public DismissClickListener(final LoadDataTask owner) { this.owner = owner; }

	@Override
	public final void onClick(final View v) { LoadDataTask.openOverview(this.owner); }
}
