/*
 * Shows every media journal entry as a marker on a Google map. loadInBackground turns each entry
 * into MarkerOptions whose comma-separated snippet carries the entry's fields. onDataLoaded places
 * those markers and frames the camera, or centers on the saved selected bounds when there are
 * none. The info window adapter decodes the snippet to show either a subject balloon or a picture
 * preview. boundsBuilder and singleMarker keep the last framing so onStateChanged can repeat it,
 * and initLocationListener refreshes the banner counts and schedules a reload one second later.
 */
package com.velbevik.view.fragment.map.google;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.dao.BitmapHelper;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Journal;
import com.velbevik.poi.JournalEntryQueries;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.StringFormatter;
import com.velbevik.tools.Typefaces;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.fragment.map.AbstractMapFragment.MapLoadTask;
import com.velbevik.voyage.model.JournalEntry;
import com.tahiti.R;

import java.util.ArrayList;

public class JournalMapFragment extends AbstractGoogleMapFragment {

	/**
	 * Show the place and picture counts from Journal.getEntryCounts; set in initViews, cleared in
	 * onDestroy, and only written while both are non-null.
	 */
	private TextView						placeCountText;
	private TextView						pictureCountText;
	/**
	 * Bounds of the markers from the last non-empty load; stays null until then, and
	 * onStateChanged returns early while it is null.
	 */
	private LatLngBounds.Builder	boundsBuilder;
	/**
	 * True when the last non-empty load had exactly one marker, so re-framing centers on it at a
	 * fixed zoom instead of fitting bounds.
	 */
	private boolean					singleMarker;


	@Override
	protected void onLoadStarted() {
		// clear map before loading the markers
		if (map != null) {
			((GoogleMtripMap) map).map.clear();
		}
	}


	@Override
	public void onLoadFinished() {
		super.onLoadFinished();
		if (map == null) {
			return;
		}

		final GoogleMap m = ((GoogleMtripMap) map).map;
		if (m == null) {
			return;
		}
		// createInfoWindowAdapter builds a new adapter each time, so every finished load starts
		// with no cached balloon views.
		m.setInfoWindowAdapter(createInfoWindowAdapter());
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		placeCountText = null;
		this.pictureCountText = null;
	}


	@Override
	public void initViews(View root) {
		super.initViews(root);

		placeCountText = (TextView) root.findViewById(R.id.numberOfPlaceTV);
		this.pictureCountText = (TextView) root.findViewById(R.id.numberOfPictureTV);

		final View topBannerJounralLL = root.findViewById(R.id.topBannerJounralLL);
		topBannerJounralLL.setVisibility(View.VISIBLE);
	}


	@Override
	public boolean prepareData() {

		return true;
	}


	@Override
	public boolean shouldInterceptTouch(int pointCount) {
		return true;
	}


	@Override
	public void onStateChanged(int newState) {
		if (boundsBuilder == null) {
			return;
		}
		MarkerBoundsHelper.moveCameraToBounds(singleMarker, boundsBuilder, (GoogleMtripMap) map);
	}


