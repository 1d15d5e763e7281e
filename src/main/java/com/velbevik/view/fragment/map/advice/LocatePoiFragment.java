/*
 * Highlights one point on the map. prepareData turns the arguments into a Poi, either by its id or
 * built from a picture, and keeps it in poiLoader. initLocationListener starts a load task for the
 * visible region; the task loads the full MapPoint for poiLoader.id in the background.
 * onPostExecute caches the result in selectedPoi and adds a big marker for it. Later annotation
 * selections reuse that cached point, or start the load again if it is still missing.
 */
package com.velbevik.view.fragment.map.advice;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.model.AppSection;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.MapAnnotation;
import com.velbevik.poi.MapPoint;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.velbevik.view.map.BaseMapFragment;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKScreenPoint;
import com.tahiti.R;

import java.util.ArrayList;

/**
 * Map that highlights a point.
 */
public class LocatePoiFragment extends BaseMapFragment<SKMapSurfaceViewIMap> {

  /**
   * Source of the id for the background load and of the annotation passed to showPoiBalloon; it
   * stays null when there are no arguments. In that case loadSelectedPoi throws inside its try
   * block, logs the exception and returns null.
   */
  private com.velbevik.poi.Poi poiLoader;
  private AppSection mode;
  /**
   * Stays null until a load succeeds; onAnnotationSelected checks it to choose between drawing the
   * marker and reloading.
   */
  private MapPoint selectedPoi;
  
  @Override
  public final String getLogTag() {
    return "Map-Locate-Poi";
  }
  
  @Override
  public final void initViews(View rootView) {
    super.initViews(rootView);
    rootView.setOnClickListener(PoiNoOpClickListener.INSTANCE);
  }
  
  @Override
  public final int getLayoutId() {
    return R.layout.map_view_sk_new;
  }
  
  @Override
  public void onMapRegionChanged(SKCoordinateRegion regionInfo) {
    
  }
  
  @Override
  public void onMapRegionChangeEnded(SKCoordinateRegion skCoordinateRegion) {
  }
  
  @Override
  public void onSingleTap(SKScreenPoint skScreenPoint) {
  }

  @Override
  public final void onMapStateChanged(boolean redraw, boolean cleanup, boolean useCachedOnly, boolean drawPois) {
    // nothing to do
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    poiLoader = null;
    mode = null;
    selectedPoi = null;
  }
  
  @Override
  public void onAnnotationSelected(SKAnnotation annotation) {
    // With a cached point the marker is drawn directly; otherwise a fresh load over the current
    // visible region is started.
    if (selectedPoi != null) {
      showPoiBalloon(annotation, selectedPoi);
    } else {
      com.skobbler.ngx.map.SKMapSurfaceView mapSurface = map.getMapSurfaceView();
      startLoadTask(new BoundingBox(mapSurface.getBoundingBoxForRegion(mapSurface.getCurrentMapRegion())), true, false, null, false, false);
    }
  }
  
  @Override
  public final AbstractMapFragment.MapLoadTask createRedrawTask(BoundingBox bounds, boolean redraw, boolean useCachedOnly, boolean forceRefresh, boolean drawPOis) {
    return new AbstractMapFragment.MapLoadTask(bounds, redraw, useCachedOnly) {
      @Override
      protected final Object doInBackground(Object[] params) {
        // Runs off the main thread and returns either a one-element list or null.
        return loadSelectedPoi();
      }
      @Override
      protected final void onPostExecute(Object o) {
        ArrayList<MapPoint> pois = (ArrayList<MapPoint>) o;
        super.onPostExecute(pois);
        // A null or empty result, or a destroyed activity, leaves the map untouched.
        if (isActivityGone() || pois == null || pois.isEmpty()) {
          return;
        }
        selectedPoi = pois.get(0);
        
        showPoiBalloon(new MapAnnotation(poiLoader), selectedPoi);
        
        // useCachedOnly is the value createRedrawTask received; only then does the map also center
        // on the point.
        if (useCachedOnly) {
          map.centerOnPoi(poiLoader);
        }
      }
      
      // Wraps the single point in a list so onPostExecute can treat it like any POI result. It
      // returns null both when MapDao finds nothing and when loading throws.
      private ArrayList<MapPoint> loadSelectedPoi() {
        MapPoint selectedPoi;
        try {
          selectedPoi = MapDao.loadPoi(poiLoader.id, false, SuggestionDao.getInstance(getContext()));
          if (selectedPoi != null) {
            ArrayList<MapPoint> pois = new ArrayList<MapPoint>();
            pois.add(selectedPoi);
            return pois;
          } else {
            return null;
          }
        } catch (Exception ex) {
          ExceptionReporter.logException(ex, false);
          return null;
        }
      }
    };
  }
  
