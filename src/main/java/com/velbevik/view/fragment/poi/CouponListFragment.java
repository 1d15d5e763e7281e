/*
 * Shows the coupon pager: picks its data source by mode and names the preference keys the pager
 * uses to store search, message, date, option, category, selection, position and municipality
 * state. Subject-scoped keys join a prefix, the mode, the subject id and AppSettings2.appName, and
 * are empty when the subject id is -1. The other keys use only the mode, plus the coupon list
 * activity's class name for the POI id and position. Refresh requests are passed on to a parent
 * that listens.
 */
package com.velbevik.view.fragment.poi;

import com.velbevik.ActivityNavigator;
import com.velbevik.cursor.CursorSource;
import com.velbevik.cursor.FlaggedCursorSource;
import com.velbevik.cursor.ItemCursorSource;
import com.velbevik.cursor.TypeCursor;
import com.velbevik.tools.AppSettings2;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.fragment.poi2.CouponPagerFragment;
import com.velbevik.view.fragment.poi2.PoiRefreshListener;

public class CouponListFragment extends CouponPagerFragment implements PoiRefreshListener {

    /**
     * Mode 15200405 reads by poiId and 15200430 by mPoiId. Every other mode, 1520040 included,
     * gets a FlaggedCursorSource built without arguments.
     */
    @Override public final CursorSource createDataSource() {
        if (this.mode == 15200405) {
            return new TypeCursor(this.poiId);
        } else if (this.mode == 15200430) {
            return new ItemCursorSource(this.mPoiId);
        } else {
            return new FlaggedCursorSource();
        }
    }

    @Override public final Class<?> getSubjectClass() {
        return GuideBrowserCouponListActivity.class;
    }

    /**
     * Saves the subject as the category and opens the coupons screen through ActivityNavigator,
     * then returns false in every case.
     */
    @Override public final boolean handleBackPressed() {
        ActivityNavigator.saveCategoryAndOpenCoupons(this.subjectId, null, getActivity());
        return false;
    }

    @Override public final void onRefreshRequested() {
        if (getParentFragment() instanceof PoiRefreshListener) {
            ((PoiRefreshListener) getParentFragment()).onRefreshRequested();
        }
    }

    @Override public final boolean isSearchVisible() {
        return false;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // The location field is cleared only after the base class has finished its own onDestroy.
        this.location = null;
    }

    @Override public final String searchOpenKey() {
        // The returned instance is discarded: the call only has to run before the static appName
        // is read, and every key builder here follows this pattern.
        AppSettings2.getInstance(getContext());
        return "is_search_open" + this.mode + "_" + AppSettings2.appName;
    }

    @Override public final String messageKey() {
        AppSettings2.getInstance(getContext());
        return "mess" + this.mode + "_" + AppSettings2.appName;
    }

    /**
     * Example: mode 15200405 with subject 12 gives "optComp_new_startdate_15200405_12_" followed
     * by appName, while subject -1 gives "" whatever the mode.
     */
    @Override public final String startDateKey() {
        if (this.subjectId == -1) {
            return "";
        }
        AppSettings2.getInstance(getContext());
        return "optComp_new_startdate_" + this.mode + "_" + this.subjectId + "_" + AppSettings2.appName;
    }

    @Override public final String endDateKey() {

        if (this.subjectId == -1) {
            return "";
        }
        AppSettings2.getInstance(getContext());
        return "optComp_new_enddate_" + this.mode + "_" + this.subjectId + "_" + AppSettings2.appName;
    }

    @Override public final String optionKey() {
        if (this.subjectId == -1) {
            return "";
        }
        AppSettings2.getInstance(getContext());
        return "optComp_new_" + this.mode + "_" + this.subjectId + "_" + AppSettings2.appName;
    }

    @Override public final String getCategoryKey() {
        if (this.subjectId == -1) {
            return "";
        }
        AppSettings2.getInstance(getContext());
        return "current_category_key_" + this.mode + "_" + this.subjectId + "_" + AppSettings2.appName;
    }

    @Override public final String selectionKey() {
        if (this.subjectId == -1) {
            return "";
        }
        AppSettings2.getInstance(getContext());
        return "current_selection_" + this.mode + "_" + this.subjectId + "_" + AppSettings2.appName;
    }

    @Override public final String poiIdKey() {
        AppSettings2.getInstance(getContext());
        // Built from the coupon activity's class name rather than subjectId, so this key exists
        // even when the subject is -1.
        return "id_poi_key_of_br_" + this.mode + "_" + GuideBrowserCouponListActivity.class.getName() + "_" + AppSettings2.appName;
    }

    @Override public final String getPositionKey() {
        AppSettings2.getInstance(getContext());
        return "CURRENT_POSITION_POI_" + this.mode + "_" + GuideBrowserCouponListActivity.class.getName() + "_" + AppSettings2.appName;
    }

    @Override public final String getMunicipalityKey() {
        if (this.subjectId == -1) {
            return "";
        }
        AppSettings2.getInstance(getContext());
        return "current_municipality_key_" + this.mode + "_" + this.subjectId + "_" + AppSettings2.appName;
    }
}
