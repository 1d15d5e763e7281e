/*
 * Decides what the locate button does for the current picture. A valid location inside the
 * selected map box is stored as the map position and shown through updateSelection. A real
 * location outside the box prompts to open it in an external maps app. A missing location opens
 * LocateOnMapActivity so the user can place the picture, and the choice returns as request 304.
 */
package com.velbevik.view.fragment.note;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.model.PlaceAction;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.model.Picture;
import com.velbevik.tools.AppSettings;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.map.LocateOnMapActivity;
import com.tahiti.R;

final class LocateOnMapClickListener implements View.OnClickListener {
    
    private final FullScreenPictureFragment fragment;

    public LocateOnMapClickListener(FullScreenPictureFragment fragment) {
        this.fragment = fragment;
    }

	@Override
    public final void onClick(View view) {
		// Nothing happens when the current picture can't be found.
		Picture currentPicture = fragment.findPicture((String)fragment.pictureNavigator.getCurrent());
		if(currentPicture != null) {
			double lon = currentPicture.getLongitude();
			double lat = currentPicture.getLatitude();
			BoundingBox bbox = BoundingBox.findSelectedBox(SuggestionDao.getInstance(fragment.getContext()));
			// The location is shown in place only when the coordinate is valid and a selected map
			// box contains it. Without a selected box, each located picture falls through to the
			// external-maps prompt.
			boolean locateOnMap = CoordinateValidator.isValidCoordinate(lat, lon) && bbox != null && bbox.contains(new org.mapsforge.geo.GeoPoint(lat, lon));
			if(locateOnMap) {
				AppSettings.setLatitude(lat, 1, fragment.getContext());
				AppSettings.setLongitude(lon, 1, fragment.getContext());
				fragment.updateSelection(fragment.pictureNavigator.getPosition(), currentPicture);
			} else if(lat != -500d && lon != -500d && (lat != 0 || lon != 0)) {
				// location outside the map: offer to open it in an external maps application
				ActivityNavigator.showLoadingDialog(R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map, 
						fragment.getString(R.string.Cancel), 
						fragment.getString(R.string.OK), 
						fragment.getString(R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map) + "\n" 
								+ fragment.getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
				lat + ";" + lon, fragment.getChildFragmentManager());
			} else if((lat == -500d && lon == -500d) || (lat == 0 && lon == 0)) {
				// no location yet: let the user pick one, starting at the city center
				org.mapsforge.geo.GeoPoint center = BoundingBox.getSelectedCenter(SuggestionDao.getInstance(fragment.getContext()));
				// The picker opens at the selected box's center, or at the picture's own
				// coordinates when there is no center. It uses one zoom level above the box's
				// maximum when a box exists.
				double centerLatitude = center != null ? center.getLatitude() : lat;
				double centerLongitude = center != null ? center.getLongitude() : lon;
				Integer zoom = bbox != null ? bbox.maxZoom + 1 : null;
				int position = fragment.pictureNavigator.getPosition();
				PlaceAction mode = PlaceAction.LOCATION_ON_PICTURE;
				FragmentActivity activity = fragment.getActivity();
				Intent intent = new Intent(activity, LocateOnMapActivity.class);
				Bundle bundle = new Bundle();
				bundle.putDouble("center_latitude_key", centerLatitude);
				bundle.putDouble("center_longitude_key", centerLongitude);
				if(zoom != null) bundle.putInt("com.velbevik.osm.views.zoom", zoom);
				bundle.putString("MODE_KEY", mode.toString());
				bundle.putInt("c_s_picture", position);
				intent.putExtras(bundle);
				// Request code 304 is the one FullScreenPictureFragment.onActivityResult checks to
				// apply the picked location. A pair with only one value at -500 matches none of
				// the three branches, so the click does nothing.
				ActivityNavigator.startActivityForResultCode(304, intent, false, activity);
			}
		}
    }
}
