/*
 * Forwards a selection from the list adapter to its SelectionListDialog, casting the callback's
 * data to ItemInfo.
 */
package com.velbevik.view.fragment.dialog;

import com.velbevik.view.fragment.recycler.adapter.ItemSelectedCallback;
import com.velbevik.view.item.ItemInfo;

final class SelectionListener implements ItemSelectedCallback {

	private final SelectionListDialog owner;

	@Override
	public final void onItemSelected(Object data) {
		owner.onItemSelected((ItemInfo) data);
	}

	public SelectionListener(SelectionListDialog owner) {
		this.owner = owner;
	}

}
