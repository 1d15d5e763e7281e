/*
 * Shows the POIs of the visible region and a detail balloon for the one the user picks.
 * prepareData reads the map mode. initLocationListener then centers on the cached device location
 * in the near-by mode, on a POI id from the intent, or else clears the map and reloads it.
 * onMapStateChanged loads the current bounding box, optionally cancelling the running task and
 * clearing annotations first. Annotation taps and intercepted touches go through showAnnotation,
 * which loads the point and records it in selectedPoint and selectedAnnotation. It then fills the
 * balloon and attaches a DirectionClickListener for that point.
 */
package com.velbevik.view.fragment.map.advice;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;

import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.location2.LocationCache;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.model.AppSection;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.poi.MapAnnotation;
import com.velbevik.poi.MapPoint;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.velbevik.view.map.BaseMapFragment;
import com.skobbler.ngx.map.SKAnnotation;
import com.tahiti.R;

/**
 * Map that shows the POIs of the visible region and a balloon for the selected one.
 */
public class PoiDetailMapFragment extends BaseMapFragment<SKMapSurfaceViewIMap> {
  
  /**
   * Map mode read from the app settings.
   */
  private AppSection mapMode;

  @Override
  public String getLogTag() {
    return "Map";
  }
  
  @Override
  public int getLayoutId() {
    return R.layout.map_view_sk_new_with_gps_and_ballon;
  }
  
  @Override
  public boolean prepareData() {
    // The mode comes from the app settings, with EXPLORATION as the default id;
    // initLocationListener reads it.
    mapMode = AppSection.valueOf(AppSettings.getAppSettingsMapMode(getContext(), AppSection.EXPLORATION.id));
    return true;
  }
  
  @Override
  public final void onMapSetup() {
    // With no selected annotation the callout is hidden; otherwise the POI pager opens for the
    // annotation's id and subject.
    if (selectedAnnotation == null) {
      calloutView.setVisibility(View.GONE);
    } else {
      CameraFragment.showPoiPager(11000, selectedAnnotation.getUniqueID(), Poi.findSubjectId(selectedAnnotation.getUniqueID(), SuggestionDao.getInstance(getContext())), false, 0, getChildFragmentManager());
    }
  }
  
  @Override
  public void initViews(View rootView) {
    super.initViews(rootView);
    rootView.setOnClickListener(PoiDetailNoOpClickListener.INSTANCE);
  }
  
  @Override
  public void initLocationListener() {
    Location recentLocation;
    int idPoiToCenter;
    // The early return applies only in this mode and only when a cached location exists; otherwise
    // the intent path below runs.
    if (mapMode == AppSection.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME ) {
      recentLocation = LocationCache.getInstance().getRecentLocation();
      if (recentLocation != null) {
        map.centerOn(org.mapsforge.geo.GeoPoint.fromLocation(recentLocation));
        return;
      }
    }
    
    // center the poi given by the intent
    Intent intent = getActivity().getIntent();
    // The extra must be above 0. Example: 42 centers on POI 42, while the default -1 or a 0
    // triggers a full clear-and-reload instead.
    if (intent != null && (idPoiToCenter = intent.getIntExtra("ID_POI_KEY_TO_CENTER", -1)) > 0) {
      map.centerOnPoi(Poi.loadPoiBasic(idPoiToCenter, SuggestionDao.getInstance(getContext())));
    } else {
      onMapStateChanged(true, true, false, false);
    }
  }
  
  @Override
  public final boolean shouldInterceptTouch(int poiId) {
    // Shows the balloon centered on the touched POI, then reloads without clearing and returns
    // true so the touch counts as handled.
    showAnnotation(new SKAnnotation(poiId), true);
    onMapStateChanged(false, false, false, false);
    return true;
  }
  
  @Override
  public void onMapStateChanged(boolean redraw, boolean cleanup, boolean useCachedOnly, boolean drawPois) {
    if (map == null || isActivityGone()) {
      return;
    }
    com.skobbler.ngx.map.SKMapSurfaceView mapSurface = map.getMapSurfaceView();
    if (mapSurface == null) {return;}
    
    // Cancels any running load before deleting all annotations and custom POIs, so the new load
    // starts from an empty map.
    if (cleanup) {
      cancelMapTask();
      mapSurface.deleteAllAnnotationsAndCustomPOIs();
    }
    
    // The load always covers the region currently visible on the surface.
    BoundingBox bounds = new BoundingBox(mapSurface.getBoundingBoxForRegion(mapSurface.getCurrentMapRegion()));
    startLoadTask(bounds, redraw, useCachedOnly, null, false, drawPois);
  }
  
  @Override
  public void onAnnotationSelected(SKAnnotation annotation) {
    // A user-placed annotation fits the map to the default box instead of opening a balloon.
    if (annotation instanceof MapAnnotation && ((MapAnnotation) annotation).userPlaced) {
      fitMapDef(BoundingBox.getDefaultBox(SuggestionDao.getInstance(getContext())));
    } else if (annotation != null && map != null && !isActivityGone() && calloutView != null) {
      showAnnotation(annotation, false);
    }
  }
  
  private void showAnnotation(SKAnnotation annotation, boolean center) {

    // MapDao may return null; the selection fields are still set and the image load below is
    // skipped.
    MapPoint selectedPoi = MapDao.loadPoi(annotation.getUniqueID(), false,SuggestionDao.getInstance(getContext()));
    
    if (center) {
      map.centerOnPoi(selectedPoi);
    }
    
    showSelectedPoint(selectedPoi);
    // The selection is recorded before the balloon check, so it is kept even when no balloon view
    // exists.
    selectedPoint = selectedPoi;
    this.selectedAnnotation = annotation;
    if (balloonView == null) {
      return;
    }
    MarkerBalloonFactory.bindPoiDetails(selectedPoi, Typefaces.getMtripSubjectsFont(getContext()), balloonView);
    
    if (selectedPoi != null) {
      ImageLoader.load((ImageView) balloonView.findViewById(R.id.photoIV), selectedPoi.address, selectedPoi.category);
    }
    
    // A new listener bound to this point replaces the previous one, so the direction button always
    // acts on the latest selection.
    DirectionClickListener bookingClickListener = new DirectionClickListener(this, selectedPoi);
    balloonView.findViewById(R.id.directionTV).setOnClickListener(bookingClickListener);

    ViewUtils.showWithSlideUp(balloonView);
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    selectedAnnotation = null;
    mapMode = null;
  }
}
