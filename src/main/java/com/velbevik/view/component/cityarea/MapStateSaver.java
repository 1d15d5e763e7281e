/*
 * Writes a picked city or area item into app settings as the current place and moves the stored
 * map state of several map screens to it. It either records the item as main city or sets the
 * free-guide flag. It then resets the global map mode, zoom and coordinates, and writes per-screen
 * latitude, longitude and zoom keys for each listed screen. It reports success as a boolean.
 */
package com.velbevik.view.component.cityarea;

import android.content.Context;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.CityQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.fragment.dialog.ItemPickerDialog;
import com.velbevik.view.map.BaseMapViewActivity;
import com.velbevik.view.map.LocateOnMapActivity;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.map.MapViewRoutingActivity;
import com.velbevik.view.map.TripMapActivity;
import com.velbevik.view.trip.TripActivity;

public final class MapStateSaver {
    // saves the selected city or area and moves the stored map positions to it
    public static boolean persistMapState(ItemPickerDialog.PickItem city, DatabaseAccess daoAccess) {
        try {
            // A positive sortIndex on an item that is not expanded selects it as main city by that
            // index. Any other item takes the else branch instead.
            if (city.sortIndex > 0 && !city.expanded) {
                CityQueries.setMainCity(daoAccess, city.sortIndex);
            } else {
                AppSettings.setFreeGuideV4(daoAccess.context, true);
            }

            final Context context = daoAccess.context;

            // reset the stored map mode, zoom and coordinates
            AppSettings.setMapMode2(-1, context);
            AppSettings.clearMapViewZoom(context);
            AppSettings.setLatitude(-1.0, 2, context);
            AppSettings.setLongitude(-1.0, 2, context);

            // init runs before appName is read, because every per-screen key below is built from
            // that static field.
            AppSettings2.init(context);
            final String appName = AppSettings2.appName;
            final AppSettings appSettings1 = AppSettings.getInstance(context);
            // Keys are built per screen class, so each listed map screen gets its own stored
            // position.
            for (Class<? extends BaseMapViewActivity> activity : new Class[]{MapViewActivity.class, MapViewRoutingActivity.class, LocateOnMapActivity.class, TripMapActivity.class, GuideBrowserListActivity.class, TripActivity.class, LocateOnMapActivity.class}) {
                // putMapState gets the three keys first, before any coordinates for this screen
                // are written.
                appSettings1.putMapState(BaseMapViewActivity.latitudeKey(appName, activity), BaseMapViewActivity.longitudeKey(appName, activity), BaseMapViewActivity.zoomLevelKey(appName, activity));

                // center the map of each screen on the selected item when it has a location
                if (city.location != null) {
                    appSettings1.putFloat(BaseMapViewActivity.latitudeKey(appName, activity), (float) city.location.getLatitude());
                    appSettings1.putFloat(BaseMapViewActivity.longitudeKey(appName, activity), (float) city.location.getLongitude());
                    // The item's rank is stored as that screen's zoom level.
                    appSettings1.putInt(BaseMapViewActivity.zoomLevelKey(appName, activity), city.rank);
                }
            }

            return true;
        } catch (Exception e) {
            // Any exception is logged and reported as false; settings written before the failure
            // stay written.
            ExceptionReporter.logException(e, false);
            return false;
        }
    }

}