	@Override
	protected void onDataLoaded(Object[] data) {
		if (isActivityGone()) {
			return;
		}

		if (data == null) {
			return;
		}

		if (map == null) {
			return;
		}

		@SuppressWarnings("unchecked")
		final ArrayList<MarkerOptions> subjectMarkers = (ArrayList<MarkerOptions>) data[0];
		try {
			if (!subjectMarkers.isEmpty()) {
				boundsBuilder = MarkerBoundsHelper.addMarkersAndFit(subjectMarkers, (GoogleMtripMap) map);
				singleMarker = subjectMarkers.size() == 1;
			} else {
				// With no journal markers the camera falls back to the center of the saved
				// selected bounds at that box's minimum zoom; nothing moves if no box or center is
				// stored.
				BoundingBox bbox = BoundingBox.loadSelectedBounds(SuggestionDao.getInstance(getContext()));
				if (bbox != null) {
					org.mapsforge.geo.GeoPoint point = bbox.getCenter();
					if (point != null) {
						((GoogleMtripMap) map)
							.animateCamera(CameraUpdateFactory.newLatLngZoom(point.asLatLng(), bbox.minZoom));
					}
				}
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
	}


	@Override
	protected Bitmap createIcon(int subjectId, int rank, String symbol) {
		// 900002 marks picture entries
		Typeface typeface = subjectId > 0 && subjectId != 900002 ? null
			: Typefaces.getMtripFont(getContext());
		return toBitmap(MarkerBalloonFactory.createMarkerDrawable(rank, symbol, typeface, getContext()));
	}


	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false keeps the map's default click handling, which opens the info window; the
		// anchor (0.5, 1.0) is the bottom centre of the icon image.
		marker.setInfoWindowAnchor(0.5f, 1.0f);
		return false;
	}


	@Override
	protected GoogleMap.InfoWindowAdapter createInfoWindowAdapter() {
		return new GoogleMap.InfoWindowAdapter() {
			View	osmBalloon;
			View	pictureBalloon;


			@Override
			public View getInfoWindow(Marker marker) {
				try {

					// Fields follow the order built in loadInBackground: 0 uuid, 1 the fixed
					// rating 4.0, 2 sourceId, 3 retryCount, 4 description, 5 kind, 6 photoPath, 7
					// typeId, 8 videoPath.
					final String[] FieldsArray = marker.getSnippet().split(",");

					// Returning null makes the map draw its default info window; that happens for
					// a source id of zero or less and for any parse or lookup failure caught
					// below.
					if (Integer.valueOf(FieldsArray[2]) <= 0) {
						return null;
					}

					switch (Integer.valueOf(FieldsArray[2])) {
						// Any positive id other than 900002 lands here; the balloon view is
						// inflated once per adapter and rebound on each call, with field 3 used as
						// the background color int, field 4 as the glyph and field 1 as the
						// rating.
						default: {
							if (osmBalloon == null) {
								osmBalloon = getActivity().getLayoutInflater().inflate(
										R.layout.custom_balloon_overlay_osm, null);
							}

							final TextView gliph = (TextView) osmBalloon.findViewById(R.id.iconSubject1ITV);
							osmBalloon.findViewById(R.id.iconSubject1BkgLL).setBackgroundColor(
									Integer.valueOf(FieldsArray[3]));
							gliph.setTypeface(Typefaces.getMtripSubjectsFont(getContext()));
							gliph.setText(FieldsArray[4]);

							TextView balloon_item_title = (TextView) osmBalloon.findViewById(R.id.balloon_item_title);
							balloon_item_title.setText(marker.getTitle());

							RatingTextView poiRatingBarRB = (RatingTextView) osmBalloon
									.findViewById(R.id.poiRatingBarRB);
							poiRatingBarRB.setRating(Float.valueOf(FieldsArray[1]));

							return osmBalloon;
						}
						// Picture entries show a preview loaded from the photo path in field 6 as
						// the image background, using a view inflated once per adapter.
						case (900002): {
							if (pictureBalloon == null) {
								pictureBalloon = getActivity().getLayoutInflater().inflate(
										R.layout.custom_balloon_overlay_sk_picture, null);
							}

							final ImageView gliph = (ImageView) pictureBalloon.findViewById(R.id.pictureIV);

							BitmapDrawable d = new BitmapDrawable(getResources(), BitmapHelper.loadPreview(
									FieldsArray[6], getContext()));
							gliph.setBackground(d);
							return pictureBalloon;
						}
					}

				} catch (Exception ex) {
					return null;
				}
			}


			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}
		};
	}


	@Override
	protected Object[] loadInBackground() {
		if (isActivityGone()) {
			return null;
		}

		try {

			final ArrayList<MarkerOptions> subjectMarkers = new ArrayList<MarkerOptions>();

			try {
				final SuggestionDao mDatabase = SuggestionDao.getInstance(getContext());
				for (JournalEntry journalentry : JournalEntryQueries
						.getAllMediaEntries(mDatabase)) {
					// The info window splits this string on commas and reads fields by position,
					// so the order here must match getInfoWindow.
					final String Snippet = journalentry.uuid + "," + "4.0" + ","
						+ journalentry.sourceId + ","
						+ journalentry.retryCount + ","
						+ journalentry.description + "," + journalentry.kind
						+ "," + journalentry.photoPath + "," + journalentry.typeId
						+ "," + journalentry.videoPath;

					final BitmapDescriptor iconBitmap = getIcon(journalentry.sourceId, journalentry.retryCount, journalentry.description,
							"");

					// CREATING THE MARKER
					MarkerOptions m = new MarkerOptions().position(journalentry.asLatLng()).icon(iconBitmap)
							.snippet(Snippet)
							.title(journalentry.caption).infoWindowAnchor(0.5f, 1.0f);
					subjectMarkers.add(m);
				}
			} catch (Exception e) {
				ExceptionReporter.logException(e, false);
			}
			return new Object[] { subjectMarkers };
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return null;
	}


	public void getGoogleMapFragment() {

		// Counts are written only while both views exist, between initViews and onDestroy;
		// counts[0] goes to places and counts[1] to pictures.
		if (placeCountText != null && pictureCountText != null) {
			Context context = placeCountText.getContext();
			final int[] counts = Journal.getEntryCounts(SuggestionDao.getInstance(getContext()));
			placeCountText.setText(StringFormatter.format(context, "%d", counts[0]));
			pictureCountText.setText(StringFormatter.format(context, "%d", counts[1]));
		}

		// The Handler binds to the calling thread's looper, so this must run on a thread that has
		// one; the reload fires about one second later through RefreshRunnable.
		final Handler h = new Handler();
		h.postDelayed(new RefreshRunnable(this), 1000);
	}


	@Override
	public void initLocationListener() {
		getGoogleMapFragment();
	}


	@Override
	protected boolean showMyLocation() {
		return false;
	}


	@Override
	public MapLoadTask createRedrawTask(BoundingBox bb, boolean recentlyViewed, boolean userComments,
			boolean updateRadius, boolean forceLoad) {
		return null;
	}


	@Override
	public int getLayoutId() {
		return R.layout.map_view_google;
	}


	@Override
	public String getLogTag() {
		return "Map-G-Journal";
	}


	@Override
	protected void registerMapListener() {
		((GoogleMtripMap) map).loadMap(new JournalMapReadyListener(this));
	}

}
