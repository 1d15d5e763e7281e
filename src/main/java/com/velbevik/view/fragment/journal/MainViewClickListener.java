/*
 * Sends taps on FabMenu sub-items to JournalMainFragment.handleItemClick, passing the tapped view
 * so the handler can tell the items apart.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

import com.velbevik.view.component.FabMenu;

final class MainViewClickListener implements FabMenu.FabMenuItemListener {

	private final JournalMainFragment fragment;
	public MainViewClickListener(JournalMainFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onItemClicked(View subActionItem) {
		JournalMainFragment.handleItemClick(fragment, subActionItem);
	}
	
}
