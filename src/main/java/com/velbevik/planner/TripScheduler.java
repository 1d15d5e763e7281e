/*
 * Re-plans the morning and afternoon visits of a trip one day at a time, and does all of this
 * inside the constructor. For each day in range it reads that day's visit rows and loads them into
 * a DayPlan. It then deletes the rows the current creator id may edit, optimizes the plan, and
 * writes those POIs back under the day and slot the plan gives them. Each day runs in its own
 * transaction, and the static cancelled flag is checked between days. The range starts at day 1,
 * at the day containing now while the trip is under way, or covers only the selected day when
 * U_ORDER_RE_ORDER is 0.
 */
package com.velbevik.planner;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.model.TimeSlot;
import com.velbevik.poi.DayPlan;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.util.DateUtil;

import org.mapsforge.geo.GeoPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

public final class TripScheduler {
    /**
     * Static, so every instance shares it; setting it true stops the loop between days. The
     * constructor resets it, so a new run always starts uncancelled.
     */
    public static volatile boolean cancelled;

    public TripScheduler(Context context, Trip pTrip, DatabaseAccess dBAccess, GeoPoint rootPoint) {
        cancelled = false;
        boolean lIsJustStarting = false;
        boolean lIsJustFinishing = false;

        int lDayNumber = 1;
        double lTotalDays = pTrip.getTotalDays();
        // Daily intensity budget: the stored setting times 1000, minus 700. The default of 1.0
        // gives 300, and a setting of 1.5 gives 800.
        double lDayMaxIntensity = (AppSettings.getFloat(
                context, "U_DO_INTENSITY", 1f) * 1000) - 700;
        ArrayList<Poi> lList;

        // Every calendar below uses GMT, so the hour checks on the start and end dates read GMT
        // hours, not device-local ones.
        TimeZone lTz = TimeZone.getTimeZone("GMT");
        Calendar lNowCal = Calendar.getInstance(lTz);
        long lNow = lNowCal.getTime().getTime();
        // When secondsBetween(now, startDate) is positive and secondsBetween(now, endDate) is not,
        // the earlier days are skipped rather than re-planned.
        if(DateUtil.secondsBetween(lNow, pTrip.startDate) > 0 &&
                !(DateUtil.secondsBetween(lNow, pTrip.endDate) > 0))
            {
            // Example: if now is two days after the start date, scheduling begins at day 3.
            lDayNumber = (int)( 1 + DateUtil.daysBetweenAbs(pTrip.startDate, lNow));
        }
        // Only visits for which isAvailableFor(this id) is true are removed and later re-inserted.
        int lMyCreatorId = AppSettings.getShareId(dBAccess.context);
        int lOptDir = AppSettings.getIntSettingOr(context, "U_ORDER_RE_ORDER", 1);
        // This runs after the in-progress check, so a setting of 0 overrides it: the first and
        // last day both become the selected day, and the loop runs once.
        if(lOptDir == 0){
            // only auto-arrange the day the user selected
            lDayNumber = pTrip.dayNumber;
            lTotalDays = pTrip.dayNumber;
        }

        Calendar lStartDateCal = Calendar.getInstance(lTz);
        lStartDateCal.setTimeInMillis(pTrip.startDate);
        // A start at hour 0 GMT sets lIsJustStarting. Any later hour leaves it false, which below
        // halves day 1's budget and passes AFTERNOON as its slot.
        if(lStartDateCal.get(Calendar.HOUR_OF_DAY) > 0){
            lIsJustStarting = false;
        }else{
            lIsJustStarting = true;
        }

        Calendar lEndDateCal = Calendar.getInstance(lTz);
        lEndDateCal.setTimeInMillis(pTrip.endDate);
        // An end at hour 0 GMT sets lIsJustFinishing, which below halves the last day's budget and
        // passes MORNING as its slot.
        if(lEndDateCal.get(Calendar.HOUR_OF_DAY) == 0){
            lIsJustFinishing = true;
        }else{
            lIsJustFinishing = false;
        }

        int lDayMorning = TimeSlot.MORNING.idMtrip;
        int lDayEvening = TimeSlot.AFTERNOON.idMtrip;
        // A single calendar is reused for every day and is reset to the trip start on each pass
        // before the day offset is added.
        Calendar lROOTSTARTCAL = Calendar.getInstance(lTz);
        while (!cancelled && lDayNumber <= lTotalDays)
                {
            Cursor lCursor1 = null;
            DayPlan lDayPlan;
            try{
                // Each day's removals and inserts are one transaction, so a failure keeps the day.
                dBAccess.beginTransaction();
                // get the list of Pois for "Morning" and "Afternoon" for the day "lDay"
                lCursor1 = TripVisitDao.queryVisitsByDayAndPeriod(
                        lDayNumber, lDayMorning, lDayEvening, dBAccess);
                // The reset is needed because add below mutates the calendar. Without it, offsets
                // would pile up and day 3 would land on start plus 3 days (0+1+2) instead of 2.
                lROOTSTARTCAL.setTimeInMillis(pTrip.getStartDay());
                if(!cancelled)
                        {
                    double lRealMdi = lDayMaxIntensity;

                    // halve the daily intensity on a partial first or last day
                    TimeSlot c_maxOrm = TimeSlot.ALL;
                    // The last-day test compares with getTotalDays, not lTotalDays, so when a
                    // single selected day is planned it applies only if that day is the trip's
                    // last. Example: day 1 starting at 14:00 GMT with a budget of 300 gets 150 and
                    // AFTERNOON.
                    if((lDayNumber == 1 && !lIsJustStarting) || (lDayNumber == pTrip.getTotalDays() && lIsJustFinishing)){
                        lRealMdi /= 2;
                        if(lDayNumber == 1){
                            c_maxOrm = TimeSlot.AFTERNOON;
                        }else{
                            c_maxOrm = TimeSlot.MORNING;
                        }
                    }
                    // Day 3 becomes the start day plus 2 calendar days.
                    lROOTSTARTCAL.add(Calendar.DATE, lDayNumber-1);

                    lDayPlan = new DayPlan(rootPoint, lDayNumber, lRealMdi, lROOTSTARTCAL.getTime(), c_maxOrm);

                    if (lCursor1 != null) {
                        Poi lTmpPoi;
                        while (lCursor1.moveToNext()) {
                            lTmpPoi = new Poi();
                            lTmpPoi.id = lCursor1.getInt(lCursor1.getColumnIndex("_id"));   // get the Id
                            lTmpPoi.setLatitude(lCursor1.getDouble(lCursor1.getColumnIndex("ZA_ZLATITUDE")));

                            lTmpPoi.setLongitude(lCursor1.getDouble(lCursor1.getColumnIndex("ZA_ZLONGITUDE")));

                            lTmpPoi.categoryName = lCursor1.getString(lCursor1.getColumnIndex("ZCATEGORY_ZNAME"));
                            lTmpPoi.duration = lCursor1.getDouble(lCursor1.getColumnIndex("ZA_ZDURATION"));
                            lTmpPoi.sortPosition = lCursor1.getInt(lCursor1.getColumnIndex("ZVISIT_ZPERIODTYPE"));

                            lTmpPoi.creatorId = lCursor1.getInt(lCursor1.getColumnIndex("ZVISIT_ZCREATORID"));
                            // Every row joins the plan, so visits this user may not edit still
                            // shape the optimization, while their rows are left in place.
                            lDayPlan.addItem(lTmpPoi);

                            // delete the pois from the Morning and Afternoon
                             if (lTmpPoi.isAvailableFor(lMyCreatorId)) {
                                TripVisitDao.removeVisit(
                                        lTmpPoi.id,
                                        lCursor1.getInt(lCursor1.getColumnIndex("ZVISIT_ZDAYNUMBER")),
                                        lCursor1.getInt(lCursor1.getColumnIndex("ZVISIT_ZPERIODTYPE")),
                                        true,
                                        false,
                                        pTrip.pk,
                                        false,
                                        false,
                                        dBAccess);
                            }
                        }

                        // touchMainTrips is called only for days that had at least one visit row.
                        if (lCursor1.getCount() > 0) {
                            Trip.touchMainTrips(dBAccess);
                        }

                        if (!TripScheduler.cancelled)
                        {
                            // <Auto Arrange>
                            // Optimize the list for the day in 2 runs
                            lDayPlan.optimizeRoute();
                            lDayPlan.optimizeRoute();
                            lDayPlan.refresh();

                            // <Insert Auto-Arranged trip into the DB>
                            for (Map.Entry<TimeSlot, ArrayList<Poi>> lEntry :
                                                            lDayPlan.itemsByCategory.entrySet()) {
                                // Cancelling does not stop these inserts, because the removals
                                // above are already done.
                                lList = lEntry.getValue();

                                for (Poi lPoi : lList){
                                    if (lPoi.isAvailableFor(lMyCreatorId)) {
                                        // Each POI is written under the plan's dayId and the
                                        // idMtrip of the slot key it sits under, not the day and
                                        // period of the row it was read from.
                                        TripVisitDao.appendVisit( lPoi.id,
                                                lDayPlan.dayId,
                                                lEntry.getKey().idMtrip,
                                                pTrip.pk,
                                                false,
                                                dBAccess);
                                    }
                                }
                            }
                            // </Insert Auto-Arranged trip into the DB>
                            // </Auto Arrange>
                        }
                        // The cache is cleared even when cancellation skipped the rewrite, because
                        // this line is outside the cancelled check.
                        Trip.clearCache();
                    }
                }
                // This is skipped when anything above throws, so the endTransaction in finally
                // then ends the transaction without marking it successful.
                dBAccess.setTransactionSuccessful();
            }catch(Exception ex){
                // The exception is logged and swallowed, so the loop goes on to the next day.
                ExceptionReporter.logException(ex, false);
            }
            finally{
                // Runs on every pass, including after a reported exception, so each day's cursor
                // is closed and its transaction ended.
                CommonUtils.closeCursor(lCursor1);
                dBAccess.endTransaction();
                // The day number is incremented in finally, so a failed day is not retried.
                lDayNumber++;
            }
        }
    }
}
