/*
 * Binds picture rows from '##'-separated strings. getView reuses or inflates a row, keeps a
 * PictureViewHolder in the view's tag and loads the image through ImageLoader. The holder carries
 * the row's position and picture id, which PictureClickListener reads on a tap and hands to
 * MapCallbacks.openAlbum.
 */
package com.velbevik.view.fragment.trip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.tools.AppSettings;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.fragment.trip.MapCallbacks;
import com.tahiti.R;

import java.util.List;

public final class PictureAdapter extends ArrayAdapter<String> {

	/**
	 * Package-visible so PictureClickListener can call openAlbum on it.
	 */
	final MapCallbacks tripListener;
	private final int slotOne = 1;
	private final int slotTwo = 2;
	private final int slotThree = 3;
	private final int slotFour = 4;

	public PictureAdapter(List<String> items, MapCallbacks listener, Context context) {
		super(context, R.layout.trip_list_fragment_picture_travel_adapter_row, items);
		tripListener = listener;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		PictureViewHolder pictureViewHolder;
		// The holder and click listener are created once per inflated row. Recycled rows reuse
		// both, so only the holder fields change between bindings.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			convertView = inflater.inflate(R.layout.trip_list_fragment_picture_travel_adapter_row, parent, false);
			pictureViewHolder = new PictureViewHolder(convertView, getCount());

			convertView.setTag(pictureViewHolder);
			convertView.setOnClickListener(new PictureClickListener(this, pictureViewHolder));
		} else {
			pictureViewHolder = (PictureViewHolder) convertView.getTag();
		}

		String pictureTravelString = getItem(position);
		if (pictureTravelString != null) {
			String[] s = pictureTravelString.split("##");

			// Only strings with exactly five fields are bound. For example, "x##img##12##text##3"
			// gives picture id 12, image s[1], info text "text" and slot 3; s[0] is not read.
			// Other strings leave the holder with its previous values, and a non-numeric id or
			// slot makes Integer.valueOf throw.
			if (s != null && s.length == 5) {
				pictureViewHolder.pictureId = Integer.valueOf(s[2]);
				pictureViewHolder.position = position;

				int slotID = Integer.valueOf(s[4]);
				String infoText = TextUtils2.emptyIfNull(s[3]);
				
				ImageLoader.load(pictureViewHolder.photoView, s[1], slotID, infoText);
			}
		}

		return convertView;
	}

	final class PictureViewHolder extends RecyclerView.ViewHolder {

		final PositionImageView photoView;
		public int position;
		public int pictureId;

		public PictureViewHolder(View itemView, int adapterSize) {
			super(itemView);
			photoView = itemView.findViewById(R.id.photoIV);

			// obtain layout param and modify
			ViewGroup.LayoutParams rlParams = photoView.getLayoutParams();
			// The width is fixed when the row is inflated, using getCount() at that moment. One
			// item takes the full screen width; more items take the screen width less two margins.
			if (adapterSize == 1) {
				rlParams.width = AppSettings.getInstance(itemView.getContext()).screenWidth;
			} else {
				rlParams.width = AppSettings.getInstance(itemView.getContext()).screenWidth - itemView.getResources().getDimensionPixelSize(R.dimen.dip_margin_left_nav) * 2;
			}
		}
	}
}
