/*
 * Shows a marker for a coordinate and label passed in the fragment arguments. prepareData reads
 * them and also loads the accommodation Subject, which decides how the point is drawn.
 * initLocationListener either feeds the coordinate to the base location callback and centers on
 * it, or starts a load task. The task builds a single in-memory MapPoint and, in onPostExecute,
 * adds a big marker when a Subject exists or just centers on the coordinate otherwise.
 */
package com.velbevik.view.fragment.map.advice;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.MapAnnotation;
import com.velbevik.poi.MapPoint;
import com.velbevik.poi.Subject;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.velbevik.view.map.BaseMapFragment;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.tahiti.R;

import java.util.ArrayList;

/**
 * Map that shows a marker at a position given in the arguments.
 */
public class LocatePositionFragment extends BaseMapFragment<SKMapSurfaceViewIMap> {
  
  /**
   * getDouble is called without a default here, so a missing key leaves 0.0 rather than a
   * sentinel.
   */
  private double latitude;
  private double longitude;
  private String text;
  /**
   * Accommodation subject whose id, color and symbol style the marker; when it is null, the map
   * only centers on the position.
   */
  private Subject settings;

  @Override
  public final void initViews(View rootView) {
    super.initViews(rootView);
    rootView.setOnClickListener(PositionNoOpClickListener.INSTANCE);
  }

  @Override
  public final String getLogTag() {
    return "Map-Position";
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    settings = null;
    // Release view and subject references along with the label.
    balloonView3 = null;
    text = null;
  }
  
  @Override
  public final int getLayoutId() {
    return R.layout.map_view_sk_new;
  }
  
  @Override
  public void onMapRegionChanged(SKCoordinateRegion skCoordinateRegion) {
  }
  
  @Override
  public void onMapRegionChangeEnded(SKCoordinateRegion skCoordinateRegion) {
  }

  @Override
  public final void onMapStateChanged(boolean redraw, boolean cleanup, boolean useCachedOnly, boolean drawPois) {
    // nothing to do
  }
  
  @Override
  public void onAnnotationSelected(SKAnnotation annotation) {
  }
  
  @Override
  public final AbstractMapFragment.MapLoadTask createRedrawTask(BoundingBox bounds, boolean redraw, boolean useCachedOnly, boolean forceRefresh, boolean drawPOis) {
    return new AbstractMapFragment.MapLoadTask(bounds, redraw, useCachedOnly) {
      @Override
      protected final Object doInBackground(Object[] params) {
        return buildPoiList();
      }
      @Override
      protected final void onPostExecute(Object o) {
        ArrayList<MapPoint> pois = (ArrayList<MapPoint>) o;
        super.onPostExecute(pois);
        if (isActivityGone() || pois == null || pois.isEmpty()) {
          return;
        }
        // This annotation only carries the argument coordinate. It becomes the selection or the
        // centering target, while the visible marker comes from selectedPoi.
        SKAnnotation annotation = new MapAnnotation(latitude, longitude);
        MapPoint selectedPoi = pois.get(0);
        if (settings != null) {
          // A subject id of 900000 gets the app font for its marker view; every other id passes
          // null.
          MapAnnotation poiMarker = ViewUtils.createViewMarker(selectedPoi.id, selectedPoi.getLatitude(), selectedPoi.getLongitude(), false, map.getBigMarkerView(selectedPoi.width, selectedPoi.height, selectedPoi.phone,
            selectedPoi.width == 900000 ? Typefaces.getMtripFont(getContext()) : null), null);
          if (!map.getAllAnnotations().contains(poiMarker)) {
            map.addAnnotation(poiMarker);
          }
          selectedAnnotation =annotation;
        } else {
          // Without a subject, no marker is added; the map just centers on the argument
          // coordinate.
          centerOnLocation(org.mapsforge.geo.GeoPoint.toLocation(annotation.getLocation()));
        }
      }
      
      // Builds the point from fields alone without a DAO call, so it returns null only if building
      // throws.
      private ArrayList<MapPoint> buildPoiList() {
        MapPoint selectedPoi;
        try {
          selectedPoi = new MapPoint();
          // Every point built here gets the fixed id 100 and carries the KY_TEXT label in code.
          selectedPoi.id = 100;
          selectedPoi.code = text;
          selectedPoi.setLatitude(latitude);
          selectedPoi.setLongitude(longitude);
          if (settings != null) {
            // The subject fields are stored in width, height and phone because getBigMarkerView
            // reads them from there. Example: a subject id of 900000 becomes width 900000 and
            // selects the app font in onPostExecute.
            selectedPoi.width = settings.id;
            selectedPoi.height = settings.color;
            selectedPoi.phone = settings.symbol;
            selectedPoi.visible3 = false;
          }
          ArrayList<MapPoint> pois = new ArrayList<MapPoint>();
          pois.add(selectedPoi);
          return pois;
        } catch (Exception ex) {
          ExceptionReporter.logException(ex, false);
          return null;
        }
      }
    };
  }
  
  private View balloonView3;
  
  @Override
  public final View createBalloonView() {
    // hide arrow
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View balloonView = inflater.inflate(R.layout.custom_balloon_overlay_osm_no_arrow, null);
    // The no-arrow layout still contains the arrow view, so it is hidden explicitly.
    balloonView.findViewById(R.id.arrowBallon1).setVisibility(View.GONE);
    return balloonView;
  }
  
  @Override
  public final boolean prepareData() {
    Bundle arguments = getArguments();
    if (arguments != null) {
      latitude = arguments.getDouble("center_latitude_key");
      longitude = arguments.getDouble("center_longitude_key");
      text = arguments.getString("KY_TEXT");
    }
    // Loaded even when the arguments are null, so the marker style does not depend on them.
    settings = Subject.loadAccommodation(SuggestionDao.getInstance(getContext()));
    return true;
  }
  
  @Override
  public final void initLocationListener() {
    if (!isActivityGone() && map != null) {
      // When this flag is true, the coordinate goes through onLocationUpdate and the map centers
      // on it, and no load task or marker is created.
      boolean moveInsteadLoading = getArguments().getBoolean("KY_IS_O_M_MM_J");
      if (moveInsteadLoading) {
        Location loc = org.mapsforge.geo.GeoPoint.createLocation(latitude, longitude);
        onLocationUpdate(-1, 303, loc);
        centerOnLocation(loc);
      } else {
        com.skobbler.ngx.map.SKMapSurfaceView mapSurface = map.getMapSurfaceView();
        // Otherwise a load over the current visible region builds and draws the marker.
        startLoadTask(new BoundingBox(mapSurface.getBoundingBoxForRegion(mapSurface.getCurrentMapRegion())), true, false, null, false, false);
      }
    }
  }
  
  @Override
  public final void onMapSetup() {

  }
}
