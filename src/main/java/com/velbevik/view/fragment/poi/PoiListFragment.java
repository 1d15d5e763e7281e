/*
 * Backs the generic POI pager, where the mode field decides three things: the cursor source that
 * supplies the pages, an extra value for the query, and the subject class whose name scopes some
 * stored preferences. The key builders join a prefix, the mode, the subject id or the subject
 * class name, and AppSettings2.appName, and the subject-scoped keys are empty when the subject id
 * is -1. Refresh requests go to a parent fragment when it listens.
 */
package com.velbevik.view.fragment.poi;

import android.os.Bundle;

import com.velbevik.cursor.AccommodationCursor;
import com.velbevik.cursor.CodeCursor;
import com.velbevik.cursor.CursorSource;
import com.velbevik.cursor.DateRangeCursor;
import com.velbevik.cursor.DistanceDateSource;
import com.velbevik.cursor.IdCursorSource;
import com.velbevik.cursor.IdentifierCursor;
import com.velbevik.cursor.IntegerCursor;
import com.velbevik.cursor.ItemCursor;
import com.velbevik.cursor.ListCursorSource;
import com.velbevik.cursor.LocationCursor;
import com.velbevik.cursor.LocationDistanceSource;
import com.velbevik.cursor.SelectCursorSource;
import com.velbevik.cursor.TypeCursor;
import com.velbevik.tools.AppSettings2;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.browse.GuideBrowserGeofenceListActivity;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;
import com.velbevik.view.fragment.poi2.BasePoiPagerFragment;
import com.velbevik.view.fragment.poi2.PoiRefreshListener;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.map.TripMapActivity;
import com.velbevik.view.more.MoreSearchPoiListActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.trip.TripActivity;

public class PoiListFragment extends BasePoiPagerFragment implements PoiRefreshListener {

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override public final CursorSource getDataSource() {
        final Bundle arguments = getArguments();
        // Each mode reads the source of the list it was opened from, so the pages follow that
        // list's rows. Without arguments, or for an unlisted mode (the subject list, 1000), it is
        // DistanceDateSource on the current location.
        if (arguments != null) {
            switch (this.mode) {
                case 9100:
                    return new LocationCursor(this.location);
                case 11000:
                case 61000:
                    return new TypeCursor(this.poiId);
                case 21000:
                    // With paging off, mode 21000 shows the single POI through TypeCursor, the
                    // same choice TripPoiFragment makes. With paging on it uses ItemCursor.
                    if (!arguments.getBoolean("KY_HAS_VIEW_PAGER")) {
                        return new TypeCursor(this.poiId);
                    }
                    return new ItemCursor();
                case 31000:
                    // This is the only case that passes sharePoiId into the source.
                    return new AccommodationCursor(this.poiId, this.sharePoiId);
                case 41000:
                    return new IntegerCursor();
                case 51000:
                    return new IdentifierCursor();
                case 71000:
                    return new LocationDistanceSource(this.location);
                case 101000:
                    return new DistanceDateSource(this.location);
                case 111000:
                    return new DateRangeCursor();
                case 121000:
                    return new ListCursorSource();
                case 131000:
                    // Modes 131000 and 141000 both centre a SelectCursorSource on the latitude and
                    // longitude fields. 131000 passes -1 and 0, while 141000 passes the current
                    // poiId and 1.
                    return new SelectCursorSource(new org.mapsforge.geo.GeoPoint(this.latitude, this.longitude), -1, 0);
                case 141000:
                    return new SelectCursorSource(new org.mapsforge.geo.GeoPoint(this.latitude, this.longitude), this.poiId, 1);
                case 151000:
                    return new IdCursorSource(this.mPoiId);
                case 161000:
                    return new CodeCursor(this.mPoiId);
                default:
                    break;
            }
        }
        return new DistanceDateSource(this.location);
    }

    @Override public final Object getQueryExtra() {
        // Example: in mode 41000 the extra is the POI id, in 51000 the share id and in 111000 the
        // location. Every other mode takes the base class's value.
        if (this.mode == 111000) {
            return this.location;
        } else if (this.mode == 41000) {
            return this.poiId;
        } else if (this.mode == 51000) {
            return this.sharePoiId;
        } else {
            return super.getQueryExtra();
        }
    }

