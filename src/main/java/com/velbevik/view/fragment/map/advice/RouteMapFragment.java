/*
 * Shows a calculated route as a swipeable gallery of turn advices over the map. onMapStateChanged
 * reloads the visible region and posts RouteCalculationRunnable, which calls
 * startRouteCalculation, and a RouteRequestRunnable thread then asks RouteLoader for the route.
 * The result comes back to routeListener, which frames the map and posts AdviceRouteRunnable to
 * fill the gallery with a RouteAdapter. Swiping pages moves the single advice marker and reframes
 * the map. The selected page is saved in onPause and restored in prepareData through
 * pendingAdviceIndex, and a session flag set on swiping stops later results from reframing the
 * map.
 */
package com.velbevik.view.fragment.map.advice;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.model.AppSection;
import com.velbevik.model.RouteDirection;
import com.velbevik.planner.RouteEngine;
import com.velbevik.route.Instruction;
import com.velbevik.route.RouteLoader;
import com.velbevik.route.TurnPhrase;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.poi.MapPoint;
import com.velbevik.poi.NavigationAdvice;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.PagerAdapterBase;
import com.velbevik.view.component.BannerGallery;
import com.velbevik.view.fragment.map.DirectionsBanner;
import com.velbevik.view.fragment.map.TravelSafetyFilterViews;
import com.velbevik.view.fragment.transport2.TransportModeFragment;
import com.velbevik.view.fragment.transport2.TransportModeMapFragment;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.routing.SKRouteAdvice;
import com.skobbler.ngx.routing.SKRouteListener;
import com.skobbler.ngx.routing.SKRouteManager;
import com.tahiti.R;

