/*
 * Browses a geofence list as a GuideBrowserFragment whose subject is built in code rather than
 * read from arguments, with the fixed id and a "GEO" category. Each persisted-state key is a
 * prefix joined to the app name and either that fixed subject id or the
 * GuideBrowserGeofenceListActivity class name. Rows are ordered by a DistanceDateSource built from
 * the cached location taken in readArguments. After each load, a background query counts featured
 * subjects to show or hide the display button. That button opens SubjectDialog, whose changes come
 * back through onAllSubjectsChanged and reload the list.
 */
package com.velbevik.view.fragment.browse;

import android.database.Cursor;
import android.view.View;

import androidx.loader.content.Loader;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.location2.LocationCache;
import com.velbevik.poi.Subject;
import com.velbevik.poi.TripMeta;
import com.velbevik.cursor.CursorSource;
import com.velbevik.cursor.DistanceDateSource;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.browse.GuideBrowserGeofenceListActivity;
import com.velbevik.view.component.sectioned.SectionedCursorAdapter;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.fragment.guidebrowser.SubjectDialog;
import com.tahiti.R;

public class GeofenceListFragment extends GuideBrowserFragment implements SubjectCategoryDialog.CategorySelectListener, SubjectDialog.OnAllSubjectsChangedListener {

    /**
     * SubjectDialog, opened from onClick, calls this after its subjects change, so the list is
     * reloaded.
     */
    @Override
    public void onAllSubjectsChanged() {
        reloadData();
    }

    @Override
    public void readArguments() {
        // The most recent cached location is captured once here; getQueryHelper later builds its
        // distance ordering from this value.
        userLocation = LocationCache.getInstance().getRecentLocation();
        getClass().getName();
        useMetricUnits = MapManager.obtain(getContext()).connected;
        isHardwareKeyboard = session.hardwareKeyboard;
        // fixed subject id of the geofence list
        subjectId = 900011;
        // The tag is restored from session under getTagKey, falling back to 0 when nothing was
        // saved.
        tagId = session.getInt(getTagKey(), 0);
        // A synthetic locked, public, unpaid, non-featured subject stands in for one read from
        // arguments; its kind mirrors subjectId and its rank is -1.
        subject = new TripMeta();
        subject.kind = subjectId;
        subject.category = "GEO";
        subject.isLocked = true;
        subject.isFeatured = false;
        subject.isPublic = true;
        subject.slug = "";
        subject.isPaid = false;
        subject.subtitle = "";
        subject.rank = -1;
    }

    @Override
    void setupAddButton(View button) {
        // A null button is tolerated here.
        if (button != null) {
            button.setVisibility(View.GONE);
        }
    }

    @Override
    void setupMapButton(View button) {
        // Unlike setupAddButton, this has no null check, so the caller must pass a real view; the
        // listener is attached even though the button is hidden.
        button.setVisibility(View.GONE);
        button.setOnClickListener(new GeofenceBackClickListener(this));
    }

    @Override
    public String getCurrentSubjectKey() {
        String className = GuideBrowserGeofenceListActivity.class.getName();
        AppSettings2.getInstance(getContext());
        // Keys built from the activity class name rather than subjectId are shared by every
        // instance of this screen for the same app name.
        return "KY_CURRENT_SUBJECT_" + className + "_" + AppSettings2.appName;
    }

    @Override
    public String getSearchOpenKey() {
        AppSettings2.getInstance(getContext());
        return "is_search_open_" + AppSettings2.appName;
    }

    @Override
    public String getMessageKey() {
        AppSettings2.getInstance(getContext());
        return "mess_" + AppSettings2.appName;
    }

    @Override
    public String getStartDateKey() {
        // The empty key is returned only while subjectId is -1; after readArguments it is 900011,
        // giving "optComp_new_startdate_900011_" followed by the app name.
        if (subjectId == -1) {
            return "";
        } else {
            int currentSubjectId = subjectId;
            AppSettings2.getInstance(getContext());
            return "optComp_new_startdate_" + currentSubjectId + "_" + AppSettings2.appName;
        }
    }

    @Override
    public String getEndDateKey() {
        if (subjectId == -1) {
            return "";
        } else {
            int currentSubjectId = subjectId;
            AppSettings2.getInstance(getContext());
            return "optComp_new_enddate_" + currentSubjectId + "_" + AppSettings2.appName;
        }
    }

    @Override
    public String getOptionsKey() {
        if (subjectId == -1) {
            return "";
        } else {
            int currentSubjectId = subjectId;
            AppSettings2.getInstance(getContext());
            return "optComp_new_" + currentSubjectId + "_" + AppSettings2.appName;
        }
    }

