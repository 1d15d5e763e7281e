/*
 * Copies travel data from server JSON into the local database and keeps the alarms, services and
 * files tied to each voyage in step with it. importVoyages replaces the whole voyage list and its
 * group rows. refreshVoyage fetches one voyage through Client and then does one of two things: it
 * rebuilds the voyage's detail rows through applyVoyageDetails, or it updates only the voyage
 * record through applyVoyageRecord. Both paths work on the shared SuggestionDao and IndexImporter
 * instances, and they open and end several transactions in a fixed order. buildFlightInfo reshapes
 * a flight lookup into the transport JSON layout that these imports use.
 */
package com.velbevik.helpers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import com.velbevik.api.Client;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.ActiveItem;
import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.dao.entity2.Voyage;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.ProgressListener;
import com.velbevik.dao.services.TravelJobService;
import com.velbevik.dao.services.sync.SyncBroadcasts;
import com.velbevik.dao.services.worldaware.WorldAwareWorker;
import com.velbevik.http.HttpResponse;
import com.velbevik.helpers.permissions.PermissionResultHandler;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.AccommodationEntity;
import com.velbevik.poi.AirlineQueries;
import com.velbevik.poi.AncillaryInfo;
import com.velbevik.poi.ExcludedPoiSync;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.SafetyScoreQueries;
import com.velbevik.poi.ScheduleNotifications;
import com.velbevik.poi.TagTravelSync;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.poi.TripDataHelper;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.TripDetails;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.CruiseReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.services.NotificationReceiver;
import com.velbevik.services.UserReviewReceiver;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CipherUtil;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ThreadUtils;
import com.velbevik.util.DateUtil;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.travel.document.DocumentOpener;
import com.tahiti.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Holds only static methods with no fields, so every caller shares the DAO and importer singletons
 * that the methods fetch.
 */
public final class VoyageSync {

    /**
     * The body is empty, so a call has no effect beyond initialising the class.
     */
    public static void init() {
    }

    /**
     * Returns 0 only when every entry was processed and local voyages missing from the server list
     * were removed. It returns -501 when "voyages" is absent, when the activity finishes before
     * the loop ends, or when anything throws. The activity may be null, and then the loop never
     * stops early.
     */
    public static int importVoyages(JSONObject voyagesJson,
                                    Activity activity,
                                    Context context) {
        DatabaseAccess db = null;
        ArrayList voyageIds;
        // Tells the catch block whether a transaction is still open and must be ended there.
        boolean inTransaction = false;
        try {
            JSONArray json = voyagesJson.optJSONArray("voyages");
            db = SuggestionDao.getInstance(context);
            if (json != null) {
                // The thread check runs only once the array exists, so a response without
                // "voyages" returns -501 from any thread.
                ThreadUtils.assertBackgroundThread();
                int shareId = AppSettings.getShareId(context);
                // Removes group rows that have no user. When the share id is positive, it also
                // removes rows of other users. Example: with share id 42 the condition becomes
                // "ifnull(zuser,-1)=-1  or  zuser != 42"; with 0 only the null-user rows go.
                db.delete("ZGROUPINFO", "ifnull(zuser,-1)=-1 " + (shareId > 0 ? " or  zuser != " + shareId : ""));
                int maxIndex = json.length();
                // Date-only strings are read in GMT, so a start_date maps to midnight GMT on every
                // device.
                SimpleDateFormat fmt = IsoDateFormats.newDateOnlyFormat();
                fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                // One transaction covers the saves and group imports of all voyages, so they
                // commit together after the loop.
                db.beginTransaction();
                inTransaction = true;
                voyageIds = new ArrayList();
                int idx = 0;
                // If the activity starts finishing, the loop stops. The rows saved so far are
                // still committed, and the check after the loop then returns -501.
                while ((idx < maxIndex) && ((activity == null) || (!activity.isFinishing()))) {
                    JSONObject obj = json.optJSONObject(idx);
                    // The id is recorded before any field is read. A voyage whose fields fail to
                    // parse therefore still counts as present and is not deleted further down.
                    voyageIds.add(Integer.valueOf(obj.optInt("id")));
                    // A failure inside this block only logs the error and skips saving this
                    // voyage. Its group infos below are still imported and the loop carries on.
                    try {
                        IndexImporter importer = IndexImporter.getInstance(db.context);
                        Context ctx = db.context;
                        Voyage voyage = new Voyage();
                        voyage.tripId = obj.optInt("id");
                        voyage.name = obj.optString("name");
                        voyage.groupId = VoyageQueries.getGroupIdFromJson(obj);
                        voyage.firstProductSku = obj.optString("first_guide_sku");
                        voyage.headerUrl = obj.optString("travel_header_url");
                        voyage.travelDates = new Date[2];
                        voyage.travelType = obj.optString("voyage_type");
                        voyage.creatorId = obj.optInt("creator_id");
                        voyage.identifier = obj.optString("identifier");
                        voyage.smToken = obj.optString("smooch_token");
                        voyage.bookingStatus = obj.optString("booking_status");
                        // A blank or missing role is stored as "traveler".
                        voyage.role = TextUtils2.defaultIfBlank(obj.optString("role"), "traveler");
                        {
                            // A key is obtained by decrypting one string resource with two others.
                            // The raw travelers JSON is then stored encrypted with that key
                            // instead of as text.
                            String legacyKey = ctx.getString(R.string.ASDADFGTT_sk);
                            String primaryKey = CipherUtil.decryptDesCbcOrNull(legacyKey, ctx.getString(R.string.ASDADFGTT_em), ctx.getString(R.string.ASDADFGTT_ss));
                            voyage.data = CipherUtil.encryptDesEcb(primaryKey, obj.optString("travelers"));
                        }
                        // Both dates are optional. A blank one leaves its slot in travelDates
                        // null, and a malformed one throws into the catch below.
                        String startDateStr = obj.optString("start_date");
                        if (!TextUtils2.isBlank(startDateStr)) {
                            voyage.travelDates[0] = fmt.parse(startDateStr);
                        }
                        String endDateStr = obj.optString("end_date");
                        if (!TextUtils2.isBlank(endDateStr)) {
                            voyage.travelDates[1] = fmt.parse(endDateStr);
                        }
                        importer.saveOptionally(voyage, false);
                    } catch (Exception exception) {
                        ExceptionReporter.logException(exception, false);
                    }
                    // Group infos come from each voyage entry and are passed with -1 and both
                    // flags false.
                    JSONArray groupArray = obj.optJSONArray("group_infos");
                    GroupInfo.importGroups(db, groupArray, -1, false, false);
                    idx++;
                }
                // The importer is committed before the transaction is marked successful. Clearing
                // inTransaction afterwards stops the catch from ending it a second time.
                IndexImporter.getInstance(db.context).commit();
                db.setTransactionSuccessful();
                db.endTransaction();
                inTransaction = false;
                // An interrupted import returns here, before the deletions below. Stopping early
                // therefore never removes voyages that simply were not reached.
                if (idx < maxIndex) {
                    return -501;
                }
                // Each local voyage id not in the server list gets its review intent sent and its
                // check-in, event, notification and cruise schedules adjusted, before its row is
                // deleted.
                Iterator iterator = VoyageQueries.getVoyageIdsExcluding(voyageIds, db).iterator();
                while (iterator.hasNext()) {
                    Integer voyageId = (Integer) iterator.next();
                    UserReviewReceiver.sendReviewIntent(voyageId.intValue(), context);
                    CheckingFlightReceiver.cancelAlarms(voyageId.intValue(), context);
                    EventVisitReceiver.scheduleEventAlarm(voyageId.intValue(), context);
                    NotificationReceiver.rescheduleVoyage(voyageId.intValue(), SuggestionDao.getInstance(context));
                    CruiseReceiver.cancelRoute(voyageId.intValue(), context);
                }
                // Deletes every voyage row whose id is not in the list just imported. The IN
                // clause is built from the joined ids.
                db.delete("ZVOYAGE", " zidmtrip not in (" + TextUtils2.join(voyageIds) + ")");
                // The update time is stored in whole seconds.
                GuideQueries.setTravelUpdateTime(db, System.currentTimeMillis() / 1000L);
                return 0;
            } else {
                return -501;
            }
        } catch (Throwable throwable) {
            ExceptionReporter.logException(throwable, false);
            if (inTransaction) {
                db.endTransaction();
            }
        }
        return -501;
    }

