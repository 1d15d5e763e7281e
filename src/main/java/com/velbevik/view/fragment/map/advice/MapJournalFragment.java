/*
 * Shows journal entries as map markers, with place and picture counts in a top banner.
 * initLocationListener starts JournalCountsTask for the counts, cancels any load, clears all
 * annotations and loads the visible region. The load task's collectMarkers hides user-placed and
 * off-screen markers and queries journal entries not yet on the map. It wraps each entry as an
 * AirportPoint and adds a marker for those with a non-blank phone field that are in bounds, then
 * appends a fresh marker for the featured POI. On the first load that yields markers, the camera
 * fits to them, and onStateChanged keeps reusing that box. Selecting a marker shows either a photo
 * balloon or a POI balloon, depending on the entry kind.
 */
package com.velbevik.view.fragment.map.advice;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbevik.background.AsyncRunner;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.poi.JournalEntryQueries;
import com.velbevik.poi.MapAnnotation;
import com.velbevik.poi.MapPoint;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Subject;
import com.velbevik.voyage.model.JournalEntry;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.velbevik.view.map.BaseMapFragment;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.List;

public class MapJournalFragment extends BaseMapFragment<SKMapSurfaceViewIMap> {

    /**
     * Inflated in initViews and swapped in as callout content: this one for entries that point to
     * a POI.
     */
    private View osmBalloonView;
    /**
     * Callout content for journal entries of kind 1 or 7, holding pictureView.
     */
    private View pictureBalloonView;

    /**
     * Package-visible so JournalCountsTask can write into it; set to null in onDestroy.
     */
    TextView pictureCountTV;

    TextView placeCountTV;

    private ImageView pictureView;

