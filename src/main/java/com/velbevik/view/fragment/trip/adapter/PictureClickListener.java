/*
 * Forwards a tap on a picture row to the adapter's MapCallbacks.openAlbum. It reads the holder's
 * position and picture id at click time, so a recycled row reports its latest binding.
 */
package com.velbevik.view.fragment.trip.adapter;

import android.view.View;

final class PictureClickListener implements View.OnClickListener {

	private final PictureAdapter adapter;
	private final PictureAdapter.PictureViewHolder holder;

	public PictureClickListener(PictureAdapter pictureTravelAdapter, PictureAdapter.PictureViewHolder pictureViewHolder) {
		adapter = pictureTravelAdapter;
		holder = pictureViewHolder;
	}

	@Override
	public final void onClick(View view) {
		adapter.tripListener.openAlbum(holder.position, holder.pictureId);
	}
}
