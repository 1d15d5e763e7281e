package com.velbevik.view.fragment.map.google;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.MapController;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.poi.MapPoint;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.velbevik.view.fragment.map.google.model.MapMarkerItem;
import com.tahiti.R;

import net.sharewire.googlemapsclustering.ClusterManager;

import java.util.HashMap;

/**
 * Base of the Google map fragments. The map is the GoogleMtripMap fragment of the layout; once its
 * GoogleMap is ready the bounds are shown and the subclass loads its markers with loadDataAsync:
 * onLoadStarted on the main thread, loadInBackground off it, then onDataLoaded with the result.
 */
public abstract class AbstractGoogleMapFragment extends AbstractMapFragment<MapController> implements GoogleMap.OnMarkerClickListener {

    /**
     * Balloon container of the layout, or null when the layout has none.
     */
    protected View balloonLayout;
    /**
     * Set once the map is loaded, and only when the subclass uses clustering.
     */
    protected ClusterManager<MapMarkerItem> clusterManager;
    /**
     * The single location marker, replaced on each location update.
     */
    protected Marker currentMarker;
    /**
     * Marker icons by subject, colour, symbol and key, so reloads reuse them.
     */
    private final HashMap<String, BitmapDescriptor> iconCache = new HashMap<>();

    protected abstract Object[] loadInBackground();

    protected abstract void onDataLoaded(Object[] data);

    protected abstract void onLoadStarted();

    @Override
    public void setupComponents() {
    }

    @Override
    public void initViews(View layout) {
        balloonLayout = layout.findViewById(R.id.balloon_main_layout);
        if (balloonLayout != null) {
            balloonLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public MapController createMap(View view) {
        return (MapController) getChildFragmentManager().findFragmentById(R.id.google_map_fragment);
    }

    /**
     * The GoogleMap arrives asynchronously, so setup waits for it instead of running after the
     * background load as in the base class.
     */
    @Override
    protected void loadMapInBackground() {
        map = createMap(getView());
        if (map == null) {
            onNoMapAvailable();
            return;
        }
        registerMapListener();
    }

    protected void registerMapListener() {
        ((GoogleMtripMap) map).loadMap(new MapReadyListener(this));
    }

    /**
     * Called with the loaded GoogleMap: prepares the data and the bounds off the main thread, then
     * shows the bounds and starts location and data loading.
     */
    final void initMap(GoogleMap googleMap) {
        googleMap.setOnMapClickListener(new MapClickListener(this));
        AsyncRunner.runInBackground(new BackgroundTask<BoundingBox[]>() {
            @Override
            public BoundingBox[] compute() throws Exception {
                if (!prepareData()) {
                    return null;
                }
                return new BoundingBox[]{BoundingBox.getDefaultBox(SuggestionDao.getInstance(getContext()))};
            }

            @Override
            public void onResult(BoundingBox[] bounds) {
                if (isActivityGone() || bounds == null) {
                    return;
                }
                if (map == null) {
                    onNoMapAvailable();
                    return;
                }
                onLoadFinished();
                map.showMapDef(bounds[0], false, false);
                initLocation();
                initLocationListener();
                map.setEnableMyLocation(showMyLocation());
            }
        });
    }

    @Override
    protected void onLoadFinished() {
        if (map == null) {
            return;
        }
        final GoogleMap googleMap = ((GoogleMtripMap) map).map;
        if (googleMap == null) {
            return;
        }
        googleMap.getUiSettings().setAllGesturesEnabled(isMapInteractive());
        googleMap.setOnMarkerClickListener(this);
        if (useClustering() && clusterManager == null) {
            clusterManager = new ClusterManager<>(getContext(), googleMap);
        }
        googleMap.setOnCameraIdleListener(() -> {
            if (clusterManager != null) {
                clusterManager.onCameraIdle();
            }
            onMapCenterChanged(new org.mapsforge.geo.GeoPoint(googleMap.getCameraPosition().target));
        });
        onMapSetup();
    }

    /**
     * Called once the loaded map has its listeners, for subclass settings of the GoogleMap.
     */
    public void onMapSetup() {
    }

    /**
     * Clears the map through onLoadStarted, then loads the markers off the main thread.
     */
    public final void loadDataAsync() {
        if (isActivityGone() || map == null) {
            return;
        }
        onLoadStarted();
        AsyncRunner.runInBackground(new BackgroundTask<Object[]>() {
            @Override
            public Object[] compute() throws Exception {
                return loadInBackground();
            }

            @Override
            public void onResult(Object[] data) {
                if (!isActivityGone()) {
                    onDataLoaded(data);
                }
            }
        });
    }

    @Override
    public boolean prepareData() {
        return true;
    }

    @Override
    public void initLocation() {
        restoreMapPosition();
    }

    /**
     * Moves the camera to the position saved for this fragment class and destination, if any.
     */
    public void restoreMapPosition() {
        if (map == null || ((GoogleMtripMap) map).map == null || !hasSavedPosition()) {
            return;
        }
        String destination = AppSettings2.getDestinationName(getContext());
        org.mapsforge.core.model.MapPosition position = map.getMapPosition();
        if (position == null) {
            return;
        }
        float latitude = session.getFloat(latitudeKey(destination), (float) position.geoPoint.getLatitude());
        float longitude = session.getFloat(longitudeKey(destination), (float) position.geoPoint.getLongitude());
        int zoom = session.getInt(zoomKey(destination), position.zoomLevel);
        moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
    }

    @Override
    public void applyZoom(float azimuthInDegress) {
    }

    /**
     * Replaces the location marker with one at the given location and centres the camera on it.
     */
    @Override
    public void onLocationUpdated(Location location, String title, int rank, int color, String symbol,
            boolean animate, int subjectId, boolean openDetails) {
        clearSelectedMarker();
        if (map == null || !GeoUtils.isValidLocation(location)) {
            return;
        }
        currentMarker = ((GoogleMtripMap) map).addMarker(createMarkerOptions(subjectId, location, rank, color, symbol).title(title));
        moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
    }

    protected final void clearSelectedMarker() {
        if (currentMarker != null) {
            currentMarker.remove();
            currentMarker = null;
        }
    }

    protected final MarkerOptions createMarkerOptions(int subjectId, Location location, int rank, int color, String symbol) {
        return new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude()))
                .icon(getIcon(subjectId, color, symbol, "")).zIndex(rank);
    }

