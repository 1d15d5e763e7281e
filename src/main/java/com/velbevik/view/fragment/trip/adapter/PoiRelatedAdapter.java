/*
 * Binds related-POI rows from '##'-separated strings into PoiDescriptionFragment.PoiRowHolder
 * views, reusing the holder kept in each row's tag. Each row's PoiRelatedClickListener reads the
 * holder's id, position and sort order to open the POI pager.
 */
package com.velbevik.view.fragment.trip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velbevik.tools.TextUtils2;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.poi2.PoiDescriptionFragment;
import com.velbevik.view.fragment.trip.MapCallbacks;
import com.tahiti.R;

import java.util.List;

public final class PoiRelatedAdapter extends ArrayAdapter<String> {

	/**
	 * Read by PoiRelatedClickListener when a row is tapped.
	 */
	final MapCallbacks tripFragment;

	public PoiRelatedAdapter(List<String> items, MapCallbacks listener, Context context) {
		super(context, R.layout.trip_list_fragment_poi_related, items);
		tripFragment = listener;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		PoiDescriptionFragment.PoiRowHolder poiRowHolder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			convertView = inflater.inflate(R.layout.trip_list_fragment_poi_related, parent, false);
			poiRowHolder = new PoiDescriptionFragment.PoiRowHolder(convertView);

			convertView.setTag(poiRowHolder);
			convertView.setOnClickListener(new PoiRelatedClickListener(this, poiRowHolder));
		} else {
			poiRowHolder = (PoiDescriptionFragment.PoiRowHolder) convertView.getTag();
		}

		String poiRelatedString = getItem(position);
		if (!TextUtils2.isBlank(poiRelatedString)) {

			String[] s = poiRelatedString.split("##");
			// Blank strings, and strings without exactly seven fields, leave the row as it was
			// last bound. s[0] is the row id, s[1] the symbol, s[2] the title, s[4] the sort
			// order, and s[5] and s[6] the image arguments; s[3] is not read.
			if (s.length == 7) {
				String pictureUrl = s[6];

				poiRowHolder.rowId = Integer.parseInt(s[0]);
				poiRowHolder.position = position;
				poiRowHolder.sortOrder = Integer.parseInt(s[4]);

				poiRowHolder.titleView.setText(s[2]);
				poiRowHolder.photoView.symbol = s[1];

				// A blank URL, or "_none_" in any letter case, clears the bitmap, so a recycled
				// row does not keep another POI's picture.
				if (!TextUtils2.isBlank(pictureUrl) && !"_none_".equalsIgnoreCase(pictureUrl)) {
					ImageLoader.load(poiRowHolder.photoView, pictureUrl, Integer.parseInt(s[5]));
				} else {
					poiRowHolder.photoView.setImageBitmap(null);
				}
			}
		}

		return convertView;
	}
}
