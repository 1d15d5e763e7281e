/*
 * Map variant of the guide browser. The screen origin taken from SessionHolder, falling back to
 * GUIDE, decides what tapping and toggling a POI do. The origin is also part of every preference
 * key here, so each origin keeps its own selection, dates, filters and position. For guide and
 * add-to-trip origins, toggling adds or removes a visit at the current day and period of the trip.
 * An add may first ask for confirmation when the POI looks closed. Accommodation origins either
 * open a date dialog, whose answer comes back through onDatesSelected, or apply the visit in the
 * background. Once destroyed, origin is null.
 */
package com.velbevik.view.map;

import android.content.Context;
import android.os.Bundle;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.cursor.CursorSource;
import com.velbevik.cursor.DistanceDateSource;
import com.velbevik.holder.SessionHolder;
import com.velbevik.model.ScreenOrigin;
import com.velbevik.model.TimeSlot;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.fragment.browse.ApplyVisitTask;
import com.velbevik.view.fragment.browse.ItemBinder;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;
import com.tahiti.R;

import java.util.Calendar;
import java.util.TimeZone;

public class GuideBrowserMapActivity extends BaseGuideBrowserMapActivity
        implements DateSelectionDialog.ActionListener {

    /**
     * data source
     */
    private ScreenOrigin origin;

    @Override
    public final void onDatesSelected(int itemId, int startHour, int endHour) {
        // The async task is only started. Navigation follows immediately without waiting for its
        // result.
        ViewUtils.runBooleanTaskAsync(this, itemId, startHour, endHour);
        // Only the accommodation-genius origin goes back to trip genius; every other origin opens
        // the trip or map screen.
        if (origin == ScreenOrigin.ACCOMODATION_GENIUS) {
            ActivityNavigator.openTripGenius(-1, true, this);
        } else {
            ActivityNavigator.openTripOrMap(true, (Context) this);
        }
    }

    @Override
    protected final void onItemAction(int itemId, int moduleId, String label) {
        // The municipality comes from the global "current_municipality_key" setting, not from the
        // origin-scoped getMunicipalityKey().
        ItemBinder.handleAction(itemId, subjectId, false,
                origin, null, moduleId,
                label, AppSettings.getInstance(getApplicationContext()).getString("current_municipality_key", ""),
                getSupportFragmentManager(), this);
    }

    @Override
    final void openBrowser() {
        ActivityNavigator.openBrowserList(subjectId, -1, origin, true, this);
    }

    @Override
    public final void exitFlow() {
        // Reads the session's source directly rather than the cached origin used by openBrowser,
        // so a null session source is passed as is.
        ActivityNavigator.openBrowserList(subjectId, -1, SessionHolder.getInstance().dataSource, true, this);
    }

    @Override
    public final void initGeneratedState(Bundle bundle) {
        // When the activity is finishing, origin is not assigned. Otherwise it is set before super
        // runs, so it is available during base setup.
        if (!isFinishing() && (this.origin = SessionHolder.getInstance().dataSource) == null) {
            this.origin = ScreenOrigin.GUIDE;
        }
        super.initGeneratedState(bundle);
    }

    @Override
    public final void logError(int requestCode, String tag, Object data) {
        super.logError(requestCode, tag, data);
        // For request code 45, after the base handling, the accommodation-genius origin opens trip
        // genius and any other origin opens the journal main screen.
        if (requestCode == 45) {
            switch (origin) {
                case ACCOMODATION_GENIUS:
                    ActivityNavigator.openTripGenius(-1, true, this);
                    break;
                default:
                    ActivityNavigator.openJournalMain(this);
                    break;
            }
        }
    }

    @Override
    public final CursorSource createCursorSource() {
        // Items are sourced by distance from the last known location.
        return new DistanceDateSource(currentLocation);
    }

    @Override
    public final Class getActivityClass() {
        // Reports the list activity's class, so class-scoped identifiers resolve to the list
        // screen and the map and list share stored state.
        return GuideBrowserListActivity.class;
    }

    @Override
    protected final boolean shouldRestoreState() {
        // The origin is refreshed from the session on every restore check, so a changed session
        // source takes effect before the base decides.
        this.origin = SessionHolder.getInstance().dataSource;
        if (this.origin == null) this.origin = ScreenOrigin.GUIDE;
        return super.shouldRestoreState();
    }

    @Override
    public final String getMessageKey() {
        // Example: origin GUIDE and app name "X" give "messGUIDE_X". There is no underscore after
        // "mess", unlike the base key.
        return "mess" +
                this.origin.toString() + "_" +
                AppSettings2.getInstance(getApplicationContext()).appName;
    }

    @Override
    public final String getCurrentSubjectKey() {
        // Example: "KY_CURRENT_SUBJECT_GUIDE_<list class name>_X". The position and POI keys below
        // follow the same origin-then-list-class pattern.
        return "KY_CURRENT_SUBJECT_" +
                this.origin.toString() + "_" + GuideBrowserListActivity.class.getName()
                + "_" + AppSettings2.getInstance(getApplicationContext()).appName;
    }

    @Override
    public final String getPositionKey() {
        return "CURRENT_POSITION_POI_" + this.origin.toString() + "_" +
                GuideBrowserListActivity.class.getName() + "_" + AppSettings2.getInstance(getApplicationContext()).appName;
    }

    @Override
    public final String getPoiKey() {
        return "id_poi_key_of_br_" + this.origin.toString() + "_" +
                GuideBrowserListActivity.class.getName() + "_" + AppSettings2.getInstance(getApplicationContext()).appName;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, every key getter here would dereference a null origin, so none may be called
        // once the activity is destroyed.
        this.origin = null;
    }

    @Override
    public final String getStartDateKey() {
        // The date, option, municipality, category and selection keys are scoped by origin and
        // subjectId instead of class. Example: GUIDE, subject 12, app "X" gives
        // "optComp_new_startdate_GUIDE_12_X".
        return "optComp_new_startdate_" + this.origin.toString() + "_" + subjectId +
                "_" + AppSettings2.getInstance(getApplicationContext()).appName;
    }

    @Override
    public final String getEndDateKey() {
        return "optComp_new_enddate_" + this.origin.toString() + "_" + subjectId +
                "_" + AppSettings2.getInstance(getApplicationContext()).appName;
    }

    @Override
    public final String getOptCompKey() {
        return "optComp_new_" + this.origin.toString() + "_" + subjectId +
                "_" + AppSettings2.getInstance(getApplicationContext()).appName;
    }

    @Override
    public final String getMunicipalityKey() {
        return "current_municipality_key_" + this.origin.toString() +
                "_" + subjectId + "_" + AppSettings2.getInstance(getApplicationContext()).appName;
    }

    @Override
    public final String getCategoryKey() {
        return "current_category_key_" + this.origin.toString() +
                "_" + subjectId + "_" + AppSettings2.getInstance(getApplicationContext()).appName;
    }

    @Override
    public final String getSelectionKey() {
        return "current_selection_" +
                this.origin.toString() + "_" + subjectId +
                "_" + AppSettings2.getInstance(getApplicationContext()).appName;
    }

    @Override
    protected final void onItemTap(final int moduleId, int itemId) {
        // A tap on a map item runs the same action as the list, with the current selection as the
        // label.
        onItemAction(itemId, moduleId, selection);
    }

    @Override
    public final void onItemToggled(ItemHolder holder) {
        SuggestionDao dao = SuggestionDao.getInstance(getApplicationContext());
        switch (origin) {
            case GUIDE:
            case ADD_TO_MY_TRIP:
            case ADD_TO_MY_TRIP_FROM_FAVORITE:
                // The checkbox is set checked before any change and after a removal, and unchecked
                // after a successful insert. holder.selected tracks whether the POI is in the
                // trip.
                holder.checkBox.setChecked(true);
                if (holder.selected) {
                    // A selected POI is handled only when both day and period are set
                    // (non-negative); otherwise only the map refresh below happens.
                    if (dayNumber >= 0 && periodType >= 0) {
                        // A visit already at this day and period is removed, otherwise one is
                        // added there.
                        if (TripVisitDao.hasVisitAt(dao, holder.poiId,
                                dayNumber, periodType, trip.pk)) {
                            boolean done = TripVisitDao.removeVisit(holder.poiId,
                                    dayNumber, periodType, true, true,
                                    trip.pk, true, true, dao);
                            if (done) {
                                holder.checkBox.setChecked(true);
                                holder.selected = false;
                            }
                            refreshItem(holder.poiId);
                        } else {
                            Poi poi = new Poi(holder.poiId, holder.label);
                            // The date is computed in GMT from the trip start. For day 2 and
                            // later, dayNumber - 1 days are added: day 3 means start plus 2 days.
                            // Days 0 and 1 stay on the start date.
                            Calendar date = Calendar.getInstance(TimeZone
                                    .getTimeZone("GMT"));
                            date.setTimeInMillis(Trip.getCurrent(
                                    SuggestionDao.getInstance(getApplicationContext())).startDate);
                            if (dayNumber >= 2) {
                                date.add(Calendar.DAY_OF_MONTH, dayNumber - 1);
                            }
                            // The period-aware check decides whether the POI looks open in this
                            // slot. If it does not, the user is asked before adding.
                            if (poi.isAllowedInPeriod(date.getTime(), dao,
                                    TimeSlot.valueOf(periodType))) {
                                boolean done = TripVisitDao.insertVisitAtBestPosition(
                                        holder.poiId, dayNumber, periodType,
                                        trip.pk, dao);
                                if (done) {
                                    holder.checkBox.setChecked(false);
                                    holder.selected = true;
                                }
                                refreshItem(holder.poiId);
                            } else {
                                // The POI id and checkbox are kept while the confirmation dialog
                                // is open, so its answer can finish the add.
                                pendingPoiId = holder.poiId;
                                pendingCheckBox = holder.checkBox;
                                ActivityNavigator
                                        .showDialogWithButtons(
                                                R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__,
                                                getString(R.string.Cancel),
                                                getString(R.string.Add_to_the_trip),
                                                getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
                                                this);
                            }
                        }
                    }
                } else {
                    // For an unselected POI the day and period are not validated first.
                    // Availability is checked for the whole day with isAllowed, without the
                    // period.
                    Poi poi = new Poi(holder.poiId, holder.label);
                    Calendar date = Calendar
                            .getInstance(TimeZone.getTimeZone("GMT"));
                    date.setTimeInMillis(Trip.getCurrent(dao).startDate);
                    if (dayNumber >= 2) {
                        date.add(Calendar.DAY_OF_MONTH, dayNumber - 1);
                    }
                    if (poi.isAllowed(date.getTime(), dao)) {
                        boolean done = TripVisitDao.insertVisitAtBestPosition(
                                holder.poiId, dayNumber, periodType,
                                trip.pk, dao);
                        if (done) {
                            holder.checkBox.setChecked(false);
                            holder.selected = true;
                        }
                        refreshItem(holder.poiId);
                    } else {
                        pendingPoiId = holder.poiId;
                        pendingCheckBox = holder.checkBox;
                        ActivityNavigator
                                .showDialogWithButtons(
                                        R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__,
                                        getString(R.string.Cancel),
                                        getString(R.string.Add_to_the_trip),
                                        getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
                                        this);
                    }

                }
                // Every guide or add-to-trip toggle ends with a map state refresh, whether or not
                // the trip changed.
                mapFragment.onMapStateChanged(false, false, true, false);
                break;
            case ACCOMODATION_GENIUS:
            case ACCOMODATION:
                int poiId = holder.poiId;
                // Accommodation genius asks for dates first. Plain accommodation applies the visit
                // in the background for the trip's period. Any origin not listed in this switch
                // does nothing.
                if (origin == ScreenOrigin.ACCOMODATION_GENIUS) {
                    DateSelectionDialog.showDialog(
                            getSupportFragmentManager(), poiId);
                } else {
                    holder.checkBox.setChecked(true);
                    AsyncRunner.runInBackground(new ApplyVisitTask(
                            poiId, trip.period, this, origin));
                }
                break;
        }
    }

}