    @Override
    public String getCategoryKey() {
        if (subjectId == -1) {
            return "";
        } else {
            int currentSubjectId = subjectId;
            AppSettings2.getInstance(getContext());
            return "current_category_key_" + currentSubjectId + "_" + AppSettings2.appName;
        }
    }

    @Override
    public String getSelectionKey() {
        if (subjectId == -1) {
            return "";
        } else {
            int currentSubjectId = subjectId;
            AppSettings2.getInstance(getContext());
            return "current_selection_" + currentSubjectId + "_" + AppSettings2.appName;
        }
    }

    @Override
    public String getPoiIdKey() {
        String className = GuideBrowserGeofenceListActivity.class.getName();
        AppSettings2.getInstance(getContext());
        return "id_poi_key_of_br_" + className + "_" + AppSettings2.appName;
    }

    @Override
    public String getPositionKey() {
        String className = GuideBrowserGeofenceListActivity.class.getName();
        AppSettings2.getInstance(getContext());
        return "CURRENT_POSITION_POI_" + className + "_" + AppSettings2.appName;
    }

    @Override
    public String getTagKey() {
        String className = GuideBrowserGeofenceListActivity.class.getName();
        AppSettings2.getInstance(getContext());
        return "KY_KEY_TAG_" + className + "_" + AppSettings2.appName;
    }

    @Override
    public String getMunicipalityKey() {
        if (subjectId == -1) {
            return "";
        } else {
            int currentSubjectId = subjectId;
            AppSettings2.getInstance(getContext());
            return "current_municipality_key_" + currentSubjectId + "_" + AppSettings2.appName;
        }
    }

    @Override
    public String getClassName() {
        return GuideBrowserGeofenceListActivity.class.getName();
    }

    @Override
    protected int getColumnCount() {
        return ViewUtils.getGridColumnCount(getContext());
    }

    @Override
    SectionedCursorAdapter createAdapter() {
        return new GuideListAdapter(ViewUtils.getGridColumnCount(getContext()));
    }

    @Override
    void refreshItems(int itemKind, int id, String itemImageUrl) {
        // The tapped item is opened in map mode with its kind and the fixed subjectId, and the
        // soft keyboard is dismissed when the search field is open, so it does not cover the
        // result.
        CameraFragment.showPoiInMapMode(101000, itemKind, subjectId, -1, false, itemImageUrl, getChildFragmentManager());
        if (searchOpen) {
            CommonUtils.hideKeyboardFromFocus(getActivity());
        }
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
        // the display button is only shown when more than one subject exists
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public Object compute() throws Exception {
                return hasMultipleSubjects();
            }

            @Override
            public void onResult(Object result) {
                Boolean mHasMultipleSubjects = (Boolean) result;
                super.onResult(mHasMultipleSubjects);
                // The view is updated only if the activity still exists and the button was found,
                // since the result can arrive after the screen is gone.
                if (!isActivityGone() && displayButton != null) {
                    // For example, two featured subjects give VISIBLE and one gives GONE.
                    int multiSubjectDisplayVisibility = mHasMultipleSubjects ? View.VISIBLE : View.GONE;
                    displayButton.setVisibility(multiSubjectDisplayVisibility);
                }
            }

            private Boolean hasMultipleSubjects() {
                Cursor query = null;
                try {
                    query = Subject.queryFeatureItems(SuggestionDao.getInstance(getContext()));
                    // A null cursor, a single row, or no rows all give false; only a count above
                    // one gives true.
                    if (query != null && query.getCount() > 1) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    // Any query failure is treated as "not multiple", so the button hides instead
                    // of the task failing.
                    return false;
                } finally {
                    // The cursor is closed in every path, including when the query threw and it is
                    // still null.
                    CommonUtils.closeCursor(query);
                }
            }
        });

    }

    @Override
    public CursorSource getQueryHelper() {
        // The ordering uses the location captured in readArguments, so readArguments must run
        // first for it to be set.
        return new DistanceDateSource(userLocation);
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored rather than passed on to the parent handler.
        if (v == null) {
            return;
        }

        if (v.getId() == R.id.displayBtnLL) {
            // The dialog's changes return through onAllSubjectsChanged, which reloads the list.
            SubjectDialog.showDialog(getChildFragmentManager());
        } else {
            super.onClick(v);
        }
    }

    @Override
    public boolean isFavoriteDefault() {
        return false;
    }

    @Override
    protected boolean isGuideMode() {
        return false;
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onAddPlaceClick() {
    }
}