import org.mapsforge.geo.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class RouteMapFragment extends PoiDetailMapFragment implements TransportModeFragment.TransportModeListener
{

    /**
     * Both coordinates use -500.0 to mean "not set"; getStartPlace and registerMapListeners test
     * for it.
     */
    private double originLatitude;
    private double originLongitude;
    /**
     * Gallery page to select when the next route result arrives, or -1 once it has been applied.
     */
    int pendingAdviceIndex;
    private TextView destinationText;
    /**
     * Last annotation tapped on the map; ShowAnnotationClickListener reads it to open its POI.
     */
    SKAnnotation annotation;
    /**
     * Stays set after a tap, so every onMapStateChanged reopens the callout at this spot while the
     * callout is visible.
     */
    private SKCoordinate annotationPosition;
    RouteLoader routeCalculator;
    View destinationInfoView;
    TextView estimatedTimeText;
    private int originId;
    private int destinationId;
    BannerGallery bannerGallery;
    /**
     * Receives RouteLoader results and errors. Both methods return early once the activity is gone
     * or onDestroy has cleared the gallery.
     */
    RouteLoader.RouteCallback routeListener = new RouteLoader.RouteCallback()
    {
        @Override
        public final void onRoutesReady(List<SKRouteAdvice> advices, int durationInSeconds)
        {
            if (isActivityGone() || bannerGallery == null) {
                return;
            }
            // The map is framed automatically only while the user has not swiped past the first
            // banner and no callout is open at a known annotation.
            if (advices != null && !advices.isEmpty() && !session.getBoolean("KEY_ROUTE_MODIFY_BY_USER", false) && (calloutView == null || calloutView
                                                                                              .getVisibility() != View.VISIBLE || annotationPosition == null))
            {
                // An empty or null result skips the framing and still reaches AdviceRouteRunnable,
                // which clears the gallery.
                if (bannerGallery == null || isActivityGone() || advices == null || advices.isEmpty()) {
                    return;
                }
                // The box spans every advice position together with the two route ends, so the
                // whole route fits on screen.
                SKBoundingBox rect = BoundingBox.boundingBoxWithEnds(advices, registerMapListeners(), getStartPlace());
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int paddingLeft = (int) CommonUtils.toPixels(40, metrics);
                int paddingTop = (int) CommonUtils.toPixels(15, metrics);
                int paddingRight = (int) CommonUtils.toPixels(90, metrics);
                // Before layout the measured height is 0, so the banner allowance never drops
                // below the 40-unit side padding. For example, if toPixels returns its input, the
                // height is 40 and the bottom padding is 40 + 40 + 20 = 100.
                int bannerHeight = Math.max(bannerGallery.getMeasuredHeight(), paddingLeft);
                int paddingBottom = paddingLeft + bannerHeight + (int) CommonUtils.toPixels(20, metrics);
                zoomToBoxWithPadding(rect, paddingTop, paddingRight, paddingBottom, paddingLeft + bannerHeight);
            }
            // Always posted, so the gallery is refreshed even when the framing above is skipped.
            runOnUi(new AdviceRouteRunnable(RouteMapFragment.this, advices, durationInSeconds));
        }

        @Override
        public final void onRouteError(SKRouteListener.SKRoutingErrorCode skRoutingErrorCode)
        {
            if (isActivityGone() || bannerGallery == null) {
                return;
            }
            TripHelper.showLongToast(
                    getString(R.string.We_cannot_calculate_the_routing_between_the_specified_locations),
                    getActivity());
        }
    };
    /**
     * Keeps the map in step with the banner the user swipes to. Only onPageSelected does any work.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {

        @Override
        public void onPageScrollStateChanged(int state)
        {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {

        }

        @Override
        public void onPageSelected(int currentPosition)
        {
            // Any page past the first marks the route as user-browsed, which stops onRoutesReady
            // from reframing the map on later results.
            if (currentPosition > 0) {
                session.putBoolean("KEY_ROUTE_MODIFY_BY_USER", true);
            }
            final RouteAdapter adapter = (RouteAdapter) bannerGallery.getAdapter();
            if (adapter == null) {
                return;
            }
            final SKRouteAdvice advice = adapter.getAdvice(currentPosition);
            if (advice == null) {
                return;
            }
            final SKCoordinate adviceCoordinates = advice.getAdvicePosition();
            // Places the shared advice marker id at the selected advice; AdviceRouteRunnable
            // deletes this same id before it re-adds the marker.
            map.addAnnotation(ViewUtils
                    .createLocationMarker(-2147483647, adviceCoordinates.getLatitude(),
                            adviceCoordinates.getLongitude(), getContext()));
            final List<SKCoordinate> coordinates = new ArrayList<SKCoordinate>();
            // The first page frames the route end point from registerMapListeners together with
            // the first advice. Later pages frame the current advice with the one before it.
            if (currentPosition == 0) {
                coordinates.add(registerMapListeners());
                coordinates.add(adviceCoordinates);
                final SKBoundingBox rect = BoundingBox.boundingBoxOfCoordinates(coordinates);
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                int paddingLeft = (int) CommonUtils.toPixels(40, metrics);
                int paddingTop = (int) CommonUtils.toPixels(15, metrics);
                int paddingRight = (int) CommonUtils.toPixels(90, metrics);
                int bannerHeight = Math.max(bannerGallery.getMeasuredHeight(), paddingLeft);
                int paddingBottom = paddingLeft + bannerHeight + (int) CommonUtils.toPixels(20, metrics);
                zoomToBoxWithPadding(rect, paddingTop, paddingRight, paddingBottom, paddingLeft + bannerHeight);
            }
            else if (currentPosition > 0) {
                // Safe because this branch only runs for currentPosition of 1 or more.
                final SKRouteAdvice previousAdvice = adapter.getAdvice(currentPosition - 1);
                coordinates.add(adviceCoordinates);
                coordinates.add(previousAdvice.getAdvicePosition());
                final SKBoundingBox rect = BoundingBox.boundingBoxOfCoordinates(coordinates);
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                int paddingLeft = (int) CommonUtils.toPixels(40, metrics);
                int paddingTop = (int) CommonUtils.toPixels(15, metrics);
                int paddingRight = (int) CommonUtils.toPixels(90, metrics);
                int bannerHeight = Math.max(bannerGallery.getMeasuredHeight(), paddingLeft);
                int paddingBottom = paddingLeft + bannerHeight + (int) CommonUtils.toPixels(20, metrics);
                zoomToBoxWithPadding(rect, paddingTop, paddingRight, paddingBottom, paddingLeft + bannerHeight);
            }
        }
    };

    /**
     * Loads the stored route ends and the saved gallery position. It returns true in every case.
     */
    @Override
    public final boolean prepareData()
    {
        final Context context = this.getContext();
        this.originId = AppSettings.getEndPoiId(context);
        this.destinationId = AppSettings.getStartPoiId(context);
        this.originLatitude = AppSettings.getStartLat(context);
        this.originLongitude = AppSettings.getStartLon(context);
        // Written by onPause and reset to -1 by onMapLoaded, so a reopened route returns to the
        // banner that was last shown.
        this.pendingAdviceIndex = AppSettings.getCurrentDirection(context);
        return true;
    }

    @Override
    public final void initLocationListener()
    {
        // Resolving the route ends can hit the database, so it runs in the background and only the
        // view updates happen in onResult.
        AsyncRunner.runInBackground(new BackgroundTask<Object>()
        {

            @Override
            public Object compute()
            {
                try {
                    startMarker = getStartPlace();
                    // The end point becomes endMarker only when registerMapListeners returned a
                    // Poi, not a bare GeoPoint built from coordinates.
                    GeoPoint endPlace = registerMapListeners();
                    if (endPlace instanceof Poi) {
                        endMarker = (Poi) endPlace;
                    }
                    if (startMarker != null) {
                        // The start place's name is returned as the label text. If it is missing
                        // or the lookup fails, onResult gets null and leaves the label unchanged.
                        return startMarker.name;
                    }
                }
                catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return null;
            }


            @Override
            public void onResult(Object locationName)
            {
                try {
                    if (isActivityGone()) {
                        // Returning here also skips the map refresh below, so nothing touches a
                        // detached map.
                        return;
                    }
                    if (locationName != null) {
                        destinationText.setText(locationName.toString());
                        bannerGallery.setVisibility(View.VISIBLE);
                        destinationInfoView.setVisibility(View.VISIBLE);
                    }
                }
                catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                // Runs after a null result or a logged exception as well, so the first route
                // calculation starts even without a name.
                onMapStateChanged(true, true, false, false);
                super.onResult(locationName);
            }
        });
        // Relies on containerView having already been inflated by initViews.
        calloutView.setCustomView(containerView);
    }

    /**
     * Every call reloads content for the current region and posts a new route calculation, so map
     * changes restart routing.
     */
    @Override
    public final void onMapStateChanged(boolean animateToPosition, boolean userTriggered, boolean resetZoom, boolean scrollTo)
    {
        if (map == null) {
            return;
        }
        final SKMapSurfaceView view = map.getMapSurfaceView();
        if (userTriggered) {
            // A user-triggered change cancels the pending load and clears every annotation,
            // including the advice marker, before reloading.
            cancelMapTask();
            view.deleteAllAnnotationsAndCustomPOIs();
        }
        startLoadTask(new BoundingBox(view.getBoundingBoxForRegion(view.getCurrentMapRegion())),
                animateToPosition, resetZoom, null, false, scrollTo);
        if (calloutView != null && calloutView.getVisibility() == View.VISIBLE && annotationPosition != null) {
            calloutView.showAtLocation(annotationPosition, true);
        }
        map.postEvent(new RouteCalculationRunnable(this));
    }

    @Override
    public final void initViews(View view)
    {
        final FragmentManager fragmentManager = getChildFragmentManager();
        // The tag check keeps a recreated fragment from adding a second mode picker on top of the
        // restored one.
        if (fragmentManager.findFragmentByTag("route_mode_container") == null) {
            final TransportModeMapFragment fragment = new TransportModeMapFragment();
            fragmentManager.beginTransaction().add(R.id.routeModeContainer, fragment, "route_mode_container")
                    .commit();
        }
        destinationText = (TextView) view.findViewById(R.id.destinationFinalTV);
        estimatedTimeText = (TextView) view.findViewById(R.id.estimatedTime);
        destinationInfoView = view.findViewById(R.id.destinationInfoLL);
        // INVISIBLE rather than GONE keeps the space reserved until a route or name arrives and
        // shows it.
        destinationInfoView.setVisibility(View.INVISIBLE);
        bannerGallery = TravelSafetyFilterViews
                .setupBannerGallery((BannerGallery) view.findViewById(R.id.directionBannerGallery1), pageChangeListener,
                        true);
        // The listener does nothing, but it makes the root view consume taps so they do not pass
        // to views below it.
        view.setOnClickListener(RouteMapEmptyClickListener.INSTANCE);
        final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; initLocationListener later hands it to the callout as its
        // custom view.
        containerView = layoutInflater.inflate(R.layout.custom_balloon_overlay_osm, null);
        containerView.findViewById(R.id.arrowBallon1).setVisibility(View.GONE);
        containerView.findViewById(R.id.mainViewBubble).setOnClickListener(new ShowAnnotationClickListener(this));
    }

    @Override
    public void onAnnotationSelected(SKAnnotation annotation)
    {
        try {
            // Stored before the POI lookup, so the position and annotation stay recorded even when
            // no POI is found and the callout is not shown.
            this.annotationPosition = annotation.getLocation();
            this.annotation = annotation;
            final MapPoint loadPoi = MapDao
                    .loadPoi(annotation.getUniqueID(), false, SuggestionDao.getInstance(getContext()));
            if (loadPoi == null) {
                return;
            }
            MarkerBalloonFactory.bindPoiBalloon(loadPoi, Typefaces.getMtripSubjectsFont(getContext()),
                    calloutView.getRootView());
            calloutView.showAtLocation(annotationPosition, true);
        }
        catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Releases the route loader and drops view and listener references, so a late route result
     * finds the gallery null and returns early.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (routeCalculator != null) {
            routeCalculator.release();
            routeCalculator = null;
        }
        routeListener = null;
        if (bannerGallery != null) {
            bannerGallery.setAdapter(null);
            bannerGallery = null;
        }
        this.annotation = null;
        this.destinationInfoView = null;
        this.estimatedTimeText = null;
        this.destinationText = null;
        this.containerView = null;
        this.pageChangeListener = null;
        // Detaches the SDK-wide route listener, which is a shared singleton and otherwise outlives
        // this fragment.
        SKRouteManager.getInstance().setRouteListener(null);
    }

    /**
     * Returns the POI for originId when the stored coordinates are set, or when both ids are set.
     * For example, coordinates at -500.0 with originId 7 and destinationId -1 give null. Both
     * branches load the same id.
     */
    public final Poi getStartPlace()
    {
        if (this.originLatitude != -500.0 && this.originLongitude != -500.0 && this.originId != -1) {
            return Poi.loadPoiBasic(originId, SuggestionDao.getInstance(getContext()));
        }
        if (this.originId != -1 && this.destinationId != -1) {
            return Poi.loadPoiBasic(originId, SuggestionDao.getInstance(getContext()));
        }
        return null;
    }

    public final GeoPoint registerMapListeners()
    {
        // Returns a bare GeoPoint built from the stored coordinates when they are set. Otherwise it
        // returns the POI for destinationId, or null.
        if (this.originLatitude != -500.0 && this.originLongitude != -500.0 && this.originId != -1) {
            return new GeoPoint(this.originLatitude, this.originLongitude);
        }
        if (this.originId != -1 && this.destinationId != -1) {
            return Poi.loadPoiBasic(destinationId, SuggestionDao.getInstance(getContext()));
        }
        return null;
    }

    /**
     * Each call cancels any calculation in progress and starts a new thread, so rapid map or mode
     * changes supersede earlier requests.
     */
    final void startRouteCalculation()
    {
        if (isActivityGone()) {
            return;
        }
        if (routeCalculator == null) {
            // Created lazily on first use and kept until onDestroy releases it.
            routeCalculator = new RouteLoader(map.getMapSurfaceView());
        }
        routeCalculator.cancel();
        new Thread(new RouteRequestRunnable(this)).start();
    }

    @Override
    public final void onStateChanged(int map)
    {
        if (this.map != null && bannerGallery != null) {
            super.onStateChanged(80 + Math.max(bannerGallery.getMeasuredHeight(), 80));
        }
    }

    @Override
    public final int getLayoutId()
    {
        return R.layout.map_view_sk_routing_new;
    }

    @Override
    public final String getLogTag()
    {
        return "Map-Routing";
    }

    @Override
    public void onPause()
    {
        // Saves the visible banner so prepareData can restore it as pendingAdviceIndex.
        if (bannerGallery != null) {
            AppSettings.setCurrentDirection(bannerGallery.getSelectedItemPosition(), getContext());
        }
        super.onPause();
    }

    @Override
    public final boolean shouldDownloadMap()
    {
        return true;
    }

    @Override
    public final Class getFragmentClass()
    {
        return PoiDetailMapFragment.class;
    }

    @Override

    public final void onMapLoaded()
    {
        // The saved position is cleared so the next route opens on its first banner.
        AppSettings.setCurrentDirection(-1, getContext());
        ActivityNavigator.openMapView(AppSection.EXPLORATION, true, true, (BaseMtripActivity) getActivity());
    }

    @Override
    public final void onModeSelected(int mode)
    {
        startRouteCalculation();
    }

    /**
     * Pager adapter that gives each advice in the list one page.
     */
    public final class RouteAdapter extends PagerAdapterBase
    {
        final List<SKRouteAdvice> advices;

        RouteAdapter(List<SKRouteAdvice> advices)
        {
            this.advices = advices;
        }

        public final SKRouteAdvice getAdvice(int index)
        {
            // Follows List.get, so an index outside 0 to size-1 throws.
            return this.advices.get(index);
        }

        @Override
        public final int getCount()
        {
            return advices.size();
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position)
        {
            // The banner's root view serves as the page key, which is why isViewFromObject
            // compares by identity and destroyItem removes that same view.
            return new AdviceViewHolder(container).bindAdvice(advices.get(position), advices, position, registerMapListeners(), getContext()).bannerView;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object o)
        {
            container.removeView((ViewGroup) o);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }

    /**
     * Fills one direction banner. It picks the turn shown from the advice's own details or from
     * bearings to its neighbours.
     */
    final static class AdviceViewHolder extends DirectionsBanner<SKRouteAdvice>
    {
        public AdviceViewHolder(ViewGroup container)
        {
            super(container);
        }

        /**
         * For three advices, position 1 uses both neighbours, position 2 shows CONTINUE, and
         * position 0 turns from the destination point towards the next advice.
         */
        public final AdviceViewHolder bindAdvice(SKRouteAdvice advice, List<SKRouteAdvice> advices, int position, GeoPoint destinationPoint, Context context)
        {
            // The distance follows the user's metric or imperial setting.
            this.distanceText.setText(GeoUtils.formatDistance(advice.getDistanceToAdvice(), AppSettings.isMetricDistance(context),
                    context));
            this.instructionsText.setText(advice.getStreetName());
            final SKCoordinate adviceCoordinates = advice.getAdvicePosition();
            final int size = advices.size();
            final int previousIndex = position - 1;
            boolean hasPrevious = previousIndex >= 0 && previousIndex < size;
            final int nextIndex = position + 1;
            boolean hasNext = nextIndex < size;
            // Navigation advices carry their own turn details, so no bearings are computed for
            // them.
            if (advice instanceof NavigationAdvice) {
                this.instructionsText.setText(advice.getStreetName());
                directionLabel.setText(Instruction.turnIcon(((NavigationAdvice) advice).details, context));
            }
            else if (hasPrevious && hasNext) {
                final SKRouteAdvice previousAdvice = advices.get(previousIndex);
                final SKRouteAdvice nextAdvice = advices.get(nextIndex);
                // A NavigationAdvice coming next shows CONTINUE instead of a turn computed from
                // bearings.
                if (nextAdvice instanceof NavigationAdvice) {
                    RouteDirection direction = RouteDirection.CONTINUE;
                    this.instructionsText.setText(TurnPhrase.buildPhrase(context, direction, advice.getStreetName()));
                    directionLabel.setText(Instruction.turnIcon(direction, context));
                }
                else {
                    // The incoming bearing runs from this advice to the previous one, and the
                    // outgoing one from the next advice back to this one. RouteEngine.resolveTurn
                    // compares the two.
                    final double inAdvice = GeoUtils.bearingBetweenCoords(adviceCoordinates, previousAdvice.getAdvicePosition());
                    final double outAdvice = GeoUtils.bearingBetweenCoords(nextAdvice.getAdvicePosition(), adviceCoordinates);
                    final RouteDirection direction = RouteEngine.resolveTurn(inAdvice, outAdvice);
                    this.instructionsText.setText(TurnPhrase.buildPhrase(context, direction, advice.getStreetName()));
                    directionLabel.setText(Instruction.turnIcon(direction, context));
                }
            }
            else if (position == size - 1) {
                RouteDirection direction = RouteDirection.CONTINUE;
                this.instructionsText.setText(TurnPhrase.buildPhrase(context, direction, advice.getStreetName()));
                directionLabel.setText(Instruction.turnIcon(direction, context));
            }
            else if (position == 0) {
                final SKCoordinate inAdvice = adviceCoordinates;
                final SKCoordinate outAdvice = advices.get(nextIndex).getAdvicePosition();
                // The first advice has no previous point, so the incoming bearing is taken towards
                // the destinationPoint passed in.
                final double inBearing = GeoUtils.bearingBetweenCoordAndPoint(inAdvice, destinationPoint);
                final double outBearing = GeoUtils.bearingBetweenCoords(outAdvice, adviceCoordinates);
                final RouteDirection direction = RouteEngine.resolveTurn(inBearing, outBearing);
                this.instructionsText.setText(TurnPhrase.buildPhrase(context, direction, advice.getStreetName()));
                directionLabel.setText(Instruction.turnIcon(direction, context));
            }
            else {
                this.instructionsText.setText(advice.getStreetName());
                directionLabel.setText("");
            }
            return this;
        }
    }

    /**
     * Pairs an advice list with its duration in seconds, as unpacked by AdviceRouteRunnable.
     */
    final static class AdviceResult
    {
        final List<SKRouteAdvice> advices;
        final int durationSeconds;

        public AdviceResult(List<SKRouteAdvice> advices, int durationSeconds)
        {
            this.advices = advices;
            this.durationSeconds = durationSeconds;
        }
    }
}
