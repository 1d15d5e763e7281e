/*
 * Hosts the exploration map screen and keeps a map mode read from settings, which decides where
 * back navigation leads. initGeneratedState sets the layout and reads the mode. exitFlow first
 * lets the map fragment consume the back action, then routes by mode. onActivityResult starts a
 * route from a returned intent, and onDestroy may compute the default bounding box in the
 * background.
 */
package com.velbevik.view.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.model.AppSection;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.guide.GuideActivity;
import com.tahiti.R;

public class MapViewActivity extends BaseMtripActivity {

	/**
	 * Set in initGeneratedState and cleared in onDestroy; when it is null, exitFlow skips the mode
	 * switch and opens the trip entry.
	 */
	private AppSection mapMode;

	@Override
	public final void exitFlow() {
		androidx.fragment.app.Fragment fragment = getSupportFragmentManager()
				.findFragmentById(R.id.map_ex_fragment);
		boolean handled = false;
		if (fragment != null) {
			// Whatever fragment sits in map_ex_fragment must implement MtripBaseFragment.Host or
			// this cast throws; a true result means the fragment consumed back and exitFlow stops.
			handled = ((MtripBaseFragment.Host) fragment).handleBackPressed();
		}
		if (handled) {
			return;
		}
		Context appContext = this.getApplicationContext();
		if (mapMode != null) {
			switch (mapMode) {
			case LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME:
				ActivityNavigator.startActivityClass(GuideActivity.class,
						true, this);
				return;
			case STREETS:
				// Leaving street mode resets the stored mode to -1 before the trip entry opens.
				AppSettings.setMapMode2(-1, appContext);
				break;
			default:
				break;

			}
		}
		ActivityNavigator.openTripEntry(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.mapMode = null;
		// With showTraffic on, it computes the default box off the UI thread after destruction;
		// the computed box is not kept and errors are only logged.
		if (MapManager.obtain(this.getApplicationContext()).showTraffic) {
			AsyncRunner.runInBackground(new BackgroundTask() {

				@Override
				public Object compute() throws Exception {
					return cacheBoundingBox();
				}

				private Void cacheBoundingBox() {
					try {
						BoundingBox.getDefaultBox(SuggestionDao
								.getInstance(getApplicationContext()));
					} catch (Exception ex) {
						ExceptionReporter.logException(ex, false);
					}
					return null;
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results for request codes 304 or 645 start a route, using the stored end POI id;
		// the super call runs for every result.
		if (resultCode == RESULT_OK
				&& (requestCode == 304
						|| requestCode == 645)) {
			MapDao.startRouteFromIntent(data,
					AppSettings.getEndPoiId(getApplicationContext()), this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void initGeneratedState(Bundle bundle) {
		super.initGeneratedState(bundle);
		setContentView(R.layout.map_view_exploration_activity);
		final Context appContext = getApplicationContext();
		int mode = AppSettings.getMapMode2(appContext,
				AppSection.EXPLORATION.id);
		// The stored mode is an AppSection id; an unknown id gives EXPLORATION.
		mapMode = AppSection.valueOf(mode);
	}
}
