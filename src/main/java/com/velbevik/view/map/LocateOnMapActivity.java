/*
 * Lets the user pan a map to a point, then acts according to the PlaceAction named by the MODE_KEY
 * extra: it either returns the map centre to the caller as a result, or saves it on the place held
 * in addressInfo. initMap reads the launch extras and wires the search frame and the action
 * button. It may frame the map on a city area, and when the device is online and there is a place
 * to locate it geocodes the place's address in the background and zooms there. The action button
 * calls startLocating, which reads the centre from mapFragment. On the ADD_A_PLACE path it runs
 * LocatePoiTask, whose result code decides between finishing, a dialog and an error message.
 */
package com.velbevik.view.map;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.BitmapHelper;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.holder.AppState;
import com.velbevik.holder.ServiceHolder;
import com.velbevik.model.PlaceAction;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.GuideQueries;
import com.velbevik.model.Picture;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.component.CityAreaSelectorFragment;
import com.velbevik.view.date.MapLinkView;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.velbevik.view.fragment.map.balloon.LocateMapFragment;
import com.velbevik.view.fragment.search.SkSearchFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.skobbler.ngx.search.SKSearchResult;
import com.tahiti.R;

import org.mapsforge.geo.GeoPoint;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Lets the user pick a position on the map, then returns it to the caller or saves it on the place.
 */