  private void showPoiBalloon(SKAnnotation annotation, MapPoint selectedPoi) {
      MapAnnotation poiMarker = ViewUtils.createViewMarker(selectedPoi.id, selectedPoi.getLatitude(), selectedPoi.getLongitude(), false, map.getBigMarkerView(selectedPoi.width, selectedPoi.height, selectedPoi.phone, null), null);
      // The marker is added only if the map does not already hold an equal annotation, so repeated
      // loads do not stack copies.
      if (!map.getAllAnnotations().contains(poiMarker)) {
        map.addAnnotation(poiMarker);
      }
      // Records the annotation passed in, not poiMarker, as the current selection.
      selectedAnnotation = annotation;
  }
  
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
    // The settings mode is only a fallback; a non-null bundle replaces it with the argument mode,
    // which defaults to LOCATE_POI.
    mode = AppSection.valueOf(AppSettings.getAppSettingsMapMode(getContext(), AppSection.EXPLORATION.id));
    
    Bundle arguments = getArguments();
    if (arguments != null) {
      boolean isPicture = arguments.getBoolean("is_picture", false);
      mode = AppSection.valueOf(arguments.getInt("com.velbevik.map.mode", AppSection.LOCATE_POI.id));
      
      int idPoiKey = arguments.getInt("ID_POI_KEY", -10);
      
      // Example: with mode LOCATE_POI_PICTURE and is_picture true, the picture is looked up by
      // ID_PICTURE. Any other mode with is_picture true looks the picture up by ID_POI_KEY. With
      // is_picture false, every mode loads the Poi by ID_POI_KEY.
      if (mode == AppSection.LOCATE_POI && isPicture) {
        poiLoader = Poi.loadById(idPoiKey, SuggestionDao.getInstance(getContext()));
      } else if (mode == AppSection.LOCATE_POI_PICTURE && isPicture) {
        // load the picture first and get the poi from that
        com.velbevik.model.Picture picture = com.velbevik.model.Picture.findByPk(SuggestionDao.getInstance(getContext()), arguments.getInt("ID_PICTURE", -10));
        poiLoader = new com.velbevik.poi.Poi(picture, SuggestionDao.getInstance(getContext()));
      } else {
        if (isPicture) {
          resolvePicture(arguments);
        } else {
          poiLoader = Poi.loadById(idPoiKey, SuggestionDao.getInstance(getContext()));
        }
      }
    }
    return true;
  }
  
  private void resolvePicture(Bundle arguments) {
    // The picture key here is ID_POI_KEY, unlike the ID_PICTURE branch in prepareData.
    com.velbevik.model.Picture picturePoi = com.velbevik.model.Picture.findByPk(SuggestionDao.getInstance(getContext()), arguments.getInt("ID_POI_KEY", -10));
    poiLoader = new com.velbevik.poi.Poi(picturePoi, SuggestionDao.getInstance(getContext()));
  }
  
  @Override
  public final void initLocationListener() {
    if (!isActivityGone() && map != null) {
      com.skobbler.ngx.map.SKMapSurfaceView mapSurface = map.getMapSurfaceView();
      // The first load covers the region currently shown, with redraw true and no cache-only mode.
      startLoadTask(new BoundingBox(mapSurface.getBoundingBoxForRegion(mapSurface.getCurrentMapRegion())), true, false, null, false, false);
    }
  }

  @Override
  public final void onMapSetup() {
  }
}
