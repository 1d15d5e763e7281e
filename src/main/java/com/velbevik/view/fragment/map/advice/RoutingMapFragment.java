/*
 * Shows a route between two points given in the arguments on an SK map, and lets the user page
 * through the route's advices in a banner gallery. initLocationListener reveals the route views
 * and calls onMapStateChanged, which clears the map and runs calculateRoute. If the stored start
 * point is out of bounds, calculateRoute first asks for the device location, and onLocationFound
 * routes from there; otherwise it starts a background thread. routeListener receives the advices,
 * posts the gallery update to the UI thread and fits the map to them, unless the session flag
 * KEY_ROUTE_MODIFY_BY_USER shows the user has already paged. Paging moves a marker and reframes
 * the map on the chosen step.
 */
package com.velbevik.view.fragment.map.advice;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.model.AppSection;
import com.velbevik.route.RouteLoader;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.poi.MapPoint;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.PagerAdapterBase;
import com.velbevik.view.component.BannerGallery;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.velbevik.view.fragment.map.TravelSafetyFilterViews;
import com.velbevik.view.fragment.transport2.TransportModeFragment;
import com.velbevik.view.fragment.transport2.TransportModeMapFragment;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.routing.SKRouteAdvice;
import com.skobbler.ngx.routing.SKRouteListener;
import com.skobbler.ngx.routing.SKRouteManager;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.List;

public class RoutingMapFragment extends PoiDetailMapFragment implements TransportModeFragment.TransportModeListener {

    public int routeIndex;
    /**
     * Set by onAnnotationSelected and read by openSelectedAnnotation, which hides the callout when
     * this is null.
     */
    SKAnnotation tappedAnnotation;

    View destinationInfo;
    BannerGallery directionGallery;
    TextView estimatedTimeView;
    /**
     * Loaded from AppSettings in prepareData; resetSavedBannerPosition sets it to -1.
     */
    int savedBannerPosition;

    /**
     * Created lazily by calculateRoute from the map surface, and released and nulled in onDestroy.
     */
    RouteLoader routeCalculator;

    private TextView destinationTitle;
    private SKCoordinate annotationPosition;

    /**
     * Read from the "KRC" argument in onCreate, -1 when there are no arguments; picks the
     * destination title in initLocationListener.
     */
    private int locationType;


    /**
     * On each selected advice page, marks that advice on the map and zooms the map to the stretch
     * of route leading to it.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {
            // Page 0 is where the gallery starts, so only later pages count as a user choice; once
            // the flag is set, onRoutesReady stops refitting the map.
            if (i > 0) {
                session.putBoolean("KEY_ROUTE_MODIFY_BY_USER", true);
            }
            RouteAdviceAdapter advices = (RouteAdviceAdapter) directionGallery.getAdapter();

            // The adapter is null before the first route arrives, after an empty result clears it,
            // and after onDestroy.
            if (advices == null) {
                return;
            }

            SKRouteAdvice advice = advices.getAdvice(i);
            if (advice == null) {
                return;
            }
            SKCoordinate position = advice.getAdvicePosition();

            map.addAnnotation(ViewUtils.createLocationMarker(-2147483647,
                    position.getLatitude(), position.getLongitude(), getContext()));

            List<SKCoordinate> boundCoordinates = new ArrayList<SKCoordinate>();
            // The padding keeps the framed stretch clear of the gallery: a gallery measured at 120
            // px gives 200, and an unmeasured one (0) gives 80 + 80 = 160, which is the minimum.
            int paddingVertical = Math.max(directionGallery.getMeasuredHeight(), 80) + 80;
            // Page 0 frames the route start with the first advice; page i frames advice i - 1 with
            // advice i, so page 3 frames advices 2 and 3.
            if (i == 0) {
                boundCoordinates.add(getStartPoint());
                boundCoordinates.add(position);
                fitBoundingBox(BoundingBox.boundingBoxOfCoordinates(boundCoordinates),
                        paddingVertical, paddingVertical);
            } else if (i > 0) {
                int lastAdviceIndex = i - 1;
                if (lastAdviceIndex >= 0) {
                    boundCoordinates.add(position);
                    boundCoordinates.add(advices.getAdvice(lastAdviceIndex).getAdvicePosition());
                    fitBoundingBox(BoundingBox.boundingBoxOfCoordinates(boundCoordinates),
                            paddingVertical, paddingVertical);
                }
            }

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_sk_routing_new;
    }

    @Override
    public final String getLogTag() {
        return "Map-Routing";
    }

    @Override
    public final boolean shouldDownloadMap() {
        return true;
    }

    /**
     * Passed to every RouteLoader.calculate call in this class; onDestroy nulls it.
     */
    RouteLoader.RouteCallback routeListener = new AdviceListener() {
        @Override
        public void onRoutesReady(List<SKRouteAdvice> adviceList, int time) {
            if (isActivityGone() || directionGallery == null) {
                return;
            }
            // With no advices the gallery adapter is cleared on the UI thread, so the page
            // listener finds a null adapter and does nothing.
            if (adviceList == null || adviceList.isEmpty()) {
                runOnUi(() -> {
                    if (directionGallery != null) {
                        directionGallery.setAdapter(null);
                    }
                });
                return;
            }
            // The gallery update runs on the UI thread, while the bounds fit goes to the map's
            // event queue, and only while the user has not paged the gallery.
            runOnUi(new AdviceUpdateTask(this, time, adviceList));
            if (!session.getBoolean("KEY_ROUTE_MODIFY_BY_USER", false)) {
                map.postEvent(new BoundsFitTask(this, adviceList));
            }
        }

        @Override
        public void onRouteError(SKRouteListener.SKRoutingErrorCode skRoutingErrorCode) {
            // NO_RESULTS_FOUND shows the plain message; any other code is appended in parentheses,
            // for example "... (SOME_CODE)".
            final String message = skRoutingErrorCode == SKRouteListener.SKRoutingErrorCode.NO_RESULTS_FOUND ?
                    getString(R.string.We_cannot_calculate_the_routing_between_the_specified_locations) :
                    getString(R.string.We_cannot_calculate_the_routing_between_the_specified_locations) + " (" + skRoutingErrorCode + ")";
            // The answer arrives on the routing thread, as onRoutesReady's does.
            runOnUi(() -> TripHelper.showLongToast(message, getActivity()));
        }
    };

