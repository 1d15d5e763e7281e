/*
 * Opens the current picture's location on a map, and picks one of three paths. If the point lies
 * inside the selected map's bounding box, it stores the coordinates in the app settings and shows
 * the in-app map. If the point is outside the box but valid, it offers an external maps
 * application. Otherwise it opens a simple locate screen.
 */
package com.velbevik.view.fragment.poidetail.album;

import android.view.View;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.model.AppSection;
import com.velbevik.model.PlaceAction;
import com.velbevik.model.Picture;
import com.velbevik.tools.AppSettings;
import com.velbevik.util.CoordinateValidator;
import com.tahiti.R;

final class LocateClickListener implements View.OnClickListener{
	
	private final PoiPhotoFragment fragment;
	

	public LocateClickListener(PoiPhotoFragment fragment) {
		super();
		this.fragment = fragment;
	}



	@Override
	public final void onClick(View v) {
		// The picture record is found by the current file name; when none matches, the tap does
		// nothing.
		final Picture picture = Picture.findByFileName(SuggestionDao.getInstance(fragment.getContext()), fragment.photoAdapter.getCurrent());
		if(picture != null){
			double longitude = picture.getLongitude();
			double latitude = picture.getLatitude();
			BoundingBox boundingBox = BoundingBox.loadSelectedBounds(SuggestionDao.getInstance(fragment.getContext()));
			// Example: a picture at 48.85, 2.35 inside the selected box saves those two values,
			// then opens the map for the picture's point of interest at the pager's current
			// position.
			if(boundingBox != null && boundingBox.contains(new org.mapsforge.geo.GeoPoint(latitude, longitude))){
				AppSettings.setLatitude(latitude, 1, fragment.getContext());
				AppSettings.setLongitude(longitude, 1, fragment.getContext());
				ActivityNavigator.showMapFragment(picture.poiId, picture.poiPk, true, fragment.photoAdapter.getPosition(), AppSection.LOCATE_POI_PICTURE, fragment.getActivity());
			} else if(CoordinateValidator.isValidCoordinate(latitude, longitude)){
				// The "latitude;longitude" string is the form PoiPhotoFragment.logError splits on
				// ';' under this same tag to build a maps URL.
				ActivityNavigator.showLoadingDialog(R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map, fragment.getString(R.string.Cancel)
						, fragment.getString(R.string.OK)
						, fragment.getString(R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map)
						+ "\n" + fragment.getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__), latitude+";"+longitude,
						fragment.getChildFragmentManager());
			} else {
				// Centres on the bounding-box centre when there is one, otherwise on the picture's
				// coordinates. It zooms one step past the box's maxZoom; without a selected box nothing opens.
				final org.mapsforge.geo.GeoPoint boundingBoxOrigin = BoundingBox.getSelectedCenter(SuggestionDao.getInstance(fragment.getContext()));
				if(BoundingBox.findSelectedBox(SuggestionDao.getInstance(fragment.getContext())) != null)
				ActivityNavigator.openLocateOnMapSimple(boundingBoxOrigin != null ? boundingBoxOrigin.getLatitude() : latitude, 
						boundingBoxOrigin != null ? boundingBoxOrigin.getLongitude() : longitude,
								BoundingBox.findSelectedBox(SuggestionDao.getInstance(fragment.getContext())).maxZoom + 1
								, fragment.photoAdapter.getPosition(), PlaceAction.LOCATION_ON_PICTURE, fragment);
			}
		}
		
	}
}
