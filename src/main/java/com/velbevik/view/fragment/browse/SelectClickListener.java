package com.velbevik.view.fragment.browse;

import android.view.View;

/**
 * Passes the held task to the static LoadDataTask.onSelectClick on click.
 */
final class SelectClickListener implements View.OnClickListener {
	private final GuideBrowserFragment.LoadDataTask owner;

	public SelectClickListener(final GuideBrowserFragment.LoadDataTask owner) { this.owner = owner; }

	@Override
	public final void onClick(final View v) {
		GuideBrowserFragment.LoadDataTask.onSelectClick(this.owner);
	}
}