    /**
     * Route callback that hands its fragment to the tasks it posts.
     */
    abstract class AdviceListener implements RouteLoader.RouteCallback {
        final RoutingMapFragment fragment = RoutingMapFragment.this;
    }

    /**
     * Returns the same -1 it stores, so a caller can reset the field and use the value in one
     * expression.
     */
    static int resetSavedBannerPosition(RoutingMapFragment fragment) {
        fragment.savedBannerPosition = -1;
        return -1;
    }

    @Override
    public void onPause() {
        if (directionGallery != null) {
            // Stores the selected page so that prepareData can read it back when the fragment is
            // set up again.
            AppSettings.setCurrentDirection(directionGallery.getSelectedItemPosition(), getContext());
        }
        super.onPause();
    }

    @Override
    public final Class getFragmentClass() {
        return PoiDetailMapFragment.class;
    }

    @Override
    public final void onModeSelected(int mode) {
        // The mode argument is not used; the route calls read the mode from the session key
        // KEY_ROUTE_MODE, with 1 when it is unset.
        calculateRoute();
    }

    private void calculateRoute() {
        if (isActivityGone()) {
            return;
        }
        // The loader is created on first use so that cancel below always has an instance to act
        // on.
        if (routeCalculator == null) {
            routeCalculator = new RouteLoader(map.getMapSurfaceView());
        }
        routeCalculator.cancel();
        // A start point outside the bounds means there is no usable stored start, so the route
        // waits for a location fix answered in onLocationFound under the same code 786.
        if (!getStartPoint().isInBounds()) {
            // no usable start point: ask for the device location first
            requestData(786, true, true);
        } else {
            new Thread(new RefreshRunnable(this)).start();
        }
    }

    /**
     * Parses the "KGS" argument on every call into a new point; the arguments must be present,
     * because there is no null check here as there is in onCreate.
     */
    final org.mapsforge.geo.GeoPoint getStartPoint() {
        return new org.mapsforge.geo.GeoPoint(getArguments().getString("KGS"));
    }

    /**
     * Parses the "KGE" argument the same way as getStartPoint.
     */
    final org.mapsforge.geo.GeoPoint getEndPoint() {
        return new org.mapsforge.geo.GeoPoint(getArguments().getString("KGE"));
    }

