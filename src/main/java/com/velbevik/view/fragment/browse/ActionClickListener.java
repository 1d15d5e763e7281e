package com.velbevik.view.fragment.browse;

import android.view.View;

/**
 * Forwards the click to the owner's navigateBack() and holds a strong reference to it.
 */
final class ActionClickListener implements View.OnClickListener {
	private final GuideBrowserFragment owner;

	public ActionClickListener(final GuideBrowserFragment owner) { this.owner = owner; }

	@Override
	public final void onClick(final View v) { this.owner.navigateBack(); }
}