    /**
     * Returns -1 when the activity is gone, -500 when the request failed,
     * -501 on error and -10 on success.
     */
    public static int refreshVoyage(int voyageId, final boolean flag, final BaseMtripActivity activity) {
        // A finishing activity returns -1 before any network call. Only in this case does the
        // finally block below not run.
        if (activity == null || activity.isFinishing()) {
            return -1;
        }
        final Context appContext = activity.getApplicationContext();
        try {
            // isCancelled returns true while the activity is alive and not finishing. The loops in
            // applyVoyageDetails run only while it returns true, so they stop once the activity
            // finishes. Progress reports are ignored.
            ProgressListener listener = new ProgressListener() {
                @Override
                public final boolean isCancelled() {
                    return activity != null && !activity.isFinishing();
                }

                @Override
                public final void reportProgress(double[] progress, String message, GuideValidation validation) {
                }
            };
            // Set only when the main voyage exists, has not ended, and has a confirmed or empty
            // booking status.
            boolean flag1 = false;
            SuggestionDao db = SuggestionDao.getInstance(activity.getApplicationContext());
            TravelJobService.noOp();
            // The request sends the first of the stored timestamps for this voyage. That lets the
            // server answer relative to the last successful import.
            HttpResponse response = Client.getVoyage(voyageId, VoyageQueries.getVoyageTimestamps(db, voyageId)[0], appContext);
            // A null or unsuccessful response returns -500. The finally block still records the
            // run and reschedules the job.
            if (response != null && response.isSuccess()) {
                JSONObject root = new JSONObject((String) response.body);
                // A response that is successful and OK rebuilds everything. A response that is
                // successful but not OK takes the lighter branch further down and updates only the
                // voyage record.
                if (response.isOk()) {
                    // Permission flags, check-in alarms and the notification schedule are reset
                    // before the details are written. Alarms are set again from the new data at
                    // the end of applyVoyageDetails.
                    PermissionResultHandler.clearPermissionFlags(appContext);
                    CheckingFlightReceiver.cancelAlarms(voyageId, appContext);
                    NotificationReceiver.resetSchedule(voyageId, db);
                    // Passing true makes applyVoyageDetails call fillVoyageValues. The result is
                    // -10 on success and -501 otherwise.
                    int result = applyVoyageDetails(voyageId, true, listener, root, db);
                    // If the activity finished during the long import, the method returns -1 even
                    // though the data has already been written.
                    if (activity.isFinishing()) {
                        return -1;
                    }
                    JSONObject voyageJson = root.optJSONObject("voyage");
                    // The role falls back to "traveler", as in importVoyages. The event actions
                    // start only for the traveler role with a confirmed or empty booking status.
                    String role = TextUtils2.defaultIfBlank(voyageJson.optString("role"), "traveler");
                    boolean isDriver = TravelerInfo.isNotTravelerRole(role);
                    String status = voyageJson.optString("booking_status");
                    boolean confirmed = VoyageQueries.isConfirmedOrEmptyStatus(status);
                    if (!isDriver && confirmed) {
                        EventIntentService.startAction(appContext, 10);
                        EventIntentService.startAction(appContext, 11);
                        EventIntentService.startAction(appContext, 12);
                        EventIntentService.startVoyageAction(appContext, voyageId);
                    }
                    // The world-aware worker and the optional speed download follow only a
                    // successful import.
                    if (result == -10) {
                        WorldAwareWorker.schedule();
                        // The caller's flag lets the download start only when the main voyage is
                        // still running and confirmed. It is not tied to the voyage that was just
                        // refreshed.
                        if (flag) {
                            TripDetails trip = VoyageQueries.loadMainVoyage(false, false, db);
                            if (trip != null && !trip.isEnded() && VoyageQueries.isConfirmedOrEmptyStatus(trip.bookingStatus)) {
                                flag1 = true;
                            }
                            if (flag1) {
                                DownloadLauncher.startSpeedDownload(false, false, appContext);
                            }
                        }
                    }
                    return result;
                }
                // Lighter branch: only the voyage record, active items, exclusions and ancillaries
                // change, and notifications are rescheduled from the voyage JSON.
                JSONObject voyageJson = root.optJSONObject("voyage");
                applyVoyageRecord(voyageId, voyageJson, listener, db);
                SyncBroadcasts.rescheduleNotifications(appContext, voyageId, db, voyageJson);
                // Returns -10 whatever applyVoyageRecord returned.
                return -10;
            }
            return -500;
        } catch (Exception exception) {
            ExceptionReporter.logException(exception, false);
            return -501;
        } finally {
            TravelJobService.recordLastExecuted(appContext);
            TravelJobService.schedule(appContext);
        }
    }

