/*
 * Builds and shows one day of a trip as a sectioned list. loadPage hands buildDayCursors' output
 * to the TripListFragment base: it reads the day's visit rows and splits them into three in-memory
 * cursors, one for period separators and ordinary visits, one for accommodation (with a
 * placeholder when there is none), and a one-row visits-only flag. TripListAdapter chooses a row
 * layout from each row's type and period, and binds rows to holders that all share the listener
 * callbacks. Two of those callbacks, openVisit and openMoreInfo, first save the chosen day and
 * period in a background task and only open their dialog in onResult.
 */
package com.velbevik.view.fragment.trip;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.model.ScreenOrigin;
import com.velbevik.model.TimeSlot;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.helpers.DocumentHelper;
import com.velbevik.poi.CursorReader;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.trip.adapter.TripSectionAdapter;
import com.velbevik.view.fragment.trip.itinerary.VisitViewHolder;
import com.velbevik.view.fragment.trip.itinerary.DescriptionViewHolder;
import com.velbevik.view.fragment.trip.itinerary.VisitDetailViewHolder;
import com.velbevik.view.fragment.trip.itinerary.PoiViewHolder;
import com.velbevik.view.fragment.trip.itinerary.AccommodationFooterViewHolder;
import com.velbevik.view.fragment.poi.PoiDetailHelper;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.velbevik.view.fragment.trip.userreview.RateReviewDialog;
import com.velbevik.view.trip.detail.AlbumDialog;
import com.velbevik.view.trip.detail.FilteredCityAreaDialog;
import com.velbevik.view.trip.detail.PoiDialog;
import com.velbevik.view.web.HtmlHelper;
import com.tahiti.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The overrides below supply the page cursors, the footer decision and the adapter to
 * TripListFragment. isEditMode, listView, loading and selectedId are not declared here, so they
 * come from that base.
 */
public class TripDayListFragment extends TripListFragment {

