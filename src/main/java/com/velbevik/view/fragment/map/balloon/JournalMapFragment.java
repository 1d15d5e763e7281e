/*
 * Journal map with a top banner counting places and pictures. initViews hides the balloon, looks
 * up the two count views and shows the banner. initLocationListener then fills the counts, and
 * onDestroy releases the views. The map position is restored from the session, and the redraw
 * task's background step does no work.
 */
package com.velbevik.view.fragment.map.balloon;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.MapController;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.mapview.DateMapView;
import com.velbevik.poi.Journal;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.StringFormatter;
import com.velbevik.tools.ViewUtils;
import com.tahiti.R;

public class JournalMapFragment extends OverlayMapFragment<DateMapView> {
    /**
     * Normalized language of the app locale, set by prepareData.
     */
    String languageCode;
    private TextView placeCountView;
    private TextView pictureCountView;

    @Override
    public final void onItemTap(AirportPoint selected) {
    }

    @Override
    public final int getLayoutId() {
        return R.layout.map_view;
    }

    @Override
    public final String getLogTag() {
        return "Map-Journal";
    }

    @Override
    public final boolean prepareData() {
        SuggestionDao.getInstance(getContext());
        languageCode = AppSettings.normalizeLanguage(AppSettings.getLocale(getContext()).getLanguage());

        return true;
    }

    @Override
    public final void onLoadFinished() {
        LinearLayout contentView = (LinearLayout) getView()
                .findViewById(R.id.mapContentView);
        contentView.addView((View) map);

        map.setZoomButtons(getView().findViewById(R.id.zoomPlusIB),
                getView().findViewById(R.id.zoomMinusIB));
        map.setBaloonEvenHandler(this);
    }

    @Override
    public final DateMapView createMap(View root) {
        return new DateMapView(getContext(), SuggestionDao.getInstance(getContext()));
    }

    @Override
    public final void initViews(View root) {
        // balloon
        View balloonLayout = root.findViewById(R.id.balloon_main_layout);
        balloonLayout.setVisibility(View.GONE);
        placeCountView = (TextView) root.findViewById(R.id.numberOfPlaceTV);
        pictureCountView = (TextView) root.findViewById(R.id.numberOfPictureTV);

        // Root clicks go to a listener whose onClick does nothing.
        root.setOnClickListener(new JournalClickListener(this));

        root.findViewById(R.id.topBannerJounralLL).setVisibility(
                View.VISIBLE);
    }

    @Override
    public final void initLocation() {
        ViewUtils.restoreMapPosition(map, getClass(),
                hasSavedPosition(), session);
    }

    @Override
    public final void initLocationListener() {
        // Counts are reread through Journal.getEntryCounts each time the location listener is set
        // up.
        updateCounts();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        pictureCountView = null;
        placeCountView = null;
    }

    public final void updateCounts() {
        // counts[0] feeds the place view and counts[1] the picture view, so the array needs at
        // least two entries.
        int[] counts = Journal.getEntryCounts(SuggestionDao.getInstance(getContext()));
        // Uses the views set in initViews; after onDestroy they are null, so this must run between
        // the two.
        Context ctx = placeCountView.getContext();
        placeCountView.setText(
                StringFormatter.format(ctx, "%d", counts[0]));
        pictureCountView.setText(
                StringFormatter.format(ctx, "%d", counts[1]));
    }

    @Override
    public final MapLoadTask createRedrawTask(BoundingBox mapTileDef, boolean enableMyLocation, boolean zoomToFull, boolean showOther, boolean showPoiChanged) {
        return new MapLoadTask(mapTileDef, enableMyLocation, zoomToFull){

            @Override
            protected Object doInBackground(Object... strings) {
                return null;
            }
        };
    }

}
