/*
 * Serves the pager inside PoiDialogFragment. KY_HAS_VIEW_PAGER picks either a single-POI
 * TypeCursor on ID_POI_KEY or the ItemCursor list. Map mode picks TripMapActivity or TripActivity,
 * and no initial load is requested.
 */
package com.velbevik.view.fragment.poi;

import com.velbevik.cursor.CursorSource;
import com.velbevik.cursor.ItemCursor;
import com.velbevik.cursor.TypeCursor;
import com.velbevik.view.fragment.poi2.BasePoiPagerFragment;
import com.velbevik.view.map.TripMapActivity;
import com.velbevik.view.trip.TripActivity;

public class TripPoiFragment extends BasePoiPagerFragment {

    @Override public final CursorSource getDataSource() {
        // Reads getArguments() without a null check, so arguments must be set before this runs.
        if (!getArguments().getBoolean("KY_HAS_VIEW_PAGER")) {
            return new TypeCursor(getArguments().getInt("ID_POI_KEY"));
        } else {
            return new ItemCursor();
        }
    }

    @Override public final Class<?> getSubjectClass() {
        if (isMapMode()) {
            return TripMapActivity.class;
        } else {
            return TripActivity.class;
        }
    }

    @Override public final boolean needsInitialLoad() {
        return false;
    }
}
