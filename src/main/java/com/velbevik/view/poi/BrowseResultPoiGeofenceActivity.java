/*
 * Pager of POIs built from a TypeCursor over one POI id stored in settings; back and close restart
 * the app at its splash screen, and an intent with fbMode 399 seeds the id, subject and position.
 */
package com.velbevik.view.poi;

import android.content.Intent;
import android.os.Bundle;

import com.velbevik.ActivityNavigator;
import com.velbevik.cursor.CursorSource;
import com.velbevik.cursor.TypeCursor;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.view.GuideContainerSplashScreenActivity;

@Deprecated
public class BrowseResultPoiGeofenceActivity extends BaseBrowsePoiActivity {

	@Override
	public final CursorSource createQuery() {
		// Reads the POI id saved under getPoiKey, 0 when none is stored.
		return new TypeCursor(AppSettings.getInstance(getApplicationContext()).getInt(getPoiKey(), 0));
	}
	
	@Override
	public final String getPoiKey() {
		return "id_poi_key_of_br_" + BrowseResultPoiGeofenceActivity.class.getName() + "_"  + AppSettings2.getInstance(getApplicationContext()).appName;
	}

	@Override
	protected final Class<?> getActivityClass() {
		return BrowseResultPoiGeofenceActivity.class;
	}
	
	@Override
	public final void exitFlow() {
		super.exitFlow();
		Intent intent = new Intent(this, GuideContainerSplashScreenActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Clears activities above the splash screen in its task or starts a new task, so leaving
		// returns to the app's start.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ActivityNavigator.startActivityIntent(intent, false, this);
	}
	
	@Override
	public final void initGeneratedState(Bundle savedInstanceState) {
		super.initGeneratedState(savedInstanceState);
		Intent intent = getIntent();
		int fbMode = intent.getIntExtra("fbMode", -1);
 		// With fbMode 399 the intent's POI id and subject are stored and the position reset to 0;
 		// missing extras store -1, and a -1 subject makes ensureIndex clear the keys and open
 		// GuideActivity.
 		if (fbMode == 399) {
			// save the poi and its subject
 			AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
			appSettings.putInt(getPoiKey(), intent.getIntExtra("_id", -1));
			appSettings.putInt(getCurrentSubjectKey(), intent.getIntExtra("ZSUBJECT_ZIDMTRIP", -1));
			appSettings.putInt(getPositionKey(), 0);
		}
	}

}