    /**
     * One callback object shared by every row holder.
     */
    private MapCallbacks listener = new MapCallbacks() {

        // The parameters are reused for other meanings: cityId becomes the trip's day number, left
        // its period, bottom a visit order or flag, and top and right are forwarded to PoiDialog.
        @Override public void openVisit(final int mtripId, final int cityId, final int left, final int top, final int right, final int bottom, final boolean online) {
            try {

                // A negative mtripId does nothing at all: nothing is saved, no selection changes
                // and no dialog opens.
                if (mtripId >= 0) {
                    // compute persists the day and period and sets the list selection; the dialog
                    // opens only in onResult, after that work has finished.
                    AsyncRunner.runInBackground(new BackgroundTask() {

                        @Override
                        public Object compute() throws Exception {
                            // Save day and period
                            Trip trip = getTripFragment().getTripInfo();
                            trip.dayNumber = cityId;
                            trip.period = left;
                            // Persists the new day and period together with the trip's pk and
                            // shareId through the shared SuggestionDao instance.
                            Trip.updateDayAndPeriod(trip.period, trip.dayNumber, trip.pk, trip.shareId, SuggestionDao.getInstance(getContext()));

                            // loading ends up as the inverse of online: true when offline, false
                            // when online.
                            loading = (online == true ? false : true);
                            // Offline with bottom == 1 selects the slot just past the last row (an
                            // adapter with 12 rows gives selectedId 12). In every other case
                            // bottom is treated as a visit order and mapped to a position by
                            // findPositionForOrder.
                            if (online == false && bottom == 1) {
                                selectedId = getAdapterCount();
                            } else {
                                selectedId = findPositionForOrder(bottom);
                            }
                            return null;
                        }

                        @Override
                        public void onResult(Object result) {
                            // The dialog is skipped if the activity is gone by the time the
                            // background work returns.
                            if (isActivityGone() == false) {
                                MapManager.isOffline();
                                PoiDialog.show(mtripId, top, "", right, getChildFragmentManager());
                            }
                        }

                    });
                }
            } catch (Exception e) {
                // Errors are logged and swallowed, so a failed tap shows nothing to the user.
                ExceptionReporter.logException(e, false);
            }
        }

        @Override
        public void openMoreInfo(final int screenType, final int dayNumber, final int period, final int visitOrder, final int adapterPosition) {
            if (isEditMode) { return; }

            try {
                if (screenType == -8) {
                    // The selected tab is saved before the dialog is shown, and the method returns
                    // without background work.
                    getTripFragment().saveSelectedTab();
                    FilteredCityAreaDialog.show(getChildFragmentManager(), 1043240);
                    return;
                }
                if (screenType >= 0) {
                    AsyncRunner.runInBackground(new BackgroundTask() {

                        @Override
                        public Object compute() throws Exception {
                            return saveCurrentTrip();
                        }

                        // Save day and period
                        private Void saveCurrentTrip() {
                            // Save errors are caught here, so onResult still runs and the POI opens
                            // even when the save failed.
                            try {
                                Trip trip = getTripFragment().getTripInfo();
                                trip.dayNumber = dayNumber;
                                trip.period = period;
                                Trip.updateDayAndPeriod(trip.period, trip.dayNumber, trip.pk, trip.shareId, SuggestionDao.getInstance(getContext()));
                            } catch (Exception e) {
                                ExceptionReporter.logException(e, false);
                            }
                            return null;
                        }

                        @Override
                        public void onResult(Object result) {
                            // The base onResult runs before the activity check.
                            super.onResult(result);
                            if (isActivityGone() == false) {
                                // visitOrder and adapterPosition reach handleMoreInfo as its event
                                // and section arguments.
                                handleMoreInfo(screenType, visitOrder, adapterPosition);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
        }

        @Override
        public void openPoiPager(int visitId, int subjectId, int categoryId) {
            // The second pager argument is always 0.
            CameraFragment.showPagerPoi(visitId, 0, subjectId, categoryId, getChildFragmentManager());
        }

        @Override
        public void openAlbum(int subjectId, int index) {
            AlbumDialog.open(getChildFragmentManager(), subjectId, index);
        }

        @Override public boolean isEditMode() { return isEditMode; }

        // Ignored in edit mode. The host activity must be a BaseMtripActivity, because the cast
        // throws ClassCastException otherwise.
        @Override public void openLink(String url) {
            if (isEditMode) { return; }
            CommonUtils.handleLink(url, ((BaseMtripActivity) getActivity()), -1, true, true, true);
        }

        // Ratings can't be started in edit mode.
        @Override public void rateVisit(int visitId) {
            if (isEditMode) { return; }
            RateReviewDialog.showForPoi(visitId, getChildFragmentManager());
        }

        // Unlike links and ratings, removal is not blocked in edit mode; the false flag is passed
        // on unchanged.
        @Override public void removeVisit(int visitId, int categoryId) {
            removeVisitAndRefresh(visitId, categoryId, false);
        }

        @Override
        public org.mapsforge.geo.GeoPoint getPreviousVisitPoint(int selectedVisit) {
            org.mapsforge.geo.GeoPoint marker = null;
            if (listView != null && isActivityGone() == false && (listView.getAdapter() instanceof TripSectionAdapter)) {
                TripSectionAdapter adapter = (TripSectionAdapter) listView.getAdapter();

                // Selection 0 has no predecessor.
                if (selectedVisit == 0) {
                    return null;

                } else if (selectedVisit == 1) {
                    Cursor cursor = adapter.cursor;
                    // With fewer than two cursor rows there is no previous point to find.
                    if (cursor.getCount() < 2) {
                        return null;
                    }
                    // Analyzing cursor may change It's position
                    adapter.saveCursorPosition();
                    // The scan runs backwards from the last adapter row, so the latest starting
                    // point wins. For example, with valid starting points at positions 2 and 7,
                    // row 7's coordinates are returned.
                    int itemCount = adapter.getItemCount();
                    // Last starting point of the list
                    for (int position = itemCount - 1; position >= 0; position--) {
                        // Positions the cursor can't reach (moveToPosition returns false) are
                        // skipped, not treated as errors.
                        if (cursor.moveToPosition(position)) {
                            boolean isStartingPoint = (DatabaseAccess.getIntColumn(cursor,"ZPOI_IS_STARTING_POINT") == 1);
                            if (isStartingPoint && DatabaseAccess.getIntColumn(cursor,"_id") >= 0) {
                                double latitude = CursorReader.readDouble(cursor, "ZA_ZLATITUDE");
                                double longitude = CursorReader.readDouble(cursor, "ZA_ZLONGITUDE");
                                marker = new org.mapsforge.geo.GeoPoint(latitude, longitude);
                                break;
                            }
                        }
                    }
                    // The position is restored whether or not a marker was found, so the adapter's
                    // own reading continues from its old row.
                    adapter.restoreCursorPosition();

                } else {
                    // Analyzing cursor may change It's position
                    Cursor cursor = adapter.cursor;

                    adapter.saveCursorPosition();
                    int m = -1;
                    cursor.moveToPosition(-1);
                    int itemCount = adapter.getItemCount();
                    for (int position = 0; position < itemCount; position++) {
                        cursor.moveToPosition(position);
                        // The first row whose ZVISIT_ORDER_IN_VIEW equals selectedVisit is the
                        // anchor; the outer loop breaks after it even when no earlier point
                        // exists.
                        if (DatabaseAccess.getIntColumn(cursor, "ZVISIT_ORDER_IN_VIEW") == selectedVisit) {
                            // Walk back to the closest previous row that is a visit
                            while ((position - 1) >= 0 && position < cursor.getCount()) {
                                position--;
                                cursor.moveToPosition(position);
                                m = DatabaseAccess.getIntColumn(cursor, "_id");
                                if (m >= 0) {
                                    break;
                                }
                            }
                            // If the anchor is at position 0, or every earlier row has a negative
                            // _id, m stays negative and marker stays null.
                            if (m >= 0) {
                                marker = new org.mapsforge.geo.GeoPoint(CursorReader.readDouble(cursor, "ZA_ZLATITUDE"), CursorReader.readDouble(cursor, "ZA_ZLONGITUDE"));
                            }
                            break;
                        }
                    }
                    adapter.restoreCursorPosition();
                }
            }
            return marker;
        }
    };

    @Override
    public final void handleMoreInfo(int viewId, int event, int section) {
        Trip trip;
        TripViewContract tripFragment = getTripFragment();
        boolean isTemplate = (tripFragment != null && (trip = tripFragment.getTripInfo()) != null) ? trip.isTemplate : false;
        CameraFragment.showSuggestedPoi(viewId, event, section, isTemplate, getChildFragmentManager());
    }

    @Override
    public final void onValueChanged(int viewId, int value) {
        if (viewId == 1040) {
            switch (value) {
                case 900000:
                    // Both check tasks receive this fragment and run through AsyncRunner, like the
                    // listener's background work.
                    AsyncRunner.runInBackground(new PlaceCheckTask(this));
                    break;

                case 12111112:
                    AsyncRunner.runInBackground(new BookingCheckTask(this));
                    break;

                case 12111113:
                    // Opens the screen directly, with the accommodation origin, without background
                    // work.
                    DocumentHelper.showScreen(900001, getActivity(), false, ScreenOrigin.ACCOMODATION);
                    break;

                default:
                    break;
            }
        }
        super.onValueChanged(viewId, value);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is cleared only after the base cleanup has run.
        listener = null;
    }

    @Override
    protected final Cursor[] loadPage(int dayNumber) {
        // Load data
        return buildDayCursors(dayNumber);
    }

    @Override
    protected final boolean shouldShowFooter(View view, Cursor cursor) {

        AccommodationFooterViewHolder mPoiHolder = null;
        try {
            mPoiHolder = new AccommodationFooterViewHolder(view, listener);
            return mPoiHolder.bind(cursor);

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return false;
    }

    /**
     * Index 0 holds separators and ordinary visits, index 1 holds accommodation visits or a
     * placeholder, and index 2 holds the visits-only flag. When there is no activity, all three
     * come back empty. If something fails, the rows added before the failure are kept and
     * returned.
     */
    private MatrixCursor[] buildDayCursors(int dayNumber) {
        MatrixCursor[] cursors = new MatrixCursor[] {
                new MatrixCursor(PoiQueries.poiColumns),
                new MatrixCursor(PoiQueries.poiColumns),
                new MatrixCursor(new String[] { "ZVISIT_HAS_VISIT" })};

        // Declared outside the try so that finally can close it even when the query or a later
        // read throws.
        Cursor empTypes = null;
        try {
            if (getActivity() != null) {
                // Loaded once per build; it is used only to decide the reviewable column.
                GroupInfo group = GroupInfo.loadCurrentGroup(SuggestionDao.getInstance(getContext()));
                Context context = getContext();
                Locale locale = AppSettings.getLocale(context);
                // A 12-hour pattern with an AM/PM marker in the user's locale. A start time that
                // doesn't parse with it leaves that row's end time empty.
                SimpleDateFormat format = new SimpleDateFormat("hh:mm a", locale);
                Trip trip = getTripFragment().getTripInfo();

                // Written before the visit query runs, so the flag row is present even if the
                // query fails or returns nothing.
                cursors[2].addRow(new Object[] { trip.hasVisitsOnly == true ? 1 : 0 });

                empTypes = TripVisitDao.queryTripDayVisits(dayNumber, trip.pk, SuggestionDao.getInstance(getContext()));

                // While the main voyage is pending booking, every visit's reviewable cell is
                // forced to 0.
                boolean pendingBooking = getTripFragment().isMainVoyagePendingBooking();
                // One Calendar is reused for every row's end-time calculation.
                Calendar c = Calendar.getInstance();
                // Counts visit rows from 1 in query order across both cursors, and the placeholder
                // continues the count. For example, three visits get 1, 2 and 3, and the
                // placeholder gets 4.
                int poiLastIndex = 1;

                // Period types that already got a separator row
                ArrayList<Integer> processed = new ArrayList<>();

                MapManager.isOffline();

                // The loop also stops once the activity is gone, returning only the rows read up
                // to that point.
                while (empTypes != null && empTypes.moveToNext() && isActivityGone() == false) {

                    int idMtrip = DatabaseAccess.getIntColumn(empTypes,"ZPERIODTYPE_ZIDMTRIP");
                    // Built from the negated period-type id; it only supplies values for a
                    // possible separator row.
                    Poi poi = new Poi(-idMtrip);
                    poi.isGeofenced = true;
                    poi.name = DatabaseAccess.getString(empTypes,"ZPERIODTYPE_ZNAME");
                    poi.sortPosition = idMtrip;
                    poi.firstIndex = dayNumber;

                    // Accommodation visits go to the second cursor
                    boolean isAccommodation = DatabaseAccess.getIntColumn(empTypes,"ZPERIODTYPE_ZISACCOMMODATION") == 1;
                    int visitId = DatabaseAccess.getIntColumn(empTypes,"_id");
                    // A row that is neither accommodation nor a real visit (_id of 0 or less) has
                    // tracking false, so it never produces a separator.
                    poi.tracking = ((isAccommodation == true || visitId > 0) ? true : false);

                    // The first non-accommodation row of each period type marks that type as
                    // processed whether or not a separator is written. So if that first row has no
                    // visit, later rows of the same type get no separator.
                    if (isAccommodation == false && processed.contains(idMtrip) == false) {
                        processed.add(idMtrip);
                        // Separator row for the period type, except for the day
                        if (poi.tracking == true && idMtrip != TimeSlot.DAY.idMtrip) {
                            // The row mixes Poi fields with fixed blanks (-1, "", 0) for the
                            // visit-only columns. MatrixCursor.addRow throws if the array length
                            // differs from PoiQueries.poiColumns.
                            cursors[0].addRow(new Object[] { poi.id, poi.rating, poi.name, poi.picture, poi.categoryName, poi.firstIndex, poi.sortPosition, poi.lastIndex,
                                    poi.getLatitude(), poi.getLongitude(), poi.orderInPeriod, poi.mtripId, poi.enabled == true ? 1 : 0, poi.isGeofenced == true ? 1 : 0, poi.tracking == true ? 1 : 0,
                                    poi.cityArea, -1, "", "", poi.addressLine, "", poi.description, "", "", -1, "", "", "", "", poi.pictureId, "", "", 0, "", "", -1, -1, "", -1, "", poi.creatorId, "" });
                        }
                    }

                    // Only rows with a positive visit id produce data rows; other rows can only
                    // add separators.
                    if (visitId > 0) {
                        float rating = empTypes.getFloat(empTypes.getColumnIndex("ZA_ZRATING"));
                        String endTime = "";
                        int duration = DatabaseAccess.getIntColumn(empTypes,"ZVISIT_ZVISIT_DURATION");
                        String startTime = DatabaseAccess.getString(empTypes,"ZVISIT_ZSTART_TIME");
                        // Example: start time "09:30 AM" with a duration of 90 gives an end time
                        // of "11:00 AM". A parse failure is logged, the end time stays empty and
                        // the row is still added.
                        if (duration > 0 && TextUtils2.isBlank(startTime) == false) {
                            try {
                                // Compute end time
                                c.setTime(format.parse(startTime));
                                c.add(Calendar.MINUTE, duration);
                                endTime = format.format(c.getTime());

                            } catch (Exception e) {
                                ExceptionReporter.logException(e, false);
                            }
                        }

                        String categoryName = DatabaseAccess.getString(empTypes,"ZCATEGORY_ZNAME");
                        String comments = DatabaseAccess.getString(empTypes,"ZVISIT_ZCOMMENTS");
                        if (TextUtils2.isBlank(comments) == false) {
                            // Newlines become <br> so the comment text keeps its line breaks when
                            // it is rendered as HTML.
                            comments = comments.replaceAll("\n", "<br>");
                        }

                        int poiRemoteId = DatabaseAccess.getIntColumn(empTypes,"ZA_ZIDMTRIP");
                        // A positive remote POI id selects the POI's HTML description; otherwise
                        // the shared POI's description is used.
                        String description = DatabaseAccess.getString(empTypes,poiRemoteId > 0 ? "ZDESCRIPTION_POI_ZTEXTHTML" : "ZDESCRIPTION_POISHARE_ZTEXTHTML");
                        if (TextUtils2.isBlank(description) == false) {
                            description = HtmlHelper.fixImageSources(HtmlHelper.toHtmlWithBreaks(description)).trim();
                        }

                        String category = "";
                        // Exactly four "###" parts are required, otherwise the defaults are used.
                        // "a###b###3###d" gives four parts, but "a###b###3###" gives only three,
                        // because String.split drops trailing empty strings.
                        String[] extras = CursorReader.readText(empTypes, "ZGUIDE_TRAVEL_TYPE").split("###");
                        if (extras == null || extras.length != 4) {
                            // getInstance is called before the static appName field is read.
                            AppSettings2.getInstance(context);
                            extras = new String[] { AppSettings2.appName, category, "-1", ""};
                        }

                        String picture = DatabaseAccess.getString(empTypes,"ZA_ZPICTURE");
                        String pictureLink = null;
                        int pictureCount = -1;
                        String[] tmp;
                        // Expects "link###count". For example, "img.jpg###5" gives link img.jpg
                        // and count 5, while "img.jpg" or "img.jpg###" leaves the link null and
                        // the count -1. A count that isn't numeric throws NumberFormatException,
                        // which reaches the outer catch and ends the whole build.
                        if (TextUtils2.isBlank(picture) == false && (tmp = picture.split("###")).length == 2) {
                            pictureLink = tmp[0];
                            if (TextUtils2.isBlank(tmp[1]) == false) {
                                pictureCount = Integer.valueOf(tmp[1]);
                            }
                        }

                        String type = DatabaseAccess.getString(empTypes,"ZTYPE");
                        String addressLine = DatabaseAccess.getString(empTypes,"ZA_ZNAME");
                        // The 42 cells follow the same column order as the separator row, so any
                        // change must match PoiQueries.poiColumns exactly.
                        Object[] cells = new Object[42];
                        cells[0] = visitId;
                        cells[1] = rating;
                        cells[2] = addressLine;
                        cells[3] = pictureLink;
                        cells[4] = categoryName;
                        cells[5] = dayNumber;
                        cells[6] = idMtrip;
                        cells[7] = poiLastIndex;
                        cells[8] = empTypes.getDouble(empTypes.getColumnIndex("ZA_ZLATITUDE"));
                        cells[9] = empTypes.getDouble(empTypes.getColumnIndex("ZA_ZLONGITUDE"));
                        cells[10] = DatabaseAccess.getIntColumn(empTypes,"ZVISIT_ZORDERINPERIOD");
                        cells[11] = poiRemoteId;
                        // The enabled, geofenced and tracking flags are written as 0 for visit
                        // rows, whatever the Poi values would be.
                        cells[12] = 0;
                        cells[13] = 0;
                        cells[14] = 0;
                        cells[15] = DatabaseAccess.getString(empTypes,"ZCITYAREA_ZNAME");
                        cells[16] = DatabaseAccess.getIntColumn(empTypes,"ZSUBJECT_ZIDMTRIP");
                        cells[17] = DatabaseAccess.getString(empTypes,"ZSYMBOL");
                        cells[18] = DatabaseAccess.getString(empTypes,"ZA_ZMUNICIPALITY");
                        cells[19] = startTime;
                        cells[20] = type;
                        cells[21] = description;
                        cells[22] = endTime;
                        // The category symbol is blanked when the category name is "Not
                        // classified", in any letter case.
                        cells[23] = "Not classified".equalsIgnoreCase(categoryName) ? "" : DatabaseAccess.getString(empTypes,"ZCATEGORY_ZSYMBOL");
                        cells[24] = DatabaseAccess.getIntColumn(empTypes,"ZA_ZIDSHARE");
                        // Accommodation rows get blank comments, reservation code, room type,
                        // picture cursor and related-POI cursor.
                        cells[25] = (isAccommodation == true ? "" : comments);
                        cells[26] = (isAccommodation == true ? "" : DatabaseAccess.getString(empTypes,"ZVISIT_ZRESERVATION_CODE"));
                        cells[27] = (isAccommodation == true ? "" : DatabaseAccess.getString(empTypes,"ZVISIT_ZTYPE_OF_ROOM"));
                        cells[28] = DatabaseAccess.getString(empTypes,"ZVISIT_ZTAGS");
                        cells[29] = pictureCount;
                        cells[30] = (isAccommodation == true ? "" : DatabaseAccess.getString(empTypes,"ZPICTURE_CURSOR"));
                        cells[31] = (isAccommodation == true ? "" : DatabaseAccess.getString(empTypes,"ZPOI_RELATED_CURSOR"));
                        // The row's 0-based position in the query result. Rows without visits also
                        // take positions, so the values can have gaps.
                        cells[32] = empTypes.getPosition();
                        cells[33] = extras[0];
                        cells[34] = extras[1];
                        // Reviewable is non-zero only if the booking is not pending, a group was
                        // loaded and that group has review activities.
                        cells[35] = (pendingBooking == false && group != null && group.hasReviewActivities == true ? DatabaseAccess.getIntColumn(empTypes,"ZA_REVIEWABLE") : 0);

                        cells[36] = DatabaseAccess.getIntColumn(empTypes,"ZVISIT_ZISOPTIONEL");
                        cells[37] = DatabaseAccess.getString(empTypes,"ZVISIT_ZBOOKING_URL");
                        // In the fallback case this part is "-1".
                        cells[38] = TextUtils2.nullToMinusOne(extras[2]);
                        cells[39] = extras[3];
                        cells[40] = DatabaseAccess.getIntColumn(empTypes,"ZVISIT_ZCREATORID");
                        cells[41] = "";
                        // Accommodation visits go to cursor 1 and all other visits to cursor 0.
                        cursors[(isAccommodation == false ? 0 : 1)].addRow(cells);
                        poiLastIndex++;
                    }
                }

                // Empty accommodation row when the day has none
                if (cursors[1].getCount() <= 0 && trip.isTemplate == false && isEditMode == false) {
                    // Differs from real rows by id -8, enabled set to true, the accommodation slot
                    // as sortPosition, and lastIndex carried on from the visit count.
                    Poi poi = new Poi(-8);
                    poi.isGeofenced = false;
                    poi.enabled = true;
                    poi.sortPosition = TimeSlot.ACCOMMODATION.idMtrip;
                    poi.firstIndex = dayNumber;
                    poi.lastIndex = poiLastIndex;
                    // Unlike visit rows, the position cell here is -1 and the two review and
                    // option cells are 0.
                    cursors[1].addRow(new Object[] { poi.id, poi.rating, poi.name, poi.picture, poi.categoryName, poi.firstIndex, poi.sortPosition, poi.lastIndex,
                            poi.getLatitude(), poi.getLongitude(), poi.orderInPeriod, poi.mtripId, poi.enabled == true ? 1 : 0, poi.isGeofenced == true ? 1 : 0, poi.tracking == true ? 1 : 0,
                            poi.cityArea, poi.subjectId, poi.symbol, poi.municipality, "", poi.type, poi.description, "", "", -1, poi.comments, poi.reservationCode, poi.roomType,
                            poi.countryName, poi.pictureId, "", "", -1, "", "",
                            0, 0, "", -1, "", poi.creatorId, "" });
                }
            }
        } catch (Exception e) {
            // Any failure ends the build; the cursors are still returned with whatever rows they
            // hold.
            ExceptionReporter.logException(e, false);

        } finally {
            // Closed in every case, including when the query returned null.
            CommonUtils.closeCursor(empTypes);
        }
        return cursors;
    }

    @Override
    protected final TripSectionAdapter createAdapter(Cursor cursor) {
        return new TripListAdapter(cursor);
    }



    /**
     * Uses the outer fragment's listener, so holders created here share the fragment's callbacks
     * and edit-mode state.
     */
    final class TripListAdapter extends TripSectionAdapter {

        /**
         * Read once, when the adapter is built; later changes to the offline state don't affect an
         * adapter that already exists.
         */
        private final boolean dayMode;

        public TripListAdapter(Cursor cursor) {
            super(cursor);
            dayMode = MapManager.isOffline();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == 4) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_list_fragment_free_txt_row, parent, false);
                holder = new DescriptionViewHolder(view);

            } else if (viewType == 3) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_list_fragment_activity_row, parent, false);
                holder = new VisitDetailViewHolder(view, viewType, listener);

            } else if (viewType == 10) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_list_fragment_activity_new_row, parent, false);
                holder = new VisitViewHolder(view, viewType, listener);

            } else if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_list_fragment_poi_activity_row, parent, false);
                holder = new PoiViewHolder(view, listener);

            } else if (viewType == 0) {
                // Header rows (type 0) are built by the base adapter.
                holder = createHeaderViewHolder(parent);
            }
            return holder;
        }

        @Override
        public final int getItemViewType(int position) {
            int viewType = 0;

            try {
                Cursor cursor = (Cursor) getItem(position);
                if (cursor != null && cursor.getPosition() >= 0) {
                    String type = DatabaseAccess.getString(cursor,"ZTYPE");
                    if ("free_text".equalsIgnoreCase(type)) {
                        viewType = 4;

                    } else {
                        // The special case applies only to the first cursor row, when it is an
                        // activity in the day period and dayMode was true when the adapter was
                        // created.
                        if ("activity".equalsIgnoreCase(type) && dayMode == true && DatabaseAccess.getIntColumn(cursor,"ZVISIT_ZPERIODTYPE") == TimeSlot.DAY.idMtrip && cursor.getPosition() == 0) {

                            // Check if first view should be simple
                            boolean simpleVisitHeader = true;
                            String picture = DatabaseAccess.getString(cursor,"ZPICTURE_CURSOR");
                            if (TextUtils2.isBlank(picture) == false && DatabaseAccess.getIntColumn(cursor,"ZA_ZIDSHARE") > 0) {

                                // The regex escapes the pipes so the split is on the literal "||".
                                // Any non-blank string gives at least one part, unless it is made
                                // only of "||" separators: "||||" gives zero parts.
                                String[] cameras = picture.split("\\|\\|");
                                if (cameras.length > 0) {
                                    simpleVisitHeader = false;
                                } else {
                                    // Inside this branch the outer test already required the day
                                    // period, so this evaluates to true.
                                    simpleVisitHeader = DatabaseAccess.getIntColumn(cursor,"ZVISIT_ZPERIODTYPE") == TimeSlot.DAY.idMtrip;
                                }

                            } else {
                                simpleVisitHeader = DatabaseAccess.getIntColumn(cursor,"ZVISIT_ZPERIODTYPE") == TimeSlot.DAY.idMtrip;
                            }
                            if (simpleVisitHeader == true) {

                                String document = DatabaseAccess.getString(cursor,"ZGUIDE_SKU");
                                // Type 3 applies when the guide is empty or a ghost city and there
                                // is no departure IATA code. Otherwise the type is 10, unless the
                                // travel type is blank and either the app name is a ghost city or
                                // the document is blank, which gives 3 again.
                                if (GuideQueries.isEmptyOrGhostCity(document) == true && TextUtils2.isBlank(DatabaseAccess.getString(cursor,"ZDS_ZDEPARTURE_IATA"))) {
                                    viewType = 3;

                                } else {
                                    String travelType = DatabaseAccess.getString(cursor,"ZVOYAGE_ZTRAVELTYPE");
                                    viewType = 10;
                                    if (TextUtils2.isBlank(travelType) == true) {
                                        AppSettings2.getInstance(getContext());
                                        if (GuideQueries.isGhostCity(AppSettings2.appName) == true || TextUtils2.isBlank(document) == true) {
                                            viewType = 3;
                                        }
                                    }
                                }

                            } else {
                                viewType = 10;
                            }

                        } else {
                            // Regular activity
                            if ("activity".equalsIgnoreCase(type)) {
                                // The order of these checks matters: an accommodation period is
                                // tested before the separator flag, so a separator in that period
                                // gets type 15.
                                viewType = 3;
                            } else if (DatabaseAccess.getIntColumn(cursor,"ZVISIT_ZPERIODTYPE") == TimeSlot.ACCOMMODATION.idMtrip) {
                                viewType = 15;
                            } else if (DatabaseAccess.getIntColumn(cursor,"ZPOI_IS_SEPARATOR_VIEW") == 1) {
                                viewType = 0;
                            } else {
                                viewType = 1;
                            }
                        }
                    }
                } else {
                    // A null item, or a cursor still before its first row, gives -1.
                    viewType = -1;
                }
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
            return viewType;
        }

        @Override
        public final void bindCursorToHolder(RecyclerView.ViewHolder hvh, Cursor cursor, int position) {
            try {

                int viewType;

                // A closed cursor binds nothing and leaves the holder as it was.
                if (cursor.isClosed() == true) { return; }

                if ((viewType = getItemViewType(position)) == 4) {
                    DescriptionViewHolder holder = (DescriptionViewHolder) hvh;
                    // Visit comments take priority. If they are blank, the description HTML is
                    // tried, and the text stays hidden if that is also blank or converts to null.
                    String html = CursorReader.readText(cursor, "ZVISIT_ZCOMMENTS");

                    if (TextUtils2.isBlank(html) == true) {

                        // Hidden first, so the view is shown only when the description yields
                        // text.
                        holder.descriptionText.setVisibility(View.GONE);

                        html = CursorReader.readText(cursor, "ZDESCRIPTION_ZTEXTHTML");
                        if (TextUtils2.isBlank(html) == false) {
                            Spanned text = CommonUtils.fromHtml(html, holder.descriptionText.getResources());
                            if (text != null) {
                                holder.descriptionText.setText(text);
                                holder.descriptionText.setVisibility(View.VISIBLE);
                            }
                        }

                    } else {
                        holder.descriptionText.setVisibility(View.VISIBLE);
                        holder.descriptionText.setText(CommonUtils.fromHtml(html, holder.descriptionText.getResources()));
                    }
                    // Traveller tags, tags and the background are refreshed in both branches,
                    // reflecting the current edit mode.
                    PoiDetailHelper.fillTravelerTags(holder.otherUsersLayout, DatabaseAccess.getString(cursor,"ZVISIT_ZDATA"), listener.isEditMode());
                    PoiDetailHelper.fillTags(holder.tagsLayout, DatabaseAccess.getString(cursor,"ZVISIT_ZTAGS"), listener.isEditMode());
                    TripViewHelper.setEditModeBackground(holder.contentLayout, listener.isEditMode());

                } else {
                    // The casts rely on onCreateViewHolder having made the matching holder. Types
                    // 15 and -1 bind nothing here.
                    if (viewType == 3) {
                        ((VisitDetailViewHolder) hvh).bind(cursor, listener);
                    } else if (viewType == 10) {
                        ((VisitViewHolder) hvh).bind(cursor, listener);
                    } else if (viewType == 1) {
                        ((PoiViewHolder) hvh).bind(cursor, listener);
                    } else if (viewType == 0) {
                        // Header rows are bound by the base adapter from the position alone.
                        bindHeaderViewHolder(hvh, position);
                    }
                }
            } catch (Exception e) {
                // On failure the holder keeps whatever it showed before, or whatever was partly
                // set.
                ExceptionReporter.logException(e, false);
            }
        }
    }


}
