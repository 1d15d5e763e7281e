/*
 * Provides the concrete list for a parent fragment that implements MapHost, which supplies the
 * bounding box, the overlay point and the selection callback. It reads the subject id from its
 * arguments and enables the compass when the device has compass and location support. It builds
 * the sorting source from the user's settings, passing 0, 1 or 2 as its second argument for
 * around-me, near-gate or neither. Row selections go to the host, and without a MapHost parent no
 * source is built.
 */
package com.velbevik.view.fragment.airport;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.velbevik.cursor.LocationSortedSource;
import com.velbevik.location2.LocationCache;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;

public class AirportMapFragment extends AirportListFragment {

  private boolean hasLocationAccess;

  public static AirportMapFragment newInstance(int subject, final String subjectSymbole,
      int categoryCount, final String gateName, final String gateIata, final boolean isArrival) {
    final AirportMapFragment fragment = new AirportMapFragment();
    final Bundle args = new Bundle();
    // These keys must match the ones read in onViewCreated and in the base class's onCreate.
    args.putInt("KY_CURRENT_SUBJECT", subject);
    args.putString("SUBJECT_SYMBOLE", subjectSymbole);
    args.putInt("ZCATEGORY_COUNT", categoryCount);
    args.putString("gate", gateName);
    args.putString("iata", gateIata);
    args.putBoolean("is_arrival", isArrival);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    final Bundle bundle = getArguments();
    if (bundle != null) {
      // Set here, before onActivityCreated starts the loader whose background query reads
      // currentSubject.
      currentSubject = bundle.getInt("KY_CURRENT_SUBJECT");
    }
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    hasLocationAccess = CommonUtils.hasCompassAndLocation(getContext());
    // Runs the cached location through the list's update logic, with -1 for duration and provider,
    // so lastLocation is set before any sensor fix arrives.
    super.onLocationUpdate(-1, -1, LocationCache.getInstance().getRecentLocation());
  }

  @Override public final boolean isCompassEnabled() {
    return hasLocationAccess;
  }

  @Override protected final LocationSortedSource createPoiModel() {
    if (!(getParentFragment() instanceof MapHost)) {
      // With no source, the loader's query throws, is logged and yields a null cursor.
      return null;
    }
    final boolean isClosestPoisRequested = AppSettings.isAroundMeSorting(getContext());
    final boolean isSelectedPoitsOnRouteRequested =
        AppSettings.isNearMyGateSorting(getContext());
    // Around-me sorting wins when both settings are on. Near-gate sorting falls through to the
    // last case when the host has no overlay point.
    if (isClosestPoisRequested) {
      final Location location = LocationCache.getInstance().getRecentLocation();
      return new LocationSortedSource(
          location == null ? null : new org.mapsforge.geo.GeoPoint(location), 0);
    } else if (isSelectedPoitsOnRouteRequested) {
      final AirportPoint airportPoint = ((MapHost) getParentFragment()).getMapOverlay();
      if (airportPoint != null) {
        return new LocationSortedSource(airportPoint, 1);
      }
    }
    return new LocationSortedSource(null, 2);
  }

  @Override protected final void onMapViewChanged(int selectedId, int position) {
    if (getParentFragment() instanceof MapHost) {
      ((MapHost) getParentFragment()).onMapViewChanged(selectedId, position);
    }
  }

  public interface MapHost {
    void onMapViewChanged(int selectedId, int position);

    void onLocationSelected(AirportPoint airportPoint);

    void onLocationSelected(org.mapsforge.geo.GeoPoint point);

    BoundingBox getLocationFilter();

    void onRefreshRequested();

    AirportPoint getMapOverlay();
  }
}
