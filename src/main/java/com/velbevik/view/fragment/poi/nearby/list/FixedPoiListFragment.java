/*
 * Lists the pois of one subject around a fixed poi, without using the device location. newInstance
 * packs the subject, poi id, symbol, category count and optional centre into arguments; onCreate
 * unpacks the poi id and centre, and createQuery builds its source from them with mode 1. A click
 * opens the camera fragment for the clicked row with the fixed poi and centre.
 */
package com.velbevik.view.fragment.poi.nearby.list;

import android.os.Bundle;

import com.velbevik.cursor.SelectCursorSource;
import com.velbevik.view.fragment.poi.CameraFragment;

/**
 * represente une liste de points d'interet (poi) autour d'un poi avec ou sans images.
 */
public class FixedPoiListFragment extends AbstractPoiListFragment {
    /**
     * Null when newInstance got no position; clicks then do nothing.
     */
    private org.mapsforge.geo.GeoPoint center;
    private int poiId;

    /**
     * creation d'une nouvelle instance.
     *
     * @param subjectId      id du sujet
     * @param position       point central de la liste
     * @param poiId          le poi
     * @param subjectSymbole symbole du sujet
     * @param categoryCount  compteur de categorie
     * @return le fragment
     */
    public static FixedPoiListFragment newInstance(int subjectId, org.mapsforge.geo.GeoPoint position,
                                                   int poiId, String subjectSymbole,
                                                   int categoryCount) {
        FixedPoiListFragment f = new FixedPoiListFragment();
        Bundle args = new Bundle();
        args.putInt("KY_CURRENT_SUBJECT", subjectId);
        args.putInt("ID_POI_KEY", poiId);
        args.putString("SUBJECT_SYMBOLE", subjectSymbole);

        args.putInt("ZCATEGORY_COUNT", categoryCount);
        // Coordinates are stored only with a position, and onCreate rebuilds the centre only when
        // the latitude key exists.
        if (position != null) {
            args.putDouble("com.velbevik.osm.views.latitude", position.getLatitude());
            args.putDouble("com.velbevik.osm.views.longitude", position.getLongitude());
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            poiId = bundle.getInt("ID_POI_KEY");
            if (bundle.containsKey("com.velbevik.osm.views.latitude")) {
                center = new org.mapsforge.geo.GeoPoint(bundle.getDouble("com.velbevik.osm.views.latitude"),
                        bundle.getDouble("com.velbevik.osm.views.longitude"));
            }
        }

    }

    @Override
    public final boolean usesLocation() {
        return false;
    }

    @Override
    protected final SelectCursorSource createQuery() {
        // center is null here when no position was given.
        return new SelectCursorSource(center, poiId, 1);
    }

    @Override
    protected final void onItemClick(int poiId, int position) {
        if (center != null) {
            // Sends the fixed poi's id from the arguments, the subject, the clicked row position
            // and the centre coordinates.
            CameraFragment.showPoiAtLocation(141000, this.poiId, subjectId, position,
                    center.getLatitude(), center.getLongitude(),
                    getChildFragmentManager());
        }
    }
}
