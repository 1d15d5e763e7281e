package com.velbevik.view.fragment.browse;

import android.view.View;

/**
 * Passes the held task to the static LoadDataTask.onDismissClick on click.
 */
final class DismissClickListener implements View.OnClickListener {
	private final GuideBrowserFragment.LoadDataTask owner;

	public DismissClickListener(final GuideBrowserFragment.LoadDataTask owner) { this.owner = owner; }

	@Override
	public final void onClick(final View v) { GuideBrowserFragment.LoadDataTask.onDismissClick(this.owner); }
}
