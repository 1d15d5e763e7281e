/*
 * Around-me version of the nearby screen. It seeds the location from LocationCache in onCreate,
 * builds one Subject per category row that the query returns for the area around that location,
 * and opens the map in the around-me section when the map button is used. Compass readings are
 * passed on only after loading, and only while a location and location permission are present. A
 * location is required only on devices that have both a compass and location support.
 */
package com.velbevik.view.fragment.nearby;

import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.location2.LocationCache;
import com.velbevik.model.AppSection;
import com.velbevik.poi.Subject;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.Symbols;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.poi.nearby.list.AbstractPoiListFragment;
import com.velbevik.view.fragment.poi.nearby.list.LocationPoiListFragment;
import com.tahiti.R;

import java.util.ArrayList;

public class NearbyAroundMeFragment extends BaseNearbyFragment {

    /**
     * Read once in onCreate and returned by isLocationRequired.
     */
    private boolean compassAndLocation;

    @Override
    public final void onLocationUpdate(int method, int accuracy, Location loc) {
        super.onLocationUpdate(method, accuracy, loc);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
    }

    @Override
    protected final void onSubjectSelected() {
        // The map mode is stored first, then the map view is opened with the same section.
        AppSettings.setMapMode2(AppSection.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME.id, getContext());
        ActivityNavigator.openMapView(AppSection.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME, false, true, getActivity());
    }

    @Override
    protected final ArrayList<Subject> loadPois() {
        ArrayList<Subject> subjectList = new ArrayList<Subject>();

        try {
            // A null point is passed to the query when no location is known; try-with-resources
            // closes the cursor even when reading fails.
            try (Cursor c = Subject.queryCategoryCountsInArea(location == null ? null : new org.mapsforge.geo.GeoPoint(location), SuggestionDao.getInstance(getContext())) ){
                if (c != null && c.getCount() > 0) {
                    while (c.moveToNext()) {
                        try {
                            Subject subject = new Subject();
                            int subjectId = c.getInt(c.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                            String colorHex = c.getString(c.getColumnIndex("ZA_MAINCOLOR"));
                            String symbol = c.getString(c.getColumnIndex("ZSYMBOL"));
                            // A blank colour falls back to the light grey resource, and an
                            // unparseable one becomes 0, which is fully transparent.
                            int color = TextUtils2.isBlank(colorHex) ? ContextCompat.getColor(getContext(), R.color.ultraLightGreyColor) : CommonUtils.parseColorOr(colorHex, 0);

                            if (TextUtils2.isBlank(symbol)) {
                                symbol = Symbols.symbol;
                            }

                            subject.symbol = symbol;
                            subject.color = color;
                            subject.id = subjectId;
                            subjectList.add(subject);
                        } catch (Exception ex) {
                            // A bad row is logged and skipped, and the remaining rows still load.
                            ExceptionReporter.logException(ex, false);
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }

        // Always returns a list, which is empty when the query finds nothing or throws.
        return subjectList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.compassAndLocation = CommonUtils.hasCompassAndLocation(getContext());

        // Runs after super.onCreate has read the arguments, so the cached fix is in place before
        // loading starts.
        this.location = LocationCache.getInstance().getRecentLocation();
    }

    @Override
    public final void onAzimuthChanged(float azimuth) {
        try {
            // Forwarding is skipped before loading finishes, when no location is known or without
            // location permission; any exception from these checks is logged.
            boolean show = loaded && this.location != null && CommonUtils.hasLocationPermission(getContext());

            if (show) {
                super.onAzimuthChanged(azimuth);
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
    }

    @Override
    public final boolean isLocationRequired() {
        return compassAndLocation;
    }

    @Override
    final AbstractPoiListFragment createPoiFragment(Subject curr) {
        // Each page is a LocationPoiListFragment built from the subject's id, symbol and count
        // field.
        return LocationPoiListFragment.newInstance(curr.id, curr.symbol, curr.unusedCount);
    }

    @Override
    public final boolean handleBackPressed() {
        return false;
    }
}
