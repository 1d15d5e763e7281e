/*
 * Trip map screen that creates or reuses an OsmMapFragment and forwards location updates to it.
 * Loader 0 and loader 3 results are bound, and each of them restarts loader 4, whose cursor goes
 * to the map. onZoomChanged maps a menu id to a list row and selects it on the UI thread through
 * TripMapRunnable and selectPosition.
 */
package com.velbevik.view.map;

import android.database.Cursor;
import android.location.Location;

import androidx.fragment.app.FragmentTransaction;

import com.velbevik.tools.MapManager;
import com.velbevik.view.fragment.LocationFragment;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.velbevik.view.fragment.map.balloon.OsmMapFragment;
import com.tahiti.R;

public class TripMapActivity extends
		BaseTripMapActivity<AbstractMapFragment> {

	/**
	 * Same object as the returned map fragment, kept typed as LocationFragment for location
	 * updates; while it is null, before creation or after onDestroy, updates are dropped.
	 */
	private LocationFragment tripFragment;

	@Override
	public final void onLocationChanged(int provider, int provider_state, Location location) {
		if (tripFragment == null) {
			return;
		}
		tripFragment.onLocationUpdate(provider, provider_state, location);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.tripFragment = null;
	}

	@Override
	public final void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
		if (isFinishing()) {
			return;
		}
		final int loaderKey = loader.getId();
		// Each id is checked separately; a trip or POI load restarts loader 4, so the map cursor
		// is reloaded after either one.
		if (loaderKey == 0) {
			bindTripCursor(data);
			getSupportLoaderManager().restartLoader(4, null,
					this);
		}
		if (loaderKey == 3) {
			bindPoiCursor(data);
			getSupportLoaderManager().restartLoader(4, null,
					this);
		}
		if (loaderKey == 4) {
			if (isFinishing()) {
				return;
			}
			mapFragment.onCursorLoaded(data);
		}
	}

	@Override
	public final boolean onZoomChanged(int menuId) {
		// Returns true whenever the list has an adapter, even when menuId has no row and
		// positionFor gives a negative value; it returns false when finishing or without list or
		// adapter.
		if ((!isFinishing()) && (listView != null)) {
			final TripAdapter adapter = ((TripAdapter) listView.getAdapter());
			if (adapter == null) {
				return false;
			}
			final int position = adapter.positionFor(menuId);
			if (position >= 0) {
				runOnUiThread(new TripMapRunnable(this, position));
			}
			return true;
		}
		return false;
	}

	@Override
	protected final AbstractMapFragment createMapFragment() {
		final androidx.fragment.app.FragmentManager manager = getSupportFragmentManager();
		// Whatever is tagged CURRENT_FRAGMENT_MAP must be a LocationFragment for this cast to
		// succeed.
		tripFragment = (LocationFragment) manager
				.findFragmentByTag("CURRENT_FRAGMENT_MAP");
		if (tripFragment == null) {
			if (MapManager.isDebug()) {
				tripFragment = new OsmMapFragment();
			} else {
				tripFragment = new OsmMapFragment();
			}
		}
		final FragmentTransaction fragments = manager.beginTransaction();
		if (!tripFragment.isAdded()) {
			fragments.add(R.id.map_fragment_container, tripFragment, "CURRENT_FRAGMENT_MAP");
		} else {
			fragments.show(tripFragment);
		}
		fragments.commit();
		manager.executePendingTransactions();
		return (AbstractMapFragment) tripFragment;
	}

	/**
	 * Selects the given row of the list; run from {@link TripMapRunnable}.
	 */
	static void selectPosition(TripMapActivity activity, int position) {
		// The flag is raised before setSelection and is not reset here.
		activity.selectingFromMap = true;
		activity.listView.setSelection(position);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.trip_map_activity;
	}

}