    /**
     * Box around the markers of the first auto-centred load. While it is set, onStateChanged fits
     * the camera to it instead of using the base behaviour.
     */
    private SKBoundingBox journalBoundingBox;

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_sk;
    }

    @Override
    public final String getLogTag() {
        return "Map-Journal";
    }

    @Override
    public final boolean isActive() {
        return false;
    }

    @Override
    public final boolean prepareData() {
        return true;
    }

    @Override
    public final void initViews(View fragmentView) {

        placeCountTV = (TextView) fragmentView.findViewById(R.id.numberOfPlaceTV);
        pictureCountTV = (TextView) fragmentView.findViewById(R.id.numberOfPictureTV);


        fragmentView.setOnClickListener(JournalClickListener.INSTANCE);
        // The top banner holds the two count views filled by JournalCountsTask.
        fragmentView.findViewById(R.id.topBannerJounralLL).setVisibility(TextView.VISIBLE);

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        osmBalloonView = inflater.inflate(R.layout.custom_balloon_overlay_osm_no_arrow, null);
        osmBalloonView.findViewById(R.id.arrowBallon1).setVisibility(View.GONE);

        pictureBalloonView = inflater.inflate(R.layout.custom_balloon_overlay_sk_picture, null);
        pictureView = (ImageView) pictureBalloonView.findViewById(R.id.pictureIV);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Every view reference and the saved box are dropped after the base teardown;
        // JournalCountsTask checks isActivityGone before touching the count views.
        selectedAnnotation = null;
        osmBalloonView = null;
        pictureBalloonView = null;
        pictureCountTV = null;
        placeCountTV = null;
        pictureView = null;
        journalBoundingBox = null;
    }

    @Override
    public final void onStateChanged(int stateId) {
        if (journalBoundingBox != null) {
            // Uses the same two arguments as the first fit in collectMarkers, so the view returns
            // to the same framing.
            fitBoundingBox(journalBoundingBox, 80, 300);
        } else {
            super.onStateChanged(stateId);
        }
    }

    /**
     * Called by JournalCountsTask; starts a load over the given bounds with every flag false.
     */
    void loadMarkersIn(BoundingBox bounds) {
        startLoadTask(bounds, false, false, null, false, false);
    }

    @Override
    public final AbstractMapFragment.MapLoadTask createRedrawTask(final BoundingBox osmMapData, final boolean refresh, final boolean keepSelected, final boolean selectId, final boolean hasCallback) {
        return new AbstractMapFragment.MapLoadTask(osmMapData, refresh, keepSelected) {
            @Override
            protected final Object doInBackground(Object[] ignore) {
                return collectMarkers();
            }

            @Override
            protected final void onPostExecute(Object result) {
                final ArrayList<MapAnnotation> markers = (ArrayList<MapAnnotation>) result;
                super.onPostExecute(markers);
                // collectMarkers returns null only when the task was cancelled.
                if (markers == null) {
                    return;
                }
                int i = 0;
                for (MapAnnotation marker : markers) {
                    new StringBuilder("onPostExecute.not.null:").append(i++).append(" shouldCancel: ").append(cancelled);
                    // Cancellation is rechecked for each marker. Hidden markers are removed by id,
                    // and the rest are added without animation.
                    if (!cancelled) {
                        if (marker.hidden) {
                            map.removeAnnotation(marker.getUniqueID());
                        } else {
                            map.addAnnotationWithSettings(marker, SKAnimationSettings.ANIMATION_NONE);
                        }
                    } else {
                        break;
                    }
                }

            }

            /**
             * Method that collects map objects relevant to the displayed region and marks the ones that are
             * no longer in the region and that should be hidden from the map (unless they were selected)
             *
             * @return the list of markers that need to be visually updated (hidden/removed or shown)
             */
            private ArrayList<MapAnnotation> collectMarkers() {
                ArrayList<MapAnnotation> updatedMarkers = new ArrayList<MapAnnotation>(200);
                try {
                    session.commit();
                    new StringBuilder("SKBoundingBox 1 ").append(osmMapData != null ? osmMapData.toString() : "empty");
                    final SuggestionDao dao = SuggestionDao.getInstance(getContext());
                    // Loaded once per run so the featured POI's existing marker can be skipped in
                    // the loop and a fresh one appended at the end.
                    final Poi featuredPoi = Poi.loadFeatured(dao);

                    List<SKAnnotation> markers = map.getAllAnnotations();
                    String dbPoiIds = "";
                    for (SKAnnotation annotation : markers) {
                        if (cancelled) {
                            return null;
                        }

                        // The featured POI's current marker is put neither in the result nor in
                        // the exclusion list. Its hidden flag is set only when it is flagged.
                        if (featuredPoi != null && featuredPoi.id == annotation.getUniqueID()) {
                            // will be reloaded
                            if (annotation instanceof MapAnnotation) {
                                MapAnnotation marker = (MapAnnotation) annotation;
                                if (marker.flagged) {
                                    marker.hidden = true;
                                }
                            }
                            continue;
                        }

                        final SKCoordinate coordinate = annotation.getLocation();
                        final double latitude = coordinate.getLatitude();
                        final double longitude = coordinate.getLongitude();
                        boolean markerOnScreen = false;
                        // Same edge rule as the browse map: latitude minimum and longitude maximum
                        // are inclusive, the other two edges exclusive.
                        if (latitude < osmMapData.maxLatitude && latitude >= osmMapData.minLatitude
                                && longitude > osmMapData.minLongitude && longitude <= osmMapData.maxLongitude) {
                            markerOnScreen = true;
                        }

                        // User-placed markers are always hidden and their identifiers are not
                        // excluded. Other MapAnnotations off screen are hidden, but their
                        // identifiers still reach the exclusion list.
                        if (annotation instanceof MapAnnotation && ((MapAnnotation) annotation).userPlaced) {
                            MapAnnotation mapMarker = (MapAnnotation) annotation;
                            mapMarker.hidden = true;
                            updatedMarkers.add(mapMarker);
                            continue;
                        } else if (!markerOnScreen && annotation instanceof MapAnnotation) {
                            // remove stuff that is no longer in view and is not a journal item
                            MapAnnotation mapMarker = (MapAnnotation) annotation;
                            mapMarker.hidden = true;
                            updatedMarkers.add(mapMarker);
                        }
                        // Each reuse identifier is wrapped in single quotes, giving for example
                        // 'x','y' once the trailing comma is cut.
                        dbPoiIds += "'" + annotation.getAnnotationView().getReuseIdentifierWithId() + "',";
                    }
                    if (cancelled) {
                        return null;
                    }
                    Cursor cursor = null;
                    try {
                        // Entries whose identifiers are already listed are skipped. Each remaining
                        // row is read into a JournalEntry and wrapped as an AirportPoint.
                        cursor = JournalEntryQueries.getEntriesExcludingIds(TextUtils2.substringBeforeLast(",", dbPoiIds), SuggestionDao.getInstance(getContext()));
                        while (cursor != null && cursor.moveToNext() && !cancelled) {
                            final JournalEntry jentry = JournalEntryQueries.readJournalEntry(cursor);
                            AirportPoint airportPoint = new AirportPoint(jentry);
                            // Only points with a non-blank phone field that report themselves in
                            // bounds get a marker. The marker id is the title's hashCode, so two
                            // entries with equal titles share an id.
                            if (!TextUtils2.isBlank(airportPoint.phone) && airportPoint.isInBounds()) {
                                updatedMarkers.add(ViewUtils.createViewMarker(airportPoint.title.hashCode(), airportPoint.getLatitude(), airportPoint.getLongitude(), false, map.getMarkerView(airportPoint.width, airportPoint.height, airportPoint.phone), airportPoint.title));
                            }
                        }
                        // Centring happens once: autoCenter is cleared on the first load that
                        // yields any marker. The box covers every entry in updatedMarkers,
                        // including markers flagged hidden above.
                        if (autoCenter && updatedMarkers.size() > 0) {
                            autoCenter = false;
                            journalBoundingBox = BoundingBox.boundingBoxOfItems(updatedMarkers);
                            fitBoundingBox(journalBoundingBox, 80, 300);
                        }

                    } catch (Exception e) {
                        // A failing entry query is only logged; the featured marker is still
                        // appended below.
                        ExceptionReporter.logException(e, false);
                    } finally {
                        CommonUtils.closeCursor(cursor);
                    }

                    if (cancelled) {
                        return null;
                    }
                    // featured

                    if (featuredPoi != null) {
                        // The featured marker takes its subject's colour and symbol; if the
                        // subject cannot be loaded, no featured marker is added.
                        final Subject featuredSubject = Subject.loadSubject(featuredPoi.subjectId, dao);
                        if (featuredSubject != null) {
                            View customView = MarkerBalloonFactory.inflateMarkerView(featuredSubject.color, featuredSubject.symbol, getContext(), null, R.layout.marker_layout);
                            updatedMarkers.add(ViewUtils.createViewMarker(featuredPoi.id, featuredPoi.getLatitude(), featuredPoi.getLongitude(), false, customView, null));
                        }
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }

                return updatedMarkers;
            }
        };
    }

    @Override
    public void onAnnotationSelected(final SKAnnotation annotation) {
        // The selection is stored before the guards, so it is recorded even when no balloon can be
        // shown.
        selectedAnnotation = annotation;
        if (annotation == null || map == null || isActivityGone() || calloutView == null) {
            return;
        }


        // Display the balloon view
        JournalEntry jentry = JournalEntryQueries.getEntryByLocalId(annotation.getAnnotationView().getReuseIdentifierWithId(), SuggestionDao.getInstance(getContext()));

        // No journal entry for the annotation's reuse identifier means no balloon.
        if (jentry == null) {
            return;
        }
        // Kinds 1 and 7 show the entry's photo. Other kinds show the POI balloon only if typeId is
        // positive and the POI with that id loads; otherwise nothing is shown.
        if (jentry.kind != 1 && jentry.kind != 7) {
            if (jentry.typeId > 0) {
                calloutView.setCustomView(osmBalloonView);
                MapPoint loadPoi = MapDao.loadPoi(jentry.typeId, true, SuggestionDao.getInstance(getContext()));
                if (loadPoi == null) {
                    return;
                }
                MarkerBalloonFactory.bindPoiBalloon(loadPoi, Typefaces.getMtripSubjectsFont(getContext()), osmBalloonView);
                calloutView.showAtLocation(annotation.getLocation(), true);
            }
        } else {
            calloutView.setCustomView(pictureBalloonView);
            ImageLoader.loadImage(jentry.photoPath, pictureView, true);
            calloutView.showAtLocation(annotation.getLocation(), true);
        }
    }

    @Override
    public final void onMapSetup() {
    }

    @Override
    public final void initLocationListener() {
        // Counts load on their own background task, in parallel with the marker load started
        // below.
        AsyncRunner.runInBackground(new JournalCountsTask(this));
        // The running load is cancelled before all annotations are cleared, so it cannot add
        // markers back; a fresh load then covers the visible region.
        cancelMapTask();
        calloutView.setCustomView(osmBalloonView);
        SKMapSurfaceView mapSurfaceView = map.getMapSurfaceView();
        mapSurfaceView.deleteAllAnnotationsAndCustomPOIs();
        startLoadTask(new BoundingBox(mapSurfaceView.getBoundingBoxForRegion(mapSurfaceView.getCurrentMapRegion())), false, false, null, false, false);
    }
}
