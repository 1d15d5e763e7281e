/*
 * Base for map screens that own a typed map fragment built by the subclass. It forwards GPS state
 * changes to that fragment and starts a route when a route picker returns. It also builds the
 * preference keys under which each screen stores its state. The layout is set before the fragment
 * is created, and initMap runs only when creation returned a fragment. Most keys combine
 * getActivityClass() with the app name, so a subclass can return another class to share keys with
 * that screen.
 */
package com.velbevik.view.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velbevik.dao.MapDao;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.TitledItem;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.tahiti.R;

public abstract class BaseMapViewActivity<T extends AbstractMapFragment> extends BaseLocationActivity
        implements WaitingGPSFragment.GpsStateListener, TitledItem {


    /**
     * Example: latitudeKey("center", Foo.class) gives "latitude_<Foo's full name>_center"; the
     * longitude and zoom keys follow the same pattern.
     */
    public static String latitudeKey(String field, Class clazz) {
        return "latitude_" + clazz.getName() + "_" + field;
    }

    public static String longitudeKey(String field, Class clazz) {
        return "longitude_" + clazz.getName() + "_" + field;
    }

    public static String zoomLevelKey(String field, Class clazz) {
        return "zoomLevel_" + clazz.getName() + "_" + field;
    }

    /**
     * Assigned in initGeneratedState and cleared in onDestroy; createMapFragment may also leave it
     * null, so users check for null first.
     */
    protected T mapFragment;

    @Override
    public final void onStateChanged(int state) {
        // forwards the GPS state to the map fragment
        if (mapFragment != null) mapFragment.onStateChanged(state);
    }

    public final void onDownloadFinished() {
        TripHelper.showShortToastRes(R.string.Download_finish, this);
    }

    protected abstract int getLayoutId();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request codes 304 and 645 with RESULT_OK start a route from the returned intent
        // toward the stored end POI id. The superclass still sees every result afterwards.
        if (resultCode == Activity.RESULT_OK && (requestCode == 304 || requestCode == 645)) {
            MapDao.startRouteFromIntent(data, AppSettings.getEndPoiId(getApplicationContext()), this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared after the base teardown so later GPS callbacks hit the null check in
        // onStateChanged instead of a destroyed fragment.
        this.mapFragment = null;
    }

    @Override
    public void initGeneratedState(Bundle savedInstance) {
        super.initGeneratedState(savedInstance);
        getClass().getName();
        // The layout must be inflated before createMapFragment, since the fragment is placed into
        // views from this layout.
        setContentView(getLayoutId());
        this.mapFragment = createMapFragment();
        if (this.mapFragment != null) initMap();
    }

    protected abstract void initMap();

    protected abstract T createMapFragment();

    public Class getActivityClass() {
        return this.getClass();
    }

    /**
     * Example: with app name "X" this gives "current_selection_<activity class>_X"; the message,
     * subject, position and POI keys differ only in prefix.
     */
    public String getSelectionKey() {
        return "current_selection_" + getActivityClass().getName() + "_" + AppSettings2.getInstance(getApplicationContext()).appName;
    }

    /**
     * getMunicipalityKey, getCategoryKey and the date and option keys return null here. Only subclasses that
     * override them supply real keys.
     */
    @Override
    public String getMunicipalityKey() {
        return null;
    }

    @Override
    public String getCategoryKey() {
        return null;
    }

    public String getStartDateKey() {
        return null;
    }

    public String getEndDateKey() {
        return null;
    }

    public String getOptCompKey() {
        return null;
    }

    public String getMessageKey() {
        return "mess_" + getActivityClass().getName() + "_" + AppSettings2.getInstance(getApplicationContext()).appName;
    }

    @Override
    public String getCurrentSubjectKey() {
        return "KY_CURRENT_SUBJECT_" + getActivityClass().getName() + "_" + AppSettings2.getInstance(getApplicationContext()).appName;
    }

    @Override
    public String getPositionKey() {
        return "CURRENT_POSITION_POI_" + getActivityClass().getName() + "_" + AppSettings2.getInstance(getApplicationContext()).appName;
    }

    public String getPoiKey() {
        return "id_poi_key_of_br_" + getActivityClass().getName() + "_" + AppSettings2.getInstance(getApplicationContext()).appName;
    }
}
