/*
 * Shows safety scores as colored numeric markers on the map, with a detail balloon for the marker
 * the user taps. initViews starts a background load of score filters; index changes on those
 * filters go through SafetyItemListenerAdapter and SelectScoreFilterTask into onMapStateChanged,
 * which starts the redraw task built by createRedrawTask. That task clears the map and
 * annotationCache and refills both from the score query. onAnnotationSelected later reads the
 * cache to restyle the tapped marker and fill the balloon. cacheLock guards annotationCache
 * between the background load and selection.
 */
package com.velbevik.view.fragment.map.advice;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.velbevik.background.AsyncRunner;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.poi.CursorReader;
import com.velbevik.poi.MapMarker;
import com.velbevik.poi.MapAnnotation;
import com.velbevik.poi.SafetyScoreQueries;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.StringFormatter;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.fragment.map.MapEventListener;
import com.velbevik.view.fragment.map.AbstractMapFragment.MapLoadTask;
import com.velbevik.view.fragment.map.google.DialogHelper;
import com.velbevik.view.map.BaseMapFragment;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SafetyMapFragment extends BaseMapFragment<SKMapSurfaceViewIMap>
{
	protected int color;
	/**
	 * Maps each row's ROW_ID to the MapMarker that feeds the balloon; written only inside the
	 * redraw task, and onAnnotationSelected takes cacheLock for its lookup.
	 */
	protected HashMap<Integer, MapMarker> annotationCache = new HashMap<Integer, MapMarker>();
    private View balloonLayout;
    private final Object cacheLock = new Object();


    @Override
	public void hideBalloonView()
	{
		if (balloonView != null)
		{
			balloonView.setVisibility(View.GONE);
		}
	}

	
	@Override
	public void setupComponents()
	{
        color = ContextCompat.getColor(getContext(), R.color.mainColor);
	}

	@Override
	public void initViews(View layout)
	{
		super.initViews(layout);
        // Looked up through getView() rather than the layout argument; bindSafetyScores later
        // fills this view.
        balloonLayout =  getView().findViewById(R.id.baloonMainLayout);
        ViewGroup filterContainer = (ViewGroup) layout.findViewById(R.id.filterContentLL);
        MapEventListener eventAdapter = new SafetyItemListenerAdapter(this);
        // Filters load off the caller's thread; ScoreFiltersTask adds their views to
        // filterContainer only if the activity is still there and the list is not empty.
        AsyncRunner.runInBackground(new ScoreFiltersTask(this, filterContainer, eventAdapter));
	}


	@Override
	public void initLocation()
	{
		// Leaves the camera alone when the activity has gone or the map has no defined bounds;
		// otherwise it fits the view to those bounds, passing 4 and 4 to fitBoundingBox.
		if(isActivityGone())
		{
			return;
		}
		if (map != null)
		{
			BoundingBox mapDef = map.getMapDef();
			if (mapDef == null)
			{
				return;
			}
			fitBoundingBox(mapDef.toSkBoundingBox(), 4, 4);
		}
	}

	@Override
	public MapLoadTask createRedrawTask(BoundingBox boundingBox, boolean noRefresh, boolean forceLoad,
	        boolean delay, boolean forceRedoBoundingBox)
	{
		return new MapLoadTask(boundingBox, noRefresh, forceLoad)
		{
			@Override
			protected Object doInBackground(Object[] params)
			{
                // Holding cacheLock across the whole load keeps onAnnotationSelected from seeing a
                // cleared or half-filled annotationCache.
                synchronized (cacheLock) {
                    return loadSafetyScores();
                }

			}

            // Rebuilds all markers from scratch: clears the map and cache, then for each cursor
            // row with valid coordinates adds one annotation to the map and one MapMarker to the
            // cache. The returned list holds only the first marker added, or is empty when no row
            // qualifies. Any exception is logged, and whatever was added before it stays on the
            // map.
            private ArrayList<MapAnnotation> loadSafetyScores() {
                ArrayList<MapAnnotation> scoreMarkers = new ArrayList<MapAnnotation>();
                MapAnnotation firstMarker = null;
                Cursor scoreCursor = null;
                try {
                    Context context = getContext();
                    map.clearMap();
                    annotationCache.clear();

                    // The query uses the map's own definition bounds, not the bounding box passed
                    // to the task.
                    scoreCursor = SafetyScoreQueries.queryScoresInArea(map.getMapDef(), SuggestionDao.getInstance(getContext()));
                    if (scoreCursor != null) {
                        // Rewinds before the loop so the first moveToNext lands on row 0.
                        scoreCursor.moveToPosition(-1);
                    }
                    final Typeface typeFace = Typefaces.defaultFont();
                    while (scoreCursor != null && scoreCursor.moveToNext()) {
                        final double latitude = CursorReader.readDouble(scoreCursor, "ZSS_ZLATITUDE");
                        final double longitude = CursorReader.readDouble(scoreCursor, "ZSS_ZLONGITUDE");
                        // Rows failing the coordinate check are skipped entirely, leaving no
                        // annotation and no cache entry.
                        if (!CoordinateValidator.isValidCoordinate(latitude, longitude)) {
                            continue;
                        }
                        final int score = DatabaseAccess.getIntColumn(scoreCursor, "ZSS_ZSCORE");
                        final String title = DatabaseAccess.getString(scoreCursor, "_id");
                        final String district = DatabaseAccess.getString(scoreCursor, "ZSS_ZDISTRICT");
                        final int markerId = DatabaseAccess.getIntColumn(scoreCursor, "ROW_ID");

                        // A district of "Overall" in any letter case draws the main-style marker;
                        // for example "overall" counts and "North" does not.
                        final boolean main = "Overall".equalsIgnoreCase(district);
                        final int color = MarkerBalloonFactory.scoreToColor(score);
                        // The label is the score formatted with %d, so 7 becomes "7"; the marker
                        // colour comes from the same score.
                        final String scoreText = StringFormatter.format(context, "%d", score);
                        MapAnnotation scoreMarker = ViewUtils.createDayMarker(markerId, latitude, longitude, main, color,
                                scoreText, context, typeFace);
                        // Only the first valid row is added to the returned list.
                        if (firstMarker == null) {
                            scoreMarkers.add(scoreMarker);
                            firstMarker = scoreMarker;
                        }

                        map.addAnnotationWithSettings(scoreMarker, SKAnimationSettings.ANIMATION_NONE);
                        // Keyed by ROW_ID, the value also passed to createDayMarker as markerId;
                        // onAnnotationSelected looks entries up by the annotation's unique ID, so
                        // the two must agree.
                        annotationCache.put(DatabaseAccess.getIntColumn(scoreCursor, "ROW_ID"),
                                DialogHelper.createMarker(scoreCursor, title, latitude, longitude,
                                        context));
                    }

                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                } finally {
                    // Runs on success and failure alike, so the cursor is released even when a row
                    // throws.
                    CommonUtils.closeCursor(scoreCursor);
                }

                return scoreMarkers;

            }

            @Override
            protected void onPostExecute(Object result) {
                // Hands the marker list to MapLoadTask's own onPostExecute.
                super.onPostExecute((ArrayList<MapAnnotation>) result);

            }
        };
    }

	@Override
	public void initLocationListener()
	{
		// First load after the listener is set up, with no bounding box and noRefresh set.
		startLoadTask(null, true, false, null, false, false);
	}

	@Override
	public void onMapStateChanged(boolean noRefresh, boolean removeSelected, boolean forceLoad, boolean forceRedoBoundingBox)
	{
		// Does nothing without a map, a live activity or a surface view.
		if (map == null || isActivityGone())
		{
			return;
		}
		SKMapSurfaceView s = map.getMapSurfaceView();
		if (s == null)
		{
			return;
		}
		if (removeSelected)
		{
			// When removeSelected is set, the running load is cancelled before every annotation
			// and custom POI is wiped; a new load then starts below.
			cancelMapTask();
			s.deleteAllAnnotationsAndCustomPOIs();
		}
		// The new load covers the region currently visible on the surface view.
		BoundingBox mapDef = new BoundingBox(s.getBoundingBoxForRegion(s.getCurrentMapRegion()));
		startLoadTask(mapDef, noRefresh, forceLoad, null, false, forceRedoBoundingBox);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.map_view_sk_travel_safety;
	}

	@Override
	public String getLogTag()
	{
		return "Map-Safety";
	}

    @Override
    public void onMapSetup() {

    }

    @Override
    public boolean prepareData()
	{
		return true;
	}

	@Override
	public void onAnnotationSelected(SKAnnotation annotation)
	{
		// Taps are ignored when there is no balloon, no annotation or nothing cached yet.
		if(balloonView==null || annotation==null )
		{
			return;
		}
		if(annotationCache==null || annotationCache.isEmpty())
		{
			return;
		}
        MapMarker scoreMarker;
        synchronized (cacheLock) {
            // A tapped annotation whose ID has no cache entry leaves the map and balloon
            // unchanged.
            scoreMarker = annotationCache.get(annotation.getUniqueID());
        }

        if (scoreMarker != null) {
            synchronized (cacheLock) {
            // Swaps the tapped marker for a main-style copy with the same ID, position, score
            // colour and label; the plain-style copy is kept in overlayAnnotation rather than
            // added here.
            clearOverlays();
            map.removeAnnotation(scoreMarker.id);
            Context context = getContext();
            final Typeface typeFace = Typefaces.defaultFont();

            overlayAnnotation = ViewUtils.createDayMarker( scoreMarker.id, scoreMarker.getLatitude(),
                    scoreMarker.getLongitude(), false,
                    MarkerBalloonFactory.scoreToColor(scoreMarker.count),
                    scoreMarker.code, context, typeFace);

            MapAnnotation selectedMarker = ViewUtils.createDayMarker( scoreMarker.id, scoreMarker.getLatitude(),
                    scoreMarker.getLongitude(), true,
                    MarkerBalloonFactory.scoreToColor(scoreMarker.count),
                    scoreMarker.code, context, typeFace);

            map.addAnnotation(selectedMarker);
            // Fills the balloon from the cached marker before sliding it into view.
            MarkerBalloonFactory.bindSafetyScores(scoreMarker, balloonLayout);
            ViewUtils.showWithSlideUp(balloonView);
            }


		}
	}

}
