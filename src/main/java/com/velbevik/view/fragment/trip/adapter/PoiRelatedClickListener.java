/*
 * Forwards a tap on a related-POI row to openPoiPager with the row id, adapter position and sort
 * order. These are read from the holder at click time, so recycled rows report their current
 * binding.
 */
package com.velbevik.view.fragment.trip.adapter;

import android.view.View;

import com.velbevik.view.fragment.poi2.PoiDescriptionFragment;

final class PoiRelatedClickListener implements View.OnClickListener {

	private final PoiRelatedAdapter adapter;
	private final PoiDescriptionFragment.PoiRowHolder holder;

	public PoiRelatedClickListener(PoiRelatedAdapter poiRelatedAdapter, PoiDescriptionFragment.PoiRowHolder poiRowHolder) {
		adapter = poiRelatedAdapter;
		holder = poiRowHolder;
	}

	@Override
	public final void onClick(View view) {
		adapter.tripFragment.openPoiPager(holder.rowId, holder.position, holder.sortOrder);
	}
}
