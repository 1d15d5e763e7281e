/*
 * Fills the airport guide's bottom sheet with map subjects read from the suggestion database. It
 * tracks the user's location to refresh its views and the near-my-gate state. Map events it
 * receives go up to the parent fragment when that parent is a MapHost. Subjects open as
 * AirportMapFragment instances built from the gate, IATA code and arrival flag in its arguments.
 * It reports required data only on devices with both compass and location.
 */
package com.velbevik.view.fragment.airportguide;

import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.location2.LocationCache;
import com.velbevik.view.fragment.airport.AirportMapFragment;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.Subject;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.Symbols;
import com.velbevik.tools.TextUtils2;
import com.tahiti.R;

import java.util.ArrayList;

public class FlightGuideListFragment extends AirportGuideListFragment {

    /**
     * True when the device has compass and location; hasRequiredData returns it.
     */
    private boolean useLargeLayout;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useLargeLayout = CommonUtils.hasCompassAndLocation(getContext());
        // Seeds location from the cache, so a value may exist before the first fix arrives.
        location = LocationCache.getInstance().getRecentLocation();
    }

    @Override
    public final void onLocationFound(final int a, final Location l) {
        super.onLocationFound(a, l);
        location = l;
        setupViews();
        updateNearMyGateState();
    }

    @Override
    public final void onLocationUpdate(final int a, final int b, final Location l) {
        if (isActivityGone()) {
            return;
        }
        // Repeated identical fixes are ignored, so the gate state is recomputed only when the
        // location changes.
        if (GeoUtils.isSameLocation(location, l)) {
            return;
        }
        location = l;
        updateNearMyGateState();
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
    }

    @Override
    protected final ArrayList<Subject> loadSubjects() {
        final ArrayList<Subject> items = new ArrayList<>();
        // try-with-resources closes the cursor even when reading fails. A null or empty cursor
        // yields an empty list.
        try (final Cursor q = MapDao.querySubjectsOnMap(SuggestionDao.getInstance(getContext()))) {
            if (null != q && q.getCount() > 0) {
                while (q.moveToNext()) {
                    try {
                        Subject subject = new Subject();
                        final int id = q.getInt(q.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                        final String color = q.getString(q.getColumnIndex("ZA_MAINCOLOR"));
                        final String symbol = q.getString(q.getColumnIndex("ZSYMBOL"));

                        final int colorInt = TextUtils2.isBlank(color) ?
                                ContextCompat.getColor(getContext(), R.color.ultraLightGreyColor) : CommonUtils.parseColorOr(color, 0x0);

                        subject.symbol = TextUtils2.isBlank(symbol) ? Symbols.symbol : symbol;
                        subject.color = colorInt;
                        // extra holds the total row count, which is the same for every subject.
                        subject.extra = q.getCount();
                        subject.id = id;
                        items.add(subject);
                    } catch (Exception e) {
                        // A bad row is logged and skipped, and the loop continues with the next
                        // row.
                        ExceptionReporter.logException(e, false);
                    }
                }
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return items;
    }

    @Override
    public final void onAzimuthChanged(final float azimuth) {
        try {
            // Azimuth updates pass on only once data is loaded, a location is known and location
            // permission is granted.
            if (dataLoaded && location != null && CommonUtils.hasLocationPermission(getContext())) {
                super.onAzimuthChanged(azimuth);
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    @Override
    public final boolean isMapEnabled() {
        return false;
    }

    @Override
    public final boolean hasRequiredData() {
        return useLargeLayout;
    }

    @Override
    public final boolean shouldSetup() {
        return false;
    }

    /**
     * Gate, IATA code and arrival flag come from the bundle built by
     * AirportGuideFragment.showAirportGuide. Without arguments, empty strings and false are used.
     */
    @Override
    final AirportMapFragment createSubjectFragment(final Subject subject) {
        final Bundle arguments = getArguments();
        if (null != arguments) {
            final String IATA = "iata";
            final String GATE = "gate";
            final String IS_ARRIVAL = "is_arrival";
            return AirportMapFragment.newInstance(
                    subject.id,
                    subject.symbol,
                    subject.unusedCount,
                    arguments.getString(GATE),
                    arguments.getString(IATA),
                    arguments.getBoolean(IS_ARRIVAL)
            );
        }
        return AirportMapFragment.newInstance(subject.id, subject.symbol, subject.unusedCount, "", "", false);
    }

    @Override
    public final void onMapViewChanged(final int zoomLevel, final int flags) {
        // This relay and the two below do nothing unless the parent implements MapHost, as
        // AirportGuideFragment does.
        if (getParentFragment() instanceof AirportMapFragment.MapHost) {
            ((AirportMapFragment.MapHost) getParentFragment()).onMapViewChanged(zoomLevel, flags);
        }
    }

    @Override
    public final void onLocationSelected(final AirportPoint location) {
        if (null != location) {
            // The point's width field is passed to setSelectedSubject; a null point passes -1.
            setSelectedSubject(location.width);
        } else {
            setSelectedSubject(-1);
        }
    }

    @Override
    public final void onRefreshRequested() {
        if (getParentFragment() instanceof AirportMapFragment.MapHost) {
            ((AirportMapFragment.MapHost) getParentFragment()).onRefreshRequested();
        }
    }

    @Override
    public final void onLocationSelected(final org.mapsforge.geo.GeoPoint point) {
        if (getParentFragment() instanceof AirportMapFragment.MapHost) {
            ((AirportMapFragment.MapHost) getParentFragment()).onLocationSelected(point);
        }
    }

    @Override
    public final BoundingBox getLocationFilter() {
        // Returns the inherited airport bounds, whereas the parent dialog returns null here.
        return airport;
    }
}