    @Override
    public final void onLocationFound(final int source, Location location) {
        super.onLocationFound(source, location);
        // Only the request made by calculateRoute is handled here; the fix replaces the stored
        // start point as the route's origin.
        if (source == 786) {
            if (isActivityGone()) {
                return;
            }

            // calculateRoute creates the loader before it asks for a location, so this is null
            // only after onDestroy.
            if (routeCalculator != null) {
                routeCalculator.calculate(getContext(),
                        new org.mapsforge.geo.GeoPoint(location), getEndPoint(), SuggestionDao.getInstance(getContext()),
                        session.getInt("KEY_ROUTE_MODE", 1), routeListener);
            }
        }
    }

    @Override
    public void onAnnotationSelected(SKAnnotation annotation) {
        try {
            // The position and annotation are stored before the POI lookup, so they stay set even
            // when no POI is found; onMapStateChanged reuses the position to re-show the callout.
            annotationPosition = annotation.getLocation();
            this.tappedAnnotation = annotation;
            MapPoint point = MapDao.loadPoi(annotation.getUniqueID(), false,
                    SuggestionDao.getInstance(getContext()));
            if (point == null) {
                return;
            }
            Typeface typeface = Typefaces.getMtripSubjectsFont(getContext());
            MarkerBalloonFactory.bindPoiBalloon(point, typeface, calloutView.getRootView());
            calloutView.showAtLocation(annotationPosition, true);
        } catch (Exception e) {
            // Any failure while loading or binding is logged and not rethrown, so a bad tap leaves
            // the map as it was.
            ExceptionReporter.logException(e, false);
        }
    }

    @Override
    public final AbstractMapFragment.MapLoadTask createRedrawTask(BoundingBox boundingBox, boolean refreshPois, boolean centralPoisOnly, boolean force, boolean keepCentralAnnotation) {
        // The background step returns null without loading anything, so map redraws add no POIs on
        // this screen.
        return new AbstractMapFragment.MapLoadTask(boundingBox, refreshPois, centralPoisOnly) {
            @Override
            protected final Object doInBackground(Object[] params) {
                return null;
            }
        };
    }

    @Override
    public final boolean prepareData() {
        // Restores the position saved by onPause. onMapLoaded stores -1.
        savedBannerPosition = AppSettings.getCurrentDirection(getContext());
        return true;
    }

    @Override
    public final void initLocationListener() {
        // The codes 785 and 774 pick the destination label; any other value, including the -1
        // default, leaves it empty.
        if (locationType == 785) {
            destinationTitle.setText(getString(R.string.Ship));
        } else if (locationType == 774) {
            destinationTitle.setText(getString(R.string.Saved_location));
        } else {
            destinationTitle.setText("");
        }
        // initViews hid the destination info, and initViews must already have run, because these
        // views are assigned there.
        directionGallery.setVisibility(View.VISIBLE);
        destinationInfo.setVisibility(View.VISIBLE);

        // reloadAddress = true clears annotations before the route is calculated.
        onMapStateChanged(true, true, false, false);
        // containerView is the balloon inflated in initViews, used as the callout content.
        calloutView.setCustomView(containerView);
    }