    @Override public final boolean needsInitialLoad() {
        // Only modes 101000 and 131000 return true; every other mode, unknown ones included,
        // returns false.
        return this.mode == 101000 || this.mode == 131000;
    }

    @Override public final Class<?> getSubjectClass() {
        final Bundle arg = getArguments();
        // This local copy of the mode, which defaults to 0, is used only by the 21000 test below;
        // every other branch compares the mode field.
        final int mode = arg != null ? arg.getInt("mode_poi_dialog", 0) : 0;
        if (this.mode == 161000) {
            return CameraFragment.class;
        } else if (this.mode == 151000) {
            return GuideBrowserCouponListActivity.class;
        } else if (this.mode == 131000) {
            return CameraFragment.class;
        } else if (this.mode == 121000) {
            return GuideBrowserListPassTourActivity.class;
        } else if (this.mode == 111000) {
            return GuideBrowserNearAccomodationListActivity.class;
        } else if (this.mode == 101000) {
            return GuideBrowserGeofenceListActivity.class;
        } else if (this.mode == 9100) {
            return MoreSearchPoiListActivity.class;
        } else if (this.mode == 71000) {
            return GuideBrowserOnMyWayListActivity.class;
        } else if (this.mode == 11000) {
            return MapViewActivity.class;
        } else if (this.mode == 31000) {
            return GuideVoyageActivity.class;
        } else if (this.mode == 41000) {
            return CameraFragment.class;
        } else if (mode == 21000 || this.mode == 51000) {
            if (this.mapMode) {
                return TripMapActivity.class;
            }
            return TripActivity.class;
        } else {
            // Any mode not listed above falls back to the generic list activity.
            return GuideBrowserListActivity.class;
        }
    }

    /**
     * Subject -1 gives an empty key. Otherwise the shape matches CouponListFragment's, so the two
     * fragments would only share a stored value if they ran with the same mode and subject.
     */
    @Override public final String getStartDateKey() {
        if (this.subjectId == -1) {
            return "";
        }
        AppSettings2.getInstance(getContext());
        return "optComp_new_startdate_" + this.mode + "_" + this.subjectId + "_" + AppSettings2.appName;
    }

    @Override public final String getEndDateKey() {
        if (this.subjectId == -1) {
            return "";
        }
        AppSettings2.getInstance(getContext());
        return "optComp_new_enddate_" + this.mode + "_" + this.subjectId + "_" + AppSettings2.appName;
    }

    @Override public final String getCategoryKey() {
        if (this.subjectId == -1) {
            return "";
        }
        AppSettings2.getInstance(getContext());
        return "current_category_key_" + this.mode + "_" + this.subjectId + "_" + AppSettings2.appName;
    }

    @Override public final String getPositionKey() {
        // Keyed by the subject class, so changing the mode mapping in getSubjectClass leaves
        // stored positions under old keys. Example: mode 9100 gives
        // "CURRENT_POSITION_POI_9100_com.velbevik.view.more.MoreSearchPoiListActivity_" plus appName.
        final String name = getSubjectClass().getName();
        AppSettings2.getInstance(getContext());
        return "CURRENT_POSITION_POI_" + this.mode + "_" + name + "_" + AppSettings2.appName;
    }

    @Override public final String getTagKey() {
        // The tag key leaves out the mode, so all modes that map to one subject class share it.
        // For example, 161000, 131000 and 41000 all give
        // "KY_KEY_TAG_com.velbevik.view.fragment.poi.CameraFragment_" plus appName.
        final String name = getSubjectClass().getName();
        AppSettings2.getInstance(getContext());
        return "KY_KEY_TAG_" + name + "_" + AppSettings2.appName;
    }

    /**
     * CameraFragment forwards in the same way, so a refresh from this page can pass through the
     * dialog to whatever parent listens above it.
     */
    @Override public final void onRefreshRequested() {
        if (getParentFragment() instanceof PoiRefreshListener) {
            ((PoiRefreshListener) getParentFragment()).onRefreshRequested();
        }
    }
}