    protected final void moveCamera(CameraUpdate cameraUpdate) {
        ((GoogleMtripMap) map).moveCamera(cameraUpdate);
    }

    /**
     * @return the bounds last shown on the map, or null
     */
    protected final BoundingBox getMapData() {
        if (map == null) {
            return null;
        }
        return ((GoogleMtripMap) map).mapDef;
    }

    protected final Bitmap toBitmap(Drawable drawable) {
        return GeoUtils.drawableToBitmap(drawable);
    }

    protected Bitmap createIcon(int subjectId, int color, String symbol) {
        return toBitmap(MarkerBalloonFactory.createMarkerDrawable(color, symbol, null, getContext()));
    }

    protected final BitmapDescriptor getIcon(int subjectId, int color, String symbol, String key) {
        String cacheKey = subjectId + "_" + color + "_" + symbol + "_" + key;
        BitmapDescriptor icon = iconCache.get(cacheKey);
        if (icon == null) {
            icon = BitmapDescriptorFactory.fromBitmap(createIcon(subjectId, color, symbol));
            iconCache.put(cacheKey, icon);
        }
        return icon;
    }

    protected final BitmapDescriptor getIconFor(Poi poi) {
        return getIcon(poi.subjectId, poi.mainColor, poi.symbol, "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        iconCache.clear();
        clusterManager = null;
        currentMarker = null;
    }

    /**
     * A marker tap is handed to onItemTap as an item; returning false keeps the map's own
     * handling.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return onItemTap(new MapMarkerItem(new MarkerOptions().position(marker.getPosition())
                .title(marker.getTitle()).snippet(marker.getSnippet())));
    }

    protected boolean onItemTap(MapMarkerItem item) {
        return false;
    }

    /**
     * Called when the camera stops moving.
     */
    public void onMapCenterChanged(org.mapsforge.geo.GeoPoint center) {
    }

    protected void showBalloon(MapPoint point) {
        if (balloonLayout == null || point == null) {
            return;
        }
        ViewUtils.showWithSlideUp(balloonLayout);
        ((GoogleMtripMap) map).map.setPadding(0, 0, 0, getBalloonPadding());
    }

    protected void hideBalloon() {
        if (balloonLayout != null && balloonLayout.getVisibility() == View.VISIBLE) {
            ViewUtils.hideWithSlideDown(balloonLayout);
        }
        if (map != null && ((GoogleMtripMap) map).map != null) {
            ((GoogleMtripMap) map).map.setPadding(0, 0, 0, 0);
        }
    }

    protected int getBalloonPadding() {
        return balloonLayout == null ? 0 : balloonLayout.getHeight();
    }

    /**
     * Opens the booking screen with directions to the item.
     */
    final void performAction(MapPoint item) {
        ActivityNavigator.showBookingFragment(item.id, -1, item.width, getActivity(), false, false, 543, getChildFragmentManager());
    }

    final void openDetails(MapPoint item) {
        ActivityNavigator.showDetailFragment(item.id, this);
    }

    protected GoogleMap.InfoWindowAdapter createInfoWindowAdapter() {
        return null;
    }

    protected boolean useClustering() {
        return true;
    }

    protected boolean showMyLocation() {
        return true;
    }

    public boolean isMapInteractive() {
        return true;
    }

    public boolean isTripMap() {
        return false;
    }

    public boolean isFilterEnabled() {
        return false;
    }
}