    @Override
    public final void onMapStateChanged(boolean downloadMap, boolean reloadAddress, boolean wasModified, boolean keepAnnotation) {
        if (map == null) {
            return;
        }
        SKMapSurfaceView mapView = map.getMapSurfaceView();

        if (reloadAddress) {
            cancelMapTask();
            mapView.deleteAllAnnotationsAndCustomPOIs();
        }
        try {

            map.clearMap();
            calculateRoute();

            if (calloutView != null && calloutView.getVisibility() == View.VISIBLE) {
                if (annotationPosition != null) {
                    calloutView.showAtLocation(annotationPosition, true);
                }
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    @Override
    public final void initViews(View view) {
        FragmentManager fm = getChildFragmentManager();
        // The tag lookup stops a second mode picker from being added when the fragment's views are
        // rebuilt.
        Fragment routeFragment = fm.findFragmentByTag("route_mode_container");
        if (routeFragment == null) {
            routeFragment = new TransportModeMapFragment();
            fm.beginTransaction().add(R.id.routeModeContainer, routeFragment, "route_mode_container").commit();
        }

        destinationTitle = (TextView) view.findViewById(R.id.destinationFinalTV);
        estimatedTimeView = (TextView) view.findViewById(R.id.estimatedTime);
        destinationInfo = view.findViewById(R.id.destinationInfoLL);
        // Stays hidden until initLocationListener shows it.
        destinationInfo.setVisibility(View.INVISIBLE);

        BannerGallery gallery = (BannerGallery) view.findViewById(R.id.directionBannerGallery1);
        // The gallery returned by the setup helper is the one kept, with pageChangeListener
        // attached.
        directionGallery = TravelSafetyFilterViews.setupBannerGallery(gallery, pageChangeListener, true);

        view.setOnClickListener(CloseClickListener.INSTANCE);
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        containerView = inflater.inflate(R.layout.custom_balloon_overlay_osm, null);
        // The arrow is hidden, and taps on the bubble go to ToggleClickListener with this
        // fragment.
        containerView.findViewById(R.id.arrowBallon1).setVisibility(View.GONE);
        containerView.findViewById(R.id.mainViewBubble).setOnClickListener(new ToggleClickListener(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing the loader and nulling routeListener make later route helpers in this class do
        // nothing.
        if (routeCalculator != null) {
            routeCalculator.release();
            routeCalculator = null;
        }
        routeListener = null;
        if (directionGallery != null) {
            directionGallery.setAdapter(null);
            directionGallery = null;
        }
        tappedAnnotation = null;
        destinationInfo = null;
        estimatedTimeView = null;
        destinationTitle = null;
        containerView = null;
        pageChangeListener = null;
        // Clears the route listener on the SDK's shared route manager as well.
        SKRouteManager.getInstance().setRouteListener(null);
    }

    @Override
    public final void onMapLoaded() {
        // Stores -1 as the current direction before navigating to the exploration map.
        AppSettings.setCurrentDirection(-1, getContext());
        ActivityNavigator.openMapView(AppSection.EXPLORATION, true, true, (BaseMtripActivity) getActivity());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "KRC" argument or a missing argument bundle gives -1.
        locationType = getArguments() != null ? getArguments().getInt("KRC", -1) : -1;
    }

    @Override
    public final void onStateChanged(int offsetBottom) {
        if (map != null && directionGallery != null) {
            int offsetHorizontal = Math.max(directionGallery.getMeasuredHeight(),
                    80) + 80;
            super.onStateChanged(offsetHorizontal);
        }
    }

    /**
     * Calculates from the stored start point rather than a location fix; it does nothing when no
     * loader exists, before calculateRoute has run or after onDestroy.
     */
    static void calculateRouteFromStart(RoutingMapFragment fragment) {
        RouteLoader loader = fragment.routeCalculator;
        if (loader != null) {
            loader.calculate(fragment.getContext(), fragment.getStartPoint(), fragment.getEndPoint(),
                    SuggestionDao.getInstance(fragment.getContext()),
                    fragment.session.getInt("KEY_ROUTE_MODE", 1), fragment.routeListener);
        }
    }

    /**
     * With no tapped annotation the callout is hidden; otherwise the POI pager opens for that
     * annotation's id and the subject id looked up for it.
     */
    static void openSelectedAnnotation(RoutingMapFragment fragment) {
        SKAnnotation annotation = fragment.tappedAnnotation;
        if (annotation == null) {
            fragment.calloutView.setVisibility(View.GONE);
            return;
        }
        CameraFragment.showPoiPager(11000, annotation.getUniqueID(),
                Poi.findSubjectId(fragment.tappedAnnotation.getUniqueID(), SuggestionDao.getInstance(fragment.getContext())),
                false, 0, fragment.getChildFragmentManager());
    }

    // Intentionally empty.
    static void onBackgroundClick() {
    }

    /**
     * Holds the advice list as passed in, one banner page per advice.
     */
    public final class RouteAdviceAdapter extends PagerAdapterBase {

        final List<SKRouteAdvice> advices;

        RouteAdviceAdapter(List<SKRouteAdvice> advices) {
            this.advices = advices;
        }

        public SKRouteAdvice getAdvice(int position) {
            // List.get throws for a position outside 0 to getCount() - 1.
            return advices.get(position);
        }

        @Override
        public int getCount() {
            return advices.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page binds its advice with the whole list, its position and the route start,
            // and the banner view it returns is also the page's key object.
            return new RouteMapFragment.AdviceViewHolder(container).
                    bindAdvice(advices.get(position), advices, position, getStartPoint(), getContext()).bannerView;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the banner view from instantiateItem to be a LinearLayout.
            container.removeView((LinearLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the view itself as the
            // key.
            return view == object;
        }
    }

}