    /**
     * Returns -10 after rebuilding the voyage's rows. It returns -501 when "voyage" is missing,
     * when the voyage needs a main trip but "main_trip" is absent, or when anything throws.
     * listener.isCancelled must return true for the day, item and document steps to run.
     */
    public static int applyVoyageDetails(int voyageId, boolean flag, ProgressListener listener,
                                         JSONObject root, SuggestionDao db) {
        // A break out of this label skips the whole import and goes to the -501 return at the end.
        invalidVoyage:
        {
            try {
                JSONObject jsonObject = root.optJSONObject("voyage");
                if (jsonObject == null) {
                    break invalidVoyage;
                }
                Context ctx = db.context;
                StoragePaths fileManager = StoragePaths.getInstance(ctx);
                ContentValues cv = new ContentValues();
                if (flag) {
                    VoyageQueries.fillVoyageValues(voyageId, jsonObject, cv, db);
                }
                AppSettings preferences = AppSettings.getInstance(ctx);
                // Each detail import sets the tracking flag, removes the KTTSSL key and schedules
                // the location worker.
                preferences.putBoolean("HAS_TRACKING_ACTIVED", true);
                preferences.removeKey("KTTSSL");
                com.velbevik.dao.services.location.LocationWorker.schedule(ctx);
                // Only dateOnlyFormat and dateTimeFormat are switched to GMT here.
                // dateTimeFormatLocal gets its zone per cruise and dateTimeFormatLocal2 per
                // activity. dateTimeUtcFormat and dateOnlyFormat2 keep the zone IsoDateFormats
                // gives them.
                SimpleDateFormat dateOnlyFormat = IsoDateFormats.newDateOnlyFormat();
                SimpleDateFormat dateTimeFormat = IsoDateFormats.newDateTimeFormat();
                SimpleDateFormat dateTimeUtcFormat = IsoDateFormats.newDateTimeFormat();
                SimpleDateFormat isoUtcFormat = IsoDateFormats.newIsoUtcFormat();
                SimpleDateFormat dateOnlyFormat2 = IsoDateFormats.newDateOnlyFormat();
                dateOnlyFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                SimpleDateFormat dateTimeFormatLocal = IsoDateFormats.newDateTimeFormat();
                SimpleDateFormat dateTimeFormatLocal2 = IsoDateFormats.newDateTimeFormat();
                dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                // The target paths for the documents (false) and the trip information documents
                // (true) are resolved before any rows change. They are used near the end.
                String documentsUri = DocumentOpener.moveDocumentFile(voyageId, false, ctx);
                String infoUri = DocumentOpener.moveDocumentFile(voyageId, true, ctx);
                cv.clear();
                // This first transaction clears the voyage's airline links, bounding boxes,
                // accommodations, and destinations whose local id is null, empty or the text
                // 'null'. It also clears main trip visits that are accommodation period types or
                // were not created by the current share id. Destinations that carry a local id
                // survive.
                db.beginTransaction();
                AirlineQueries.deleteAirlineLinks(voyageId, db);
                BoundingBox.deleteDestinationBoxes(voyageId, db);
                db.deleteWhere("zdestinations", "zvoyageid=" + voyageId + " AND (ZIDLOCAL is null or ZIDLOCAL like '' or ZIDLOCAL like 'null' )", (String[]) null);
                AccommodationEntity.deleteByVoyage(voyageId, db);
                db.delete("ZVISIT", " ztrip IN (select z_pk FROM ztrip WHERE zidshare= (select zmaintrip from zvoyage where zidmtrip=" + voyageId + ")) and (" + "  zperiodType IN (SELECT zidmtrip FROM ZPERIODTYPE WHERE ZISACCOMMODATION=1) " + " or   ifnull(ZVISIT.ZCREATORID,-1)!=" + AppSettings.getShareId(db.context) + ")");
                db.setTransactionSuccessful();
                db.endTransaction();
                // Ancillaries, tags, safety scores and contextual notifications are imported
                // outside any transaction opened here. Tags are read from the root object, not
                // from "voyage".
                JSONArray activitiesArrayLocal = jsonObject.optJSONArray("ancillaries");
                int groupIdFromJson = VoyageQueries.getGroupIdFromJson(jsonObject);
                AncillaryInfo.importAncillaries(activitiesArrayLocal, groupIdFromJson, listener, db);
                JSONArray tagsArray = root.optJSONArray("tags");
                TagTravelSync.saveTags(db, tagsArray, cv);
                JSONArray safetyScores = jsonObject.optJSONArray("safety_scores");
                // Only records whether any scores arrived. Destination parsing uses this below.
                boolean hasSafetyScores = safetyScores != null && safetyScores.length() > 0;
                SafetyScoreQueries.importGeoJson(safetyScores, listener, db);
                ScheduleNotifications.syncScheduleNotifications(ctx, voyageId, jsonObject.optJSONArray("contextual_notifications"));
                String travelType = jsonObject.optString("voyage_type");
                // A voyage uses the main trip when its type is not a default name. "default_new"
                // without a "main_trip" object is always treated as not using it, whatever
                // isDefaultName says.
                boolean usesMainTrip = !Voyage.isDefaultName(travelType);
                JSONObject mainTripJson = jsonObject.optJSONObject("main_trip");
                if ("default_new".equalsIgnoreCase(travelType) && mainTripJson == null) {
                    usesMainTrip = false;
                }
                // Carried from one transport leg to the next through parseTransportLeg, starting
                // at -1.
                long lastLeg = -1L;
                int dayCount;
                int startDiff;
                int startOffset;
                int mainTripEntityId;
                Date[] overlapDays;
                long voyageStartUtc;
                long voyageEndUtc;
                long mainTripEndUtc;
                long mainTripStartUtc;
                Date[] tripDays;
                int mainTripId;
                if (usesMainTrip) {
                    // The voyage type asks for a main trip but none was sent, so the import fails
                    // with -501.
                    if (mainTripJson == null) {
                        break invalidVoyage;
                    }
                    mainTripId = mainTripJson.optInt("trip_id");
                    JSONObject destinations = mainTripJson.optJSONObject("destinations");
                    String voyageStartAscii = jsonObject.optString("start_date");
                    String voyageEndAscii = jsonObject.optString("end_date");
                    String tripStartAscii = destinations.optString("start_date");
                    String tripEndAscii = destinations.optString("end_date");
                    // Day offsets are computed only when both voyage dates are present. Otherwise
                    // the sentinel values in the else branch are used.
                    if (!TextUtils2.isBlank(voyageStartAscii) && !TextUtils2.isBlank(voyageEndAscii)) {
                        // Voyage dates are date-only strings and main trip dates are date-time
                        // strings, all read in GMT.
                        voyageStartUtc = dateOnlyFormat.parse(voyageStartAscii).getTime();
                        voyageEndUtc = dateOnlyFormat.parse(voyageEndAscii).getTime();
                        mainTripStartUtc = dateTimeFormat.parse(tripStartAscii).getTime();
                        mainTripEndUtc = dateTimeFormat.parse(tripEndAscii).getTime();
                        // dayCount is one more than the rounded day difference between the main
                        // trip's start and end days. If that difference is 4, dayCount is 5.
                        dayCount = (int) Math.round(DateUtil.daysBetween(DateUtil.startOfDayMillis(mainTripStartUtc), DateUtil.startOfDayMillis(mainTripEndUtc)) + 1.0);
                        // A negative start difference is kept and its size becomes startOffset, so
                        // -2 gives offset 2. Zero or positive resets startDiff to 1 and the offset
                        // to 0.
                        startDiff = (int) Math.round(DateUtil.daysBetween(DateUtil.startOfDayMillis(voyageStartUtc), DateUtil.startOfDayMillis(mainTripStartUtc)));
                        int endDiff = (int) Math.round(DateUtil.daysBetween(DateUtil.startOfDayMillis(voyageEndUtc), DateUtil.startOfDayMillis(mainTripEndUtc)));
                        if (startDiff < 0) {
                            startOffset = Math.abs(startDiff);
                        } else {
                            startDiff = 1;
                            startOffset = 0;
                        }
                        // A positive end difference trims the count. Example: dayCount 5 with
                        // endDiff 2 leaves 3.
                        if (endDiff > 0) {
                            dayCount -= endDiff;
                        }
                        ArrayList<Date> days = new ArrayList<>();
                        Calendar cl = Calendar.getInstance();
                        double maxDays;
                        // Organized trips list every day of the voyage from its start. Other types
                        // list only the overlap of voyage and main trip, starting at the later of
                        // the two start dates.
                        if (Voyage.isOrganizedTrip(travelType)) {
                            maxDays = DateUtil.daysBetweenAbs(voyageStartUtc, voyageEndUtc);
                            cl.setTimeInMillis(dateOnlyFormat2.parse(voyageStartAscii).getTime());
                        } else {
                            maxDays = DateUtil.daysBetweenAbs(Math.max(voyageStartUtc, mainTripStartUtc), Math.min(voyageEndUtc, mainTripEndUtc));
                            cl.setTimeInMillis(Math.max(dateOnlyFormat2.parse(tripStartAscii).getTime(), dateOnlyFormat2.parse(voyageStartAscii).getTime()));
                        }
                        // The first day is cut to midnight and always added, so tripDays has at
                        // least one entry here.
                        DateUtil.clearTimeOfDay(cl);
                        days.add(cl.getTime());
                        // One day is added per step up to maxDays, and only while
                        // listener.isCancelled is true. maxDays 3 gives the start day plus three
                        // more, four entries in all. Below 1, only the start day remains.
                        for (int day = 0; maxDays >= 1.0 && day < maxDays && listener.isCancelled(); day++) {
                            cl.add(Calendar.DAY_OF_MONTH, 1);
                            days.add(cl.getTime());
                        }
                        tripDays = days.toArray(new Date[0]);
                        Calendar overlapCalendar = Calendar.getInstance();
                        if (Voyage.isOrganizedTrip(travelType)) {
                            // Organized trips also keep the days where voyage and main trip overlap
                            double overlapDayCount = DateUtil.daysBetweenAbs(Math.max(voyageStartUtc, mainTripStartUtc), Math.min(voyageEndUtc, mainTripEndUtc));
                            overlapCalendar.setTimeInMillis(Math.max(dateOnlyFormat2.parse(tripStartAscii).getTime(), dateOnlyFormat2.parse(voyageStartAscii).getTime()));
                            DateUtil.clearTimeOfDay(overlapCalendar);
                            // The list can be reused because tripDays was already copied out by
                            // toArray.
                            days.clear();
                            days.add(overlapCalendar.getTime());
                            for (int day = 0; overlapDayCount >= 1.0 && day < overlapDayCount && listener.isCancelled(); day++) {
                                overlapCalendar.add(Calendar.DAY_OF_MONTH, 1);
                                days.add(overlapCalendar.getTime());
                            }
                            overlapDays = days.toArray(new Date[0]);
                        } else {
                            overlapDays = null;
                        }
                    } else {
                        // With these sentinels the range below becomes max(-1, 0) = 0 to min(-1,
                        // 0) = -1.
                        mainTripEndUtc = 0L;
                        mainTripStartUtc = 0L;
                        voyageEndUtc = -1L;
                        voyageStartUtc = -1L;
                        overlapDays = null;
                        startDiff = 1;
                        startOffset = 0;
                        tripDays = null;
                        dayCount = 0;
                    }
                    // The main trip entity is built for the overlap of the voyage and main trip
                    // dates. Its primary key ties the accommodations to it.
                    mainTripEntityId = TripVisitDao.buildTrip(true, mainTripJson.optInt("trip_id"), mainTripJson, Math.max(voyageStartUtc, mainTripStartUtc), Math.min(voyageEndUtc, mainTripEndUtc), db).pk;
                    AccommodationEntity.importAccommodations(mainTripEntityId, -1, voyageId, mainTripJson.optInt("trip_id"), true, destinations.optJSONArray("accommodations"), dateOnlyFormat, listener, tripDays, db);
                    // Commits what the importer collected for the main trip before the per-item
                    // loop starts.
                    IndexImporter.getInstance(db.context).commit();
                } else {
                    tripDays = null;
                    overlapDays = null;
                    mainTripEndUtc = 0L;
                    mainTripStartUtc = 0L;
                    voyageStartUtc = -1L;
                    voyageEndUtc = -1L;
                    // Without a main trip, every item below stores -1 in ZMAINTRIP.
                    mainTripId = -1;
                    mainTripEntityId = -1;
                    startDiff = 1;
                    startOffset = 0;
                    dayCount = 0;
                }
                ExcludedPoiSync.importExclusions(jsonObject.optJSONObject("excluded_pois"), db);
                JSONArray voyageItemsArray = jsonObject.optJSONArray("voyage_items");
                // The app's language codes are looked up once and handed to each transport leg.
                ArrayList<String> languageCodes = GuideQueries.getAppLanguageCodes(db);
                int size;
                if (voyageItemsArray != null) {
                    size = voyageItemsArray.length();
                } else {
                    size = 0;
                }
                Integer.valueOf(size);
                // Each item runs in its own transaction. The loop stops early once
                // listener.isCancelled returns false. An item matches the first of the activities,
                // cruise, positive transport_id or destinations keys it has. An item with none of
                // them commits an empty transaction.
                for (int itemIndex = 0; voyageItemsArray != null && (itemIndex < voyageItemsArray.length() && listener.isCancelled()); itemIndex++) {
                    cv.clear();
                    JSONObject obj = voyageItemsArray.optJSONObject(itemIndex);
                    db.beginTransaction();
                    if (obj.has("activities")) {
                        JSONObject activityJson = obj.optJSONObject("activities");
                        // A null "activities" value inserts nothing, but the transaction is still
                        // committed below.
                        if (activityJson != null) {
                            dateTimeFormatLocal2.setTimeZone(TimeZone.getTimeZone("GMT"));
                            cv.put("ZACTIVITYID", Integer.valueOf(activityJson.optInt("id")));
                            cv.put("ZHASVC", Integer.valueOf(0));
                            String activityStartAscii = TextUtils2.emptyIfNull(activityJson.optString("start_date"));
                            if (!TextUtils2.isBlank(activityStartAscii)) {
                                cv.put("zstartdate", Long.valueOf(dateTimeFormatLocal2.parse(activityStartAscii).getTime()));
                                // ZDAY is looked up in tripDays only for main trip voyages.
                                // Otherwise these day columns are left unset.
                                if (usesMainTrip) {
                                    int day = TripDataHelper.findDayOfDate(dateTimeUtcFormat.parse(activityStartAscii), tripDays);
                                    cv.put("ZDAY", Integer.valueOf(day));
                                    cv.put("ZDAYDESTINATION", Integer.valueOf(day));
                                    cv.put("ZDAYINTRIP", Integer.valueOf(1));
                                }
                            }
                            String activityEndAscii = TextUtils2.emptyIfNull(activityJson.optString("end_date"));
                            if (!TextUtils2.isBlank(activityEndAscii)) {
                                cv.put("zenddate", Long.valueOf(dateTimeFormatLocal2.parse(activityEndAscii).getTime()));
                            }
                            cv.put("zidmtrip", Integer.valueOf(obj.optInt("id")));
                            // The creator id is copied into the object before it is serialised, so
                            // the stored JSON carries it.
                            obj.put("hk_and_creator_id", obj.optInt("creator_id"));
                            cv.put("zvoyageid", Integer.valueOf(voyageId));
                            cv.put("zvisits", obj.toString());
                            cv.put("ZMAINTRIP", Integer.valueOf(mainTripId));
                            cv.put("ZSHOWINDESTINATION", Integer.valueOf(1));
                            cv.put("ZISORIGIN", Integer.valueOf(1));
                            db.insertRecord("ZDESTINATIONS", cv);
                        }
                    } else if (obj.has("cruise")) {
                        JSONObject cruiseJson = obj.optJSONObject("cruise");
                        int cruiseId = cruiseJson.optInt("id");
                        cv.put("zguidesku", cruiseJson.optString("departure_guide"));
                        cv.put("Z_IS_CHECKING_HIDDEN", Integer.valueOf(0));
                        cv.put("ZCRUISEID", Integer.valueOf(cruiseId));
                        cv.put("Z_IS_AIRPORT_TRANSFER_HIDDEN", Integer.valueOf(0));
                        // The estimated departure is preferred, and the scheduled departure is
                        // used only when it is blank.
                        String departureAscii = cruiseJson.optString("estimated_departure");
                        if (TextUtils2.isBlank(departureAscii)) {
                            departureAscii = cruiseJson.optString("departure");
                        }
                        String shipName = cruiseJson.optJSONObject("ship") == null ? "" : cruiseJson.optJSONObject("ship").optString("name");
                        JSONObject departureAirport = cruiseJson.optJSONObject("transport_departure_airport");
                        String timeZoneRegionName;
                        if (departureAirport != null) {
                            String departureIata = departureAirport.optString("iata");
                            if (!TextUtils2.isBlank(departureIata)) {
                                cv.put("ZDEPARTURE_IATA", departureIata);
                            }
                            timeZoneRegionName = departureAirport.optString("time_zone_region_name");
                        } else {
                            timeZoneRegionName = null;
                        }
                        // zstartdate_tzr is read in the departure airport's zone, or in GMT when
                        // that zone is missing. zstartdate is always read in GMT.
                        if (!TextUtils2.isBlank(timeZoneRegionName)) {
                            dateTimeFormatLocal.setTimeZone(TimeZone.getTimeZone(timeZoneRegionName));
                        } else {
                            dateTimeFormatLocal.setTimeZone(TimeZone.getTimeZone("GMT"));
                        }
                        if (!TextUtils2.isBlank(departureAscii)) {
                            cv.put("zstartdate_tzr", Long.valueOf(dateTimeFormatLocal.parse(departureAscii).getTime()));
                            cv.put("zstartdate", Long.valueOf(dateTimeFormat.parse(departureAscii).getTime()));
                            if (usesMainTrip) {
                                cv.put("ZDAY", Integer.valueOf(TripDataHelper.findDayOfDate(dateTimeUtcFormat.parse(departureAscii), tripDays)));
                                cv.put("ZDAYINTRIP", Integer.valueOf(1));
                            }
                        }
                        String arrivalAscii = cruiseJson.optString("arrival");
                        if (!TextUtils2.isBlank(arrivalAscii)) {
                            cv.put("zenddate", Long.valueOf(dateTimeFormat.parse(arrivalAscii).getTime()));
                        }
                        if (cruiseJson.optBoolean("departure_has_time")) {
                            cv.put("ZDEPARTURE_HAS_TIME", Integer.valueOf(1));
                        } else {
                            cv.put("ZDEPARTURE_HAS_TIME", Integer.valueOf(0));
                        }
                        // The cruise type is written to the column and also into the JSON stored
                        // in zvisits.
                        cv.put("ZTRANSPORT_TYPE", "cruise_type");
                        cruiseJson.put("transport_type", "cruise_type");
                        cv.put("ZDEPARTURE_CITY", cruiseJson.optString("departure_city"));
                        cv.put("ZARRIVAL_CITY", cruiseJson.optString("arrival_city"));
                        cv.put("zidmtrip", Integer.valueOf(cruiseId));
                        cruiseJson.put("hk_and_creator_id", obj.optInt("creator_id"));
                        cv.put("zvoyageid", Integer.valueOf(voyageId));
                        cv.put("zvisits", cruiseJson.toString());
                        // The ship name goes in the airline column only when it is not blank.
                        if (!TextUtils2.isBlank(shipName)) {
                            cv.put("ZAIRLINE_COMPANY", shipName);
                        }
                        JSONObject arrivalAirport = cruiseJson.optJSONObject("transport_arrival_airport");
                        if (arrivalAirport != null) {
                            String arrivalIata = arrivalAirport.optString("iata");
                            if (!TextUtils2.isBlank(arrivalIata)) {
                                cv.put("ZARRIVAL_IATA", arrivalIata);
                            }
                        }
                        // Geopoint as "lat;lng" for departure and/or arrival, joined by ":"
                        StringBuilder mapMarkup = new StringBuilder();
                        // -500 marks a missing coordinate because no valid latitude or longitude
                        // can have that value.
                        double startLat = cruiseJson.optDouble("departure_latitude", -500.0);
                        double startLng = cruiseJson.optDouble("departure_longitude", -500.0);
                        boolean hasStart = startLat != -500.0 && startLng != -500.0;
                        if (hasStart) {
                            mapMarkup.append(startLat);
                            mapMarkup.append(";");
                            mapMarkup.append(startLng);
                        }
                        double endLat = cruiseJson.optDouble("arrival_latitude", -500.0);
                        double endLng = cruiseJson.optDouble("arrival_longitude", -500.0);
                        // With only a departure point the text is "48.0;2.0", with no ":"
                        // separator. With only an arrival point it starts directly with that
                        // point's latitude.
                        if (endLat != -500.0 && endLng != -500.0) {
                            if (hasStart) {
                                mapMarkup.append(":");
                            }
                            mapMarkup.append(endLat);
                            mapMarkup.append(";");
                            mapMarkup.append(endLng);
                        }
                        if (!TextUtils2.isEmpty(mapMarkup)) {
                            cv.put("ZTRIPGEOPOINT", mapMarkup.toString());
                        }
                        cv.put("ZMAINTRIP", Integer.valueOf(mainTripId));
                        cv.put("ZSHOWINDESTINATION", Integer.valueOf(1));
                        cv.put("ZISORIGIN", Integer.valueOf(1));
                        db.insertRecord("ZDESTINATIONS", cv);
                        // Any cached map image named for this cruise id is deleted. The result of
                        // delete is ignored, so a missing file is not an error.
                        StoragePaths cruiseFiles = StoragePaths.getInstance(db.context);
                        new File(cruiseFiles.getMapDir() + "/" + cruiseFiles.arPictureName(String.valueOf(cruiseId))).delete();
                    } else if (obj.has("transport_id") && obj.optInt("transport_id") > 0) {
                        JSONObject transportJson = obj.optJSONObject("transports");
                        // A transport id with no transport object commits an empty transaction.
                        // continue still advances itemIndex through the for header.
                        if (transportJson == null) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            continue;
                        }
                        // For a leg that starts a layover, the next item's flight id is stored
                        // together with the gap between that flight's departure and this leg's
                        // arrival. Each time is read by parseFirstDate from the estimated and
                        // scheduled strings. Past the last item, optJSONObject returns null and
                        // nothing is added.
                        if (transportJson.optBoolean("from_layover")) {
                            JSONObject nextItem = voyageItemsArray.optJSONObject(itemIndex + 1);
                            if (nextItem != null) {
                                JSONObject nextTransport = nextItem.optJSONObject("transports");
                                if (nextTransport != null) {
                                    transportJson.put("next_flight_id", nextTransport.optInt("id"));
                                    transportJson.put("to_layover_remaining_time",
                                            TripDataHelper.parseFirstDate(dateTimeFormat, nextTransport.optString("estimated_departure"), nextTransport.optString("departure"))
                                                    - TripDataHelper.parseFirstDate(dateTimeFormat, transportJson.optString("estimated_arrival"), transportJson.optString("arrival")));
                                }
                            }
                        }
                        boolean toLayover = transportJson.optBoolean("to_layover");
                        // Defaults to day 1. It is replaced only for main trip voyages whose
                        // previous transport has a departure date, with the estimated departure
                        // tried first.
                        int previousDay = 1;
                        if (toLayover) {
                            // For the first item the index is -1, optJSONObject returns null and
                            // the previous leg is skipped.
                            JSONObject previousItem = voyageItemsArray.optJSONObject(itemIndex - 1);
                            if (previousItem != null) {
                                JSONObject previousTransport = previousItem.optJSONObject("transports");
                                if (previousTransport != null) {
                                    transportJson.put("previous_flight_id", previousTransport.optInt("id"));
                                    String departurePrev = previousTransport.optString("departure");
                                    String estimatedDeparturePrev = previousTransport.optString("estimated_departure");
                                    if (usesMainTrip) {
                                        if (!TextUtils2.isBlank(estimatedDeparturePrev)) {
                                            previousDay = TripDataHelper.findDayOfDate(dateTimeUtcFormat.parse(estimatedDeparturePrev), tripDays);
                                        } else if (!TextUtils2.isBlank(departurePrev)) {
                                            previousDay = TripDataHelper.findDayOfDate(dateTimeUtcFormat.parse(departurePrev), tripDays);
                                        }
                                    }
                                }
                            }
                        }
                        // The returned value becomes lastLeg for the next transport in this loop.
                        lastLeg = TripDataHelper.parseTransportLeg(voyageId, mainTripId, usesMainTrip, previousDay, lastLeg, tripDays, languageCodes, obj, transportJson, cv, dateTimeFormat, dateTimeUtcFormat, dateTimeFormatLocal, db, listener);
                    } else if (obj.has("destinations") && obj.optJSONObject("destinations") != null) {
                        TripDataHelper.parseDestinationJson(voyageId, mainTripId, mainTripEntityId, tripDays, overlapDays, obj, hasSafetyScores, travelType, usesMainTrip, cv, isoUtcFormat, dateOnlyFormat, dateTimeFormat, dateTimeUtcFormat, fileManager, db, listener);
                        // For voyages with no main trip at all, each destination gets its own trip
                        // entity and its visits are imported with the day offsets computed above.
                        // With the sentinels, that is offset 0, startDiff 1 and dayCount 0.
                        if (!usesMainTrip && !jsonObject.has("main_trip")) {
                            JSONObject destJson = obj.optJSONObject("destinations");
                            JSONArray visits = destJson != null ? destJson.optJSONArray("visits") : null;
                            long timestamp = obj.optLong("timestamp");
                            int destinationId;
                            if (destJson != null) {
                                destinationId = destJson.optInt("id");
                            } else {
                                destinationId = -1;
                            }
                            TripVisitDao.importTripJson(TripVisitDao.buildTrip(false, destinationId, null, Math.max(voyageStartUtc, mainTripStartUtc), Math.min(voyageEndUtc, mainTripEndUtc), db).pk,
                                    destinationId, false, jsonObject, root.optJSONArray("user_pois"), visits, timestamp, startOffset, startDiff, dayCount,
                                    db, listener);
                        }
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                cv.clear();
                db.update("ZVOYAGE", "zidmtrip=" + voyageId, cv);
                boolean timestampValid = true;
                // Main trip visits are imported once, after all items. The main trip's model
                // travel tags are deleted first. A false result from this import stops the
                // timestamp from being stored below.
                if (usesMainTrip && jsonObject.has("main_trip")) {
                    db.delete("ZMODELTRAVELTAG", "ZDESTINATIONID=" + mainTripId);
                    timestampValid &= TripVisitDao.importTripJson(TripVisitDao.buildTrip(true, mainTripJson.optInt("trip_id"), mainTripJson, Math.max(voyageStartUtc, mainTripStartUtc), Math.min(voyageEndUtc, mainTripEndUtc),
                            db).pk, mainTripId, true, jsonObject, root.optJSONArray("user_pois"), null, -1L, startOffset, startDiff, dayCount, db,
                            null);
                }
                // Day rows are written from tripDays, which stays null when there is no main trip
                // or when the voyage dates are missing.
                TripDataHelper.insertDaysForVoyage(db, voyageId, tripDays, usesMainTrip, mainTripId, travelType);
                db.setTransactionSuccessful();
                db.endTransaction();
                // Active items go through the importer, outside this method's transactions.
                if (jsonObject.has("active_items")) {
                    ActiveItem.importActiveItems(IndexImporter.getInstance(ctx), jsonObject.optJSONArray("active_items"), voyageId);
                }
                // This transaction stays open until the end of the try, or until the catch ends
                // it.
                db.beginTransaction();
                AppSettings.setUserDoc(voyageId, false, ctx);
                AppSettings.setUserDoc(voyageId, true, ctx);
                // Documents are written only while listener.isCancelled is true. They go to the
                // paths resolved before the delete step.
                if (jsonObject.has("documents") && listener.isCancelled()) {
                    DocumentOpener.saveJsonToFile(jsonObject.optJSONArray("documents"), documentsUri, ctx);
                }
                if (jsonObject.has("trip_information_documents") && listener.isCancelled()) {
                    DocumentOpener.saveJsonToFile(jsonObject.optJSONArray("trip_information_documents"), infoUri, ctx);
                }
                // zshouldupdate is always reset. ZMAINTRIP is set only for main trip voyages.
                // ZTIMESTAMP changes only when the main trip import succeeded, so after a failure
                // the stored timestamp is not advanced.
                cv.clear();
                cv.put("zshouldupdate", "0");
                if (usesMainTrip && jsonObject.has("main_trip")) {
                    cv.put("ZMAINTRIP", Integer.valueOf(mainTripId));
                }
                if (timestampValid) {
                    cv.put("ZTIMESTAMP", Long.valueOf(jsonObject.optLong("timestamp")));
                }
                db.update("ZVOYAGE", "zidmtrip=" + voyageId, cv);
            } catch (Throwable throwable) {
                try {
                    ExceptionReporter.logException(throwable, false);
                    if (db != null) {
                        db.endTransaction();
                    }
                } finally {
                    if (db != null) {
                        db.endTransaction();
                    }
                }
                return -501;
            }
            if (db != null) {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            // Check-in alarms are set again only after a successful import, replacing those
            // cancelled in refreshVoyage.
            CheckingFlightReceiver.scheduleAlarms(voyageId, db);
            return -10;
        }
        // Reached only through a break. The -501 return tells the caller nothing was imported.
        if (db != null) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return -501;
    }

    public static void syncTravelJobs(Context ctx) {
        // Starts the speed download with both flags false. The main voyage checks that
        // refreshVoyage makes are skipped here.
        DownloadLauncher.startSpeedDownload(false, false, ctx);
    }

    /**
     * Lighter path for a response that is successful but not OK. It updates the voyage row, active
     * items, exclusions and ancillaries, then unhides check-in and airport transfer on every
     * destination of the voyage. It returns -10 or -501.
     */
    private static int applyVoyageRecord(int voyageId, JSONObject voyageJson,
                                         ProgressListener listener, DatabaseAccess db) {
        try {
            VoyageQueries.updateVoyageFromJson(voyageId, voyageJson, db);
            if (voyageJson.has("active_items")) {
                ActiveItem.importActiveItems(IndexImporter.getInstance(db.context), voyageJson.optJSONArray("active_items"), voyageId);
            }
            ExcludedPoiSync.importExclusions(voyageJson.optJSONObject("excluded_pois"), db);
            JSONArray ancillaries = voyageJson.optJSONArray("ancillaries");
            int groupId = VoyageQueries.getGroupIdFromJson(voyageJson);
            AncillaryInfo.importAncillaries(ancillaries, groupId, listener, db);
            // The transaction covers only the destination update. The catch also marks it
            // successful, so a failure after this point keeps what was written.
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("Z_IS_CHECKING_HIDDEN", Integer.valueOf(0));
            values.put("Z_IS_AIRPORT_TRANSFER_HIDDEN", Integer.valueOf(0));
            db.update("ZDESTINATIONS", "zvoyageid=" + voyageId, values);
            values.clear();
        } catch (Throwable throwable) {
            try {
                ExceptionReporter.logException(throwable, false);
            } finally {
                if (db != null) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }
            return -501;
        }
        if (db != null) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return -10;
    }

    /**
     * Returns a new transport JSON built from the lookup, or null if building throws. Each group
     * of fields appears only when its source object exists. travelersDetails must not be null,
     * because its length is read; a null value throws and yields null.
     */
    public static JSONObject buildFlightInfo(JSONObject flightJson,
                                      String comments,
                                      String reservationReference,
                                      JSONArray travelersDetails) {
        try {
            JSONObject result = new JSONObject();
            result.put("active_for_every_traveler", false);
            result.put("transport_type", "Plane");
            JSONObject carrier = flightJson.optJSONObject("carrier");
            if (carrier != null) {
                result.put("airline_company", carrier.optString("name"));
                // Joins the carrier code and the flight number with a space, so carrier iata "XY"
                // and flightNumber "123" give "XY 123".
                result.put("transport_number", String.format("%s %s", new Object[]{carrier.optString("iata"), flightJson.optString("flightNumber")}));
            }
            JSONObject arrivalAirport = flightJson.optJSONObject("arrivalAirport");
            if (arrivalAirport != null) {
                result.put("arrival_city", arrivalAirport.optString("city"));
                result.put("arrival_airport", arrivalAirport.optString("name"));
                result.put("arrival_airport_iata", arrivalAirport.optString("iata"));
                JSONObject arrivalLocation = new JSONObject();
                // An airport without latitude makes optDouble return NaN. JSONObject.put rejects
                // NaN with a JSONException, and the whole method then returns null.
                arrivalLocation.put("latitude", arrivalAirport.optDouble("latitude"));
                arrivalLocation.put("longitude", arrivalAirport.optDouble("longitude"));
                result.put("arrival_location", arrivalLocation);
            }
            JSONObject departureAirport = flightJson.optJSONObject("departureAirport");
            if (departureAirport != null) {
                result.put("departure_city", departureAirport.optString("city"));
                result.put("departure_airport", departureAirport.optString("name"));
                result.put("departure_airport_iata", departureAirport.optString("iata"));
                JSONObject departureLocation = new JSONObject();
                departureLocation.put("latitude", departureAirport.optDouble("latitude"));
                departureLocation.put("longitude", departureAirport.optDouble("longitude"));
                result.put("departure_location", departureLocation);
            }
            // Both formats share one zone. The departure block sets it to the departure airport's
            // zone. The arrival block changes it only when the arrival zone is given; otherwise
            // the departure zone carries over to the arrival time.
            SimpleDateFormat inputFormat = IsoDateFormats.newIsoMillisFormat();
            SimpleDateFormat outputFormat = IsoDateFormats.newIsoUtcFormat();
            if (departureAirport != null) {
                // A bad zone or time string is logged here and only that date is left out. The
                // rest of the result is kept.
                try {
                    String text = departureAirport.optString("timeZoneRegionName");
                    if (!TextUtils2.isBlank(text)) {
                        TimeZone timeZone = TimeZone.getTimeZone(text);
                        inputFormat.setTimeZone(timeZone);
                        outputFormat.setTimeZone(timeZone);
                    }
                    text = flightJson.optString("departureTime");
                    if (!TextUtils2.isBlank(text)) {
                        Date departureDate = inputFormat.parse(text);
                        if (departureDate != null) {
                            result.put("departure_date", outputFormat.format(departureDate));
                        }
                    }
                } catch (Exception exception) {
                    ExceptionReporter.logException(exception, false);
                }
            }
            if (arrivalAirport != null) {
                try {
                    String text = arrivalAirport.optString("timeZoneRegionName");
                    if (!TextUtils2.isBlank(text)) {
                        TimeZone timeZone = TimeZone.getTimeZone(text);
                        inputFormat.setTimeZone(timeZone);
                        outputFormat.setTimeZone(timeZone);
                    }
                    text = flightJson.optString("arrivalTime");
                    if (!TextUtils2.isBlank(text)) {
                        Date arrivalDate = inputFormat.parse(text);
                        if (arrivalDate != null) {
                            result.put("arrival_date", outputFormat.format(arrivalDate));
                        }
                    }
                } catch (Exception exception) {
                    ExceptionReporter.logException(exception, false);
                }
            }
            // Comments and the reservation reference are added only when not blank. Traveler
            // details are added only when the array has at least one entry.
            if (!TextUtils2.isBlank(comments)) {
                result.put("comments", comments);
            }
            if (!TextUtils2.isBlank(reservationReference)) {
                result.put("reservation_reference", reservationReference);
            }
            if (travelersDetails.length() > 0) {
                result.put("travelers_details", travelersDetails);
            }
            return result;
        } catch (Exception exception) {
            ExceptionReporter.logException(exception, false);
        }
        return null;
    }

}
