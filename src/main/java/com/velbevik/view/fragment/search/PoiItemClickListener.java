/*
 * Forwards a tap on a POI result row to the search host, passing the row's POI id, its adapter
 * position, its subject id and the fragment's current query.
 */
package com.velbevik.view.fragment.search;

import android.view.View;

final class PoiItemClickListener implements View.OnClickListener {

	final PoiSearchFragment.PoiViewHolder holder;

	public PoiItemClickListener(PoiSearchFragment.PoiViewHolder holder) {
		this.holder = holder;
	}

	@Override
	public final void onClick(final View v) {
		SearchFragment.SearchActionListener host = this.holder.owner.getSearchHost();

		int position = this.holder.getAdapterPosition();

		host.onPoiSelected(this.holder.poiId, position, this.holder.subjectId, this.holder.owner.query);

	}
}