public class LocateOnMapActivity extends BaseMapViewActivity<AbstractMapFragment> implements
		MapLinkView.ResultCallback,
		DateSelectionDialog.ActionListener,
		SearchFragment.SearchActionListener {

	/**
	 * Map centre passed in by the caller; it stays at unsetCoordinate (-500) when the extra is
	 * absent, a value no real latitude or longitude can take.
	 */
	private double centerLatitude;
	private double centerLongitude;
	/**
	 * Region last read or shown on the map; initMap compares its centre with the caller's point to
	 * decide whether to geocode.
	 */
	private BoundingBox currentMapRegion;
	private TextView messageView;
	/**
	 * Text from the MESSAGE_KEY_OF_SEARCH extra, passed to SkSearchFragment.newInstance when the
	 * search panel opens.
	 */
	String searchMessage;
	/**
	 * Place being located, taken from ServiceHolder in initMap; it supplies the geocoding address
	 * and the search getters, and LocatePoiTask writes the picked coordinates into it.
	 */
	Poi addressInfo;
	private int zoomLevel;
	/**
	 * Read from the tile extra with -1 as default; a positive value makes the city-area step in
	 * initMap start from the selected box rather than the caller's point.
	 */
	private int tileIndex;
	/**
	 * Sentinel default for the centre extras; initMap checks both coordinates against it to tell
	 * whether a centre was supplied.
	 */
	final double unsetCoordinate = -500;

	CityAreaSelectorFragment cityAreaSelector;

	/**
	 * Opens the search panel when the search frame is tapped.
	 */
	private class LocateOnMapClickListener implements View.OnClickListener {

		private final LocateOnMapActivity controller;

		public LocateOnMapClickListener(LocateOnMapActivity controller) {
			this.controller = controller;
		}

		@Override
		public void onClick(View view) {
			controller.openSearchFlow();
		}
	}

	/**
	 * Bound to the action button together with the launch PlaceAction, so the one button serves
	 * both the Route and the Save labels.
	 */
	private class LocateOnMapItemClickListener implements View.OnClickListener {

		private final LocateOnMapActivity activity;

		private final PlaceAction placeAction;

		public LocateOnMapItemClickListener(LocateOnMapActivity activity, PlaceAction placeAction) {
			this.activity = activity;
			this.placeAction = placeAction;
		}

		@Override
		public void onClick(View view) {
			activity.startLocating(placeAction);
		}
	}

	/**
	 * Shows the search panel above the map.
	 */
	private void openSearchFlow() {
		final String message = searchMessage;
		final androidx.fragment.app.FragmentManager manager = getSupportFragmentManager();
		final FragmentTransaction transaction = manager.beginTransaction();
		MapManager.isDebug();
		// Replaces whatever is in searchContentVG and tags the fragment with its class name.
		transaction.replace(R.id.searchContentVG, SkSearchFragment.newInstance(message),
				SkSearchFragment.class.getName());
		// Putting the panel on the back stack lets a later back press pop it and leave the map
		// showing.
		transaction.addToBackStack(null);
		transaction.commit();
		// Applies the commit at once instead of on a later main-loop pass, so the panel fragment
		// exists when this method returns.
		manager.executePendingTransactions();
	}

	/**
	 * Nothing happens when the map has no centre point. Routing modes return start_lat and
	 * start_lon; MODIFY_A_PLACE and LOCATION_ON_PICTURE return a LOCATION_BUNDLE_KEY bundle with
	 * centre, zoom and mode. ADD_A_PLACE saves in the background and leaves the activity open
	 * until LocatePoiTask reports; any other action does nothing.
	 */
	private void startLocating(final PlaceAction placeAction) {
		final GeoPoint point = mapFragment.getCenterPoint();
		if (point != null) {
			switch (placeAction) {
			case FOR_ROUTAGE_TRIP:
			case FOR_ROUTAGE_POI_DETAIL: {
				final Intent data = new Intent();
				data.putExtra("start_lat", point.getLatitude());
				data.putExtra("start_lon", point.getLongitude());
				setResult(RESULT_OK, data);
				finish();
				break;
			}
			case ADD_A_PLACE:
				// update the POI coordinate
				AsyncRunner.runInBackground(new LocatePoiTask(point));
				return;
			case MODIFY_A_PLACE:
			case LOCATION_ON_PICTURE: {
				final Intent data = new Intent();
				final Bundle extras = new Bundle();
				extras.putDouble("center_latitude_key", point.getLatitude());
				extras.putDouble("center_longitude_key", point.getLongitude());
				extras.putInt("com.velbevik.osm.views.zoom", mapFragment.getZoomLevel());
				// Echoes the launch mode back in the bundle alongside the point and zoom.
				extras.putString("MODE_KEY", placeAction.toString());
				data.putExtra("LOCATION_BUNDLE_KEY", extras);
				setResult(RESULT_OK, data);
				finish();
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Acts only while the map fragment exists and the activity is not finishing. It passes the
	 * local POI id to shouldInterceptTouch, then calls ActivityNavigator.handleBackPress; the
	 * type, share id and name are ignored.
	 */
	@Override
	public final void onPoiSelected(final int poiIdLocal, int poiType, int poiIdShare, String name) {
		if ((mapFragment != null) && (!isFinishing())) {
			mapFragment.shouldInterceptTouch(poiIdLocal);
			ActivityNavigator.handleBackPress(getSupportFragmentManager(),
					LocateOnMapActivity.this);
		}
	}

	/**
	 * Unlike onPoiSelected, handleBackPress runs here even when mapFragment is null, and the image
	 * argument is ignored.
	 */
	@Override
	public final void onResultSelected(final SKSearchResult result, String image) {
		if (mapFragment != null) {
			mapFragment.onSearchResult(result);
		}
		ActivityNavigator.handleBackPress(getSupportFragmentManager(), LocateOnMapActivity.this);
	}

	@Override
	public final void onLocationChanged(int provider, int state, Location location) {
		// do nothing
	}

	/**
	 * Reads the saved search text from settings under user_message_key, the same key getMessageKey
	 * returns, with an empty string when nothing is stored.
	 */
	@Override
	public final String getSearchTerm() {
		return AppSettings.getInstance(getApplicationContext())
				.getString("user_message_key", "");
	}

	/**
	 * This getter and the next two expose addressInfo's houseNumber, municipality and street as
	 * they are. Each returns an empty string while addressInfo is null, including after onDestroy,
	 * and returns null when the field itself is null.
	 */
	@Override
	public final String getSearchRegion() {
		if (addressInfo == null) {
			return "";
		} else {
			return addressInfo.houseNumber;
		}
	}

	@Override
	public final String getPoiCategory() {
		if (addressInfo == null) {
			return "";
		} else {
			return addressInfo.municipality;
		}
	}

	@Override
	public final String getPoiSubcategory() {
		if (addressInfo == null) {
			return "";
		} else {
			return addressInfo.street;
		}
	}

	@Override
	public final boolean isConfirmed() {
		return true;
	}

	/**
	 * Cancelling gives the caller RESULT_CANCELED with no data intent.
	 */
	@Override
	public final void exitFlow() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * The base logging runs first for every code. Code 45 additionally shows the thank-you toast
	 * and finishes with RESULT_OK, the same ending as result 0 of LocatePoiTask.
	 */
	@Override
	public final void logError(int errorCode, String errorMessage, Object errorArgument) {
		super.logError(errorCode, errorMessage, errorArgument);
		if (errorCode == 45) {
			TripHelper
					.showShortToastRes(R.string.Thank_you_for_your_request___We_will_handle_it_as_soon_as_possible__,
							LocateOnMapActivity.this);
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Re-reads the selected box from SuggestionDao and shows it with zooming enabled, unlike the
	 * non-zooming calls in initMap.
	 */
	@Override
	public final void onConfirmed() {
		applyMapRegion(BoundingBox.findSelectedBox(SuggestionDao.getInstance(getApplicationContext())), true);
	}

	/**
	 * These key getters return null in this activity; getMessageKey is the only one here that
	 * names a settings key.
	 */
	@Override
	public final String getCategoryKey() {
		return null;
	}

	@Override
	public final String getPositionKey() {
		return null;
	}

	public final String getSubtitle2() {
		return null;
	}

	@Override
	public final String getMunicipalityKey() {
		return null;
	}

	@Override
	public final String getCurrentSubjectKey() {
		return null;
	}

	public final String getHint() {
		return null;
	}

	@Override
	public final String getSelectionKey() {
		return null;
	}

	@Override
	public final String getPoiKey() {
		return null;
	}

	@Override
	public final String getMessageKey() {
		return "user_message_key";
	}

	/**
	 * Stores the box in currentMapRegion even when there is no fragment to draw it. Because of
	 * this, the centre comparison later in initMap sees the box applied by the city-area step.
	 */
	private void applyMapRegion(BoundingBox boundingBox, boolean zooming) {
		currentMapRegion = boundingBox;
		if (mapFragment != null) {
			mapFragment.showMapData(boundingBox, zooming);
		}
	}

	/**
	 * Passes the zoom and the two move values to ViewUtils.runBooleanTaskAsync without waiting for
	 * it, then opens the trip or map screen.
	 */
	@Override
	public final void onDatesSelected(int zoomLevel, int moveH, int moveV) {
		ViewUtils.runBooleanTaskAsync(this, zoomLevel, moveH, moveV);
		ActivityNavigator.openTripOrMap(true, this);
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.locate_on_map_activity;
	}

	/**
	 * References are cleared after the base teardown; saveLocation checks addressInfo for null and
	 * returns -1 if it has been cleared.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.addressInfo = null;
		this.searchMessage = null;
		this.messageView = null;
		this.cityAreaSelector = null;
	}

	/**
	 * Reuses a fragment already tagged CURRENT_FRAGMENT_MAP, as the manager keeps after
	 * recreation, and otherwise creates a LocateMapFragment. The fragment is added to
	 * map_fragment_container, or shown if already added, and the commit is executed synchronously
	 * so the returned fragment is attached.
	 */
	@Override
	protected final AbstractMapFragment createMapFragment() {
		final androidx.fragment.app.FragmentManager manager = getSupportFragmentManager();
		androidx.fragment.app.Fragment fragment = manager.findFragmentByTag("CURRENT_FRAGMENT_MAP");
		if (fragment == null) {
			if (MapManager.isDebug()) {
				fragment = new LocateMapFragment();
			} else {
				fragment = new LocateMapFragment();
			}
		}
		final FragmentTransaction fragments = manager.beginTransaction();
		if (!fragment.isAdded()) {
			fragments.add(R.id.map_fragment_container, fragment, "CURRENT_FRAGMENT_MAP");
		} else {
			fragments.show(fragment);
		}
		fragments.commit();
		manager.executePendingTransactions();
		return (AbstractMapFragment) fragment;
	}

	/**
	 * Reads the launch extras and wires the views, then frames the map in two independent steps: a
	 * city-area step when showTraffic is on, and a geocoding step when online with a place.
	 */
	@Override
	protected final void initMap() {
		final Bundle extras = getIntent().getExtras();
		final String mode = extras.getString("MODE_KEY");
		// Enum.valueOf throws if MODE_KEY is missing or is not a constant name, so every launch
		// must carry a valid mode.
		final PlaceAction placeAction = PlaceAction.valueOf(mode);
		final Context context = this.getApplicationContext();
		// the search frame
		View searchLayout = findViewById(R.id.searchLL_ref);
		searchLayout.setOnClickListener(new LocateOnMapClickListener(this));

		// the action button
		TextView callToAction = (TextView) findViewById(R.id.routeBtn);
		// Only the routing modes label the button Route; every other mode, ADD_A_PLACE included,
		// labels it Save.
		switch (placeAction) {
		case FOR_ROUTAGE_TRIP:
		case FOR_ROUTAGE_POI_DETAIL:
			callToAction.setText(R.string.Route);
			break;
		default:
			callToAction.setText(R.string.Save);
		}
		callToAction.setOnClickListener(new LocateOnMapItemClickListener(this, placeAction));

		cityAreaSelector = (CityAreaSelectorFragment) getSupportFragmentManager()
				.findFragmentById(R.id.cityAreaFragment);

		if (extras != null) {
			searchMessage = extras.getString("MESSAGE_KEY_OF_SEARCH");
			addressInfo = ServiceHolder.getInstance().service;
			centerLatitude = extras.getDouble("center_latitude_key", unsetCoordinate);
			centerLongitude = extras.getDouble("center_longitude_key", unsetCoordinate);
			tileIndex = extras.getInt("com.velbevik.osm.views.tile", -1);
			currentMapRegion = BoundingBox.findSelectedBox(SuggestionDao.getInstance(context));
			// Stored, but startLocating reports mapFragment.getZoomLevel rather than this value.
			this.zoomLevel = extras.getInt("com.velbevik.osm.views.zoom", -100);
		}
		// City-area step: it picks a box, tells cityAreaSelector and draws the box without
		// zooming. Any exception is logged and leaves the map unchanged.
		if (MapManager.obtain(context).showTraffic) {
			if (cityAreaSelector != null) {
				BoundingBox boundingBox = null;
				try {
					// Order of choice: a positive tileIndex takes the selected box; otherwise, or
					// if that box is null, a supplied centre picks the box containing it, and
					// failing that the selected box is used. For example, tileIndex -1 with centre
					// (48.85, 2.35) gives findForLocation for that point.
					if (tileIndex > 0) {
						boundingBox = BoundingBox.findSelectedBox(SuggestionDao.getInstance(context));

					}
					if (boundingBox == null) {
						// Both coordinates must differ from -500; if only one of them was
						// supplied, the selected box is used.
						if (centerLatitude != unsetCoordinate && centerLongitude != unsetCoordinate) {
							final GeoPoint currentGeoPoint = new GeoPoint(centerLatitude, centerLongitude);
							boundingBox = BoundingBox.findForLocation(currentGeoPoint,
									SuggestionDao.getInstance(context));
						} else {
							boundingBox = BoundingBox.findSelectedBox(SuggestionDao.getInstance(context));
						}
					}
					cityAreaSelector.onItemSelected(boundingBox);
					applyMapRegion(boundingBox, false);
				} catch (Exception e) {
					ExceptionReporter.logException(e, false);
				}
			}
		}

		// Geocoding step: it runs only when online with a place set, and only when no centre was
		// supplied or the supplied centre equals currentMapRegion's centre. For example, both
		// coordinates at -500 trigger geocoding, while a centre away from the region centre skips
		// it.
		if (CommonUtils.isNetworkConnected(context) && addressInfo != null) {
			if ((centerLatitude == unsetCoordinate && centerLongitude == unsetCoordinate)
					|| new GeoPoint(centerLatitude, centerLongitude)
							.equals(currentMapRegion.getCenter())) {
				// The progress bar shows while the geocoder works and is hidden first thing in
				// onResult.
				final ProgressBar bar = (ProgressBar) findViewById(R.id.waitingGeolocPB);
				bar.setVisibility(View.VISIBLE);
				AsyncRunner.runInBackground(new BackgroundTask() {

					@Override
					public Object compute() throws Exception {
						return geocode();
					}

					@Override
					public void onResult(final Object result) {
						final GeoPoint geoPoint = (GeoPoint) result;
						if (!isFinishing()) {
							try {
								bar.setVisibility(View.GONE);// end animation
								final SuggestionDao dao = SuggestionDao.getInstance(getApplicationContext());
								if (GuideQueries.hasCityAreaFilter(dao)) {
									BoundingBox bboxToZoom = null;
									if (geoPoint != null) {
										bboxToZoom = BoundingBox.findForLocation(geoPoint, dao);
									} else if (addressInfo.municipality != null) {
										bboxToZoom = BoundingBox.findSelectedBox(dao);
									}
									if (bboxToZoom == null) {
										applyMapRegion(BoundingBox.findSelectedBox(SuggestionDao
												.getInstance(getApplicationContext())), false);
									} else {
										cityAreaSelector.onItemSelected(bboxToZoom);
										applyMapRegion(bboxToZoom, false);
									}
								}
							} catch (Exception ex) {
								ExceptionReporter.logException(ex, false);
							}
							// The base onResult receives the point only after the map update, and
							// only when the activity is not finishing.
							super.onResult(geoPoint);
						}
					}

					// Builds the address as house number, street, municipality and zip, skipping
					// null house number, street and zip. For example, "12", null, "Springfield",
					// "12345" gives "12 Springfield 12345". It asks for up to 2 matches and
					// returns the first with both coordinates, or null on no match or a logged
					// exception.
					private GeoPoint geocode() {
						try {
							final Geocoder coder = new Geocoder(context, Locale.getDefault());
							final StringBuilder strAddress = new StringBuilder();
							if (addressInfo.houseNumber != null) {
								strAddress.append(addressInfo.houseNumber).append(" ");
							}
							if (addressInfo.street != null) {
								strAddress.append(addressInfo.street).append(" ");
							}
							strAddress.append(addressInfo.municipality).append(" ");
							if (addressInfo.zip != null) {
								strAddress.append(addressInfo.zip);
							}

							// Geocoder.getFromLocationName blocks on network lookup, which is why
							// it runs inside compute rather than on the UI thread.
							final List<Address> foundAddresses = coder
									.getFromLocationName(strAddress.toString(), 2);
							if (foundAddresses != null) {
								for (Address foundAddress : foundAddresses) {
									if (foundAddress != null && foundAddress.hasLatitude()
											&& foundAddress.hasLongitude()) {
										return new GeoPoint(foundAddress.getLatitude(),
												foundAddress.getLongitude());
									}
								}
							}
						} catch (Exception ex) {
							ExceptionReporter.logException(ex, false);
						}
						return null;
					}
				});
			}

		}
	}

	public final String getEmptyText() {
		return null;
	}

	/**
	 * Saves the picked point, plus an optional picture, on addressInfo off the UI thread. Result
	 * codes are 0 for done, 1 for a same-name place found (foundPoiId is set) and -1 for an
	 * exception or when nothing was saved.
	 */
	private final class LocatePoiTask extends BackgroundTask {

		final GeoPoint point;
		/**
		 * Set as a side effect inside saveLocation's condition, and only meaningful when result 1
		 * is returned; onResult passes it to the dialog.
		 */
		private int foundPoiId;

		private LocatePoiTask(GeoPoint point) {
			super();
			this.point = point;
		}

		@Override
		public Object compute() throws Exception {
			return saveLocation();
		}

		/**
		 * Nothing happens if the activity is finishing, not even the message. Otherwise
		 * postMessageWithArg(145) pairs with the empty 145 posted in onPrepare. Result 0 thanks
		 * the user and finishes with RESULT_OK, 1 opens DateSelectionDialog for the found place,
		 * and anything else shows the generic error.
		 */
		@Override
		public void onResult(final Object result) {
			// The unboxing cast relies on saveLocation returning 0, 1 or -1 on every path, which
			// it does.
			final int resultCode = (Integer) result;
			if (!isFinishing()) {
				postMessageWithArg(145);
				switch (resultCode) {
				case 0:
					TripHelper
							.showShortToastRes(
									R.string.Thank_you_for_your_request___We_will_handle_it_as_soon_as_possible__,
									LocateOnMapActivity.this);
					setResult(RESULT_OK);
					finish();
					break;
				case 1:
					DateSelectionDialog.showDialog(getSupportFragmentManager(), foundPoiId);
					break;
				default:
					ActivityNavigator.showOkMessage(getString(R.string.An_error_has_occured__please_try_later), LocateOnMapActivity.this);
				}
			}
		}

		@Override
		public void onPrepare() {
			// Runs before compute, so message 145 is posted before the save starts.
			postEmptyMessage(145);
		}

		/**
		 * Writes the map point onto addressInfo, copies the optional picture named by the
		 * URL_PICTURE extra, then saves the place remotely. A copy that reports failure only
		 * leaves addressInfo.picture unset, and the place is still saved.
		 */
		private Integer saveLocation() {
			try {
				if (addressInfo != null) {
					final SuggestionDao dao = SuggestionDao
							.getInstance(getApplicationContext());
					addressInfo.setLatitude(point.getLatitude());
					addressInfo.setLongitude(point.getLongitude());
					final String localPath = getIntent().getStringExtra("URL_PICTURE");
					if (localPath != null && localPath.length() > 0) {
						final Uri uri = CommonUtils.getUriForFile(getApplicationContext(),
								new File(localPath));
						if (uri != null) {
							// A random name per save keeps successive copies apart, giving local_
							// followed by a UUID and .jpg.
							final String newFileName = "local_"
									+ UUID.randomUUID().toString() + ".jpg";
							final String realPath = CommonUtils.resolveFilePath(uri,
									LocateOnMapActivity.this);
							if (realPath != null) {
								final File originalImageFile = new File(realPath);
								final Picture picture = new Picture();
								picture.poiIdLocal = addressInfo.localId2;
								picture.poiServerId = addressInfo.mtripId;
								picture.poiIdShare = addressInfo.shareId;
								picture.imageFileName = newFileName;
								picture.suggested = true;
								// Depends on the new name through the dao and is set before the
								// image is saved with the picture.
								picture.position = Picture.nextPosition(dao, newFileName);
								picture.setDateFromTimestamp(originalImageFile.lastModified());
								picture.useCurrentLocation();
								final boolean pictureOK = BitmapHelper.saveImageFromUri(uri,
										picture,
										getApplicationContext(), false, dao, false);
								if (pictureOK) {
									addressInfo.picture = newFileName;
								}
							}
						}
					}
					final boolean poiOK = Poi.saveRemote(addressInfo, true, true, true, true, dao);
					if (poiOK) {
						// Result 1 needs all three parts of the condition below: AppState not
						// enabled, subjectId equal to 900000, and a positive id from
						// findPoiIdByName. Because && short-circuits, the name lookup and the
						// write to foundPoiId run only when the first two hold.
						final String name = addressInfo.name;

						// a similar place already exists: let the user choose
						if (!AppState.getInstance().enabled
								&& addressInfo.subjectId == 900000
								&& (foundPoiId = Poi.findPoiIdByName(dao, name)) > 0) {
							return 1;
						}
						return 0;
					}
				}
			} catch (Exception ex) {
				ExceptionReporter.logException(ex, false);
				// Any exception, including one during the picture copy, yields -1, and onResult
				// then shows the error message.
				return -1;
			}
			// Reached when addressInfo is null or saveRemote returns false.
			return -1;
		}
	}
}
