/*
 * Reads and maintains rows of the znotification table, turning stored alerts into Geofence objects
 * and answering date questions about them, and separately exposes a cursor over reminder-bearing
 * visits. Each query method builds SQL, runs it through DatabaseAccess.rawQuery, logs any
 * exception through ExceptionReporter and returns an empty list, null or false instead of
 * throwing. Times are compared in milliseconds against DateUtil.toGmtMillis of the current
 * Calendar, and dates read back out are passed through DateUtil.convertTimeZone(..., true).
 * markFired first runs deleteExpired, so marking notifications also purges expired rows and rows
 * whose voyage no longer exists. The clear and reset methods also remove the guide's schedule
 * relations.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.format.DateUtils;

import com.google.android.gms.location.Geofence;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.notification.NotificationRecord;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.util.DateUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Queries on the stored geofence notifications.
 */
public final class NotificationQueries extends CursorReader {
	/**
	 * Load all still-valid geofence alerts for a guide as un-registered
	 * {@link Geofence} objects.
	 *
	 * @param guideId  guide to load alerts for
	 * @param userId   user sharing the guide
	 * @return list of valid, expiring geofences
	 */
	public static ArrayList<Geofence> loadGeofences(int guideId, int userId, DatabaseAccess databaseAccess) {
		// Filled row by row; rows that fail are logged and left out, so the caller may get fewer
		// geofences than matching rows, or none.
		ArrayList<Geofence> geofenceList = new ArrayList<>();
		Cursor cursor = null;

		try {
			// Current time in milliseconds as produced by DateUtil.toGmtMillis, compared directly
			// against the stored validity columns.
			long currentDateValue = DateUtil.toGmtMillis(Calendar.getInstance());

			// Keeps rows with non-empty data for this guide and user whose later validity bound is
			// not yet past and whose start-to-end range, compared at UTC day level, contains
			// today; the two-argument max and min pick the later and earlier bound, and results
			// come earliest first.
			String query =
					"select "
							+ " znotification.zsku as znotification_zsku ,"
							+ " znotification.zdata as znotification_zdata ,"
							+ " znotification.ZENDDATEVALIDITY as znotification_zendateVALIDITY ,"
							+ " znotification.ZSTARTDATEVALIDITY as znotification_ZSTARTDATEVALIDITY "
							+ " from znotification "
							+ " where "
							+ " ifnull(znotification.zdata,'')!=''"
							+ "  and znotification.zvoyageid= "
							+ guideId
							+ " and znotification.ZUSERID=" + userId
							+ " and   max(znotification.ZSTARTDATEVALIDITY,znotification.ZENDDATEVALIDITY) >= "
							+ currentDateValue
							+ " and (date( " + currentDateValue + "/1000,'unixepoch') BETWEEN " +
							" date(znotification.ZSTARTDATEVALIDITY/1000,'unixepoch')" +
							" and date(znotification.ZENDDATEVALIDITY/1000,'unixepoch') )"
							+ "  order by "
							+ "  min(znotification.ZSTARTDATEVALIDITY,znotification.ZENDDATEVALIDITY)  asc ";

			cursor = databaseAccess.rawQuery(query, null);

			while (cursor != null && cursor.moveToNext()) {
				// Per-row try, so one bad row is logged and skipped without ending the loop.
				try {
					// notification item
					String sku = DatabaseAccess.getString(cursor, "znotification_zsku");
					// Expiration is the value EventIntentService.millisSince returns for the
					// zone-converted end date, multiplied by 1000 before it reaches
					// setExpirationDuration.
					final long expiration = EventIntentService.millisSince(
							DateUtil.convertTimeZone(readLongValue(cursor, "znotification_zendateVALIDITY"), true)
					) * 1000L;

					// Loitering delay of one minute, 60000 ms, narrowed to int for
					// setLoiteringDelay.
					int loiterDelay = (int) (DateUtils.MINUTE_IN_MILLIS);

					// The SKU becomes the request id that identifies this geofence.
					Geofence.Builder builder = new Geofence.Builder()
							.setRequestId(sku)
							.setLoiteringDelay(loiterDelay);

					// The stored data column passes through AppSettings.getStringOrNull before
					// JSON parsing; a parse failure throws and drops only this row.
					JSONObject alertObject = new JSONObject(AppSettings.getInstance(databaseAccess.context).getStringOrNull(DatabaseAccess.getString(cursor, "znotification_zdata")));
					// optDouble yields NaN when the key is missing or not numeric, so a missing
					// coordinate reaches CoordinateValidator as NaN.
					double latitude = alertObject.optDouble("latitude");
					double longitude = alertObject.optDouble("longitude");

					// Rows failing coordinate validation are skipped before build, so no geofence
					// is added for them.
					if (!CoordinateValidator.isValidCoordinate(latitude, longitude)) {
						continue;
					}

					// optInt returns 0 when the key is absent, which still reaches
					// setTransitionTypes; only an explicit -1 leaves the builder's transition
					// types unset.
					int transitionType = alertObject.optInt("transition_type");
					if (transitionType != -1) {
						builder.setTransitionTypes(transitionType);
					}

					// Radius defaults to 500 when the JSON has no usable radius value.
					final float radius = (float) alertObject.optDouble("radius", 500);

					builder.setCircularRegion(latitude, longitude, radius);

					// add geofence object
					builder.setExpirationDuration(expiration);
					geofenceList.add(builder.build());
				} catch (Exception e) {
					ExceptionReporter.logException(e, false);
				}
			}
		} catch (Exception e) {
			// Query-level failures are logged and whatever geofences were collected so far are
			// returned.
			ExceptionReporter.logException(e, false);
		} finally {
			CommonUtils.closeCursor(cursor);
		}

		return geofenceList;
	}

	/**
	 * Get next notification date
	 * @param groupByDate group on date or datetime level
	 * @param guideId if not positive, all guides
	 * @return date
	 */
	public static Long getNextNotificationDate(boolean groupByDate, int guideId, DatabaseAccess databaseAccess) {
		Cursor cursor = null;

		try {
			long currentDateValue = DateUtil.toGmtMillis(Calendar.getInstance());

			// Always-true condition so the same query text covers every guide when guideId is not
			// positive.
			String condGuideid = " 1==1 ";
			if (guideId > 0) {
				condGuideid = " znotification.zvoyageid=" + guideId;
			}

			// nextDate is the earlier validity bound. With groupByDate it must lie after now and
			// fall on a later UTC date than the earliest unfired geofence valid right now, or than
			// today when there is none; without it, today must lie in the row's start-to-end date
			// range. Grouping, ascending order and limit 1 return the smallest nextDate. Example:
			// with groupByDate and an unfired geofence valid now starting on day D, rows on D are
			// excluded and the first later date wins.
			String queryNextDates =
					"select "
							+ "min(znotification.ZSTARTDATEVALIDITY,znotification.ZENDDATEVALIDITY) as nextDate"
							+ "    FROM "
							+ " znotification "
							+ " where ifnull(znotification.zdata,'')!=''"
							+ "  and  "
							+ condGuideid
							+ " and  "
							+ (groupByDate ?
							"  nextDate > " + currentDateValue
									+ " and   date(nextDate/1000,'unixepoch') >  "

									+ " coalesce( "

									// earliest date among the unfired geofences valid now
									+ "  date(( select "
									+ "    min(znotification.ZSTARTDATEVALIDITY,znotification.ZENDDATEVALIDITY) as nextDateFirst "
									+ "  from znotification "
									+ " where  ifnull(znotification.ZFIRED,0)!=1  and  "
									+ condGuideid
									+ " and znotification.ztype=  'geofence' and ifnull(znotification.zdata,'')!='' "
									+ "    and (  " + currentDateValue + " BETWEEN "
									+ "znotification.ZSTARTDATEVALIDITY AND znotification.ZENDDATEVALIDITY     )"
									+ "    group by nextDateFirst"
									+ "  order by "
									+ "   nextDateFirst " + "  asc  limit 1  ) /1000,'unixepoch') "


									+ ",date(abs(strftime('%s', datetime('now') ) ),'unixepoch')) " // falls back to today's date


									: " ("
									+ " date(" + currentDateValue + " /1000,'unixepoch') BETWEEN  date(znotification.ZSTARTDATEVALIDITY/1000,'unixepoch') and date(znotification.ZENDDATEVALIDITY/1000,'unixepoch')"

									+ " ) ")

							+ " group by "
							+ "  " + (groupByDate ? " date(nextDate/1000,'unixepoch') " : "datetime(nextDate/1000,'unixepoch')")
							+ " order by "
							+ " " + " nextDate " + " asc  limit 1 ";

			cursor = databaseAccess.rawQuery(queryNextDates, null);

			// Only the first row is read; no row gives null.
			if (cursor != null && cursor.moveToFirst()) {
				// The raw millisecond value passes through DateUtil.convertTimeZone before being
				// returned.
				return DateUtil.convertTimeZone(cursor.getLong(0), true);
			}


		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		} finally {
			CommonUtils.closeCursor(cursor);
		}

		return null;
	}


	/**
	 * The main voyage's visits that carry a reminder (ZVISIT.ZREMINDER), for
	 * EventVisitReceiver.scheduleUpcomingEvents, which drops those already past. Columns: 0 trip
	 * start date, 1 day number, 2 start time, 3 place name, 4 visit pk (the notice id), 5 reminder
	 * JSON, 6 voyage id, 7 travel type, 8 guide sku, 9 destination pk, 10 destination id, 11 the
	 * destination's main trip. Returns null after logging on error; the caller closes the cursor.
	 */
	public static Cursor queryUpcomingVisits(DatabaseAccess databaseAccess) {
		try {
			String query = "select ZTRIP.ZSTARTDATE, ZVISIT.ZDAYNUMBER, ZVISIT.ZSTART_TIME, ifnull(ZPOI.ZNAME,''),"
					+ " ZVISIT.Z_PK, ZVISIT.ZREMINDER, ZVOYAGE.ZIDMTRIP, ZVOYAGE.ZTRAVELTYPE, ZDESTINATIONS.ZGUIDESKU,"
					+ " ZDESTINATIONS.Z_PK, ZDESTINATIONS.ZIDMTRIP, ZDESTINATIONS.ZMAINTRIP"
					+ " from ZVISIT"
					+ " join ZTRIP on ZTRIP.Z_PK=ZVISIT.ZTRIP"
					+ " join ZVOYAGE on ZVOYAGE.ZISMAIN=1"
					+ " left join ZDESTINATIONS on ZDESTINATIONS.ZVOYAGEID=ZVOYAGE.ZIDMTRIP"
					+ " and ZTRIP.ZIDSHARE=ZDESTINATIONS.ZMAINTRIP and ZVISIT.ZDAYNUMBER=ZDESTINATIONS.ZDAYDESTINATION"
					+ " left join ZPOI on case when ZVISIT.ZPOI>0 then ZPOI.ZIDMTRIP=ZVISIT.ZPOI"
					+ " else case when ZVISIT.ZPOIIDSHARE>0 then ZPOI.ZIDSHARE=ZVISIT.ZPOIIDSHARE"
					+ " else ZPOI.ZIDLOCAL=ZVISIT.ZPOIIDLOCAL end end"
					+ " where ifnull(ZVISIT.ZREMINDER,'')!=?"
					+ " group by ZVISIT.Z_PK";
			// Binding the empty string drops visits whose reminder is null or empty, since ifnull
			// maps null to the empty string.
			return databaseAccess.rawQuery(query, new String[] {""});
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
			return null;
		}
	}
	/**
	 * Get all notification skus for a guide
	 * @param guideid Guide id
	 * @return sku list
	 */
	public static ArrayList<String> loadSkus(int guideid, DatabaseAccess databaseAccess) {
		ArrayList<String> notifs = new ArrayList<>();
		Cursor cursor = null;

		try {
			// Matches on guide only: no user, data, fired or validity filter, so fired and expired
			// rows are included.
			String query =
					"select "
							+ " znotification.zsku as znotification_zsku "
							+ " from znotification "
							+ " where "
							+ " znotification.ZVOYAGEID = ? ";

			// The guide id is bound as a string argument.
			cursor = databaseAccess.rawQuery(query, new String[] {String.valueOf(guideid)});

			while (cursor != null && cursor.moveToNext()) {
				notifs.add(DatabaseAccess.getString(cursor, "znotification_zsku"));
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		} finally {
			CommonUtils.closeCursor(cursor);
		}

		return notifs;
	}

	/**
	 * Look for last end date in the alert scenarios
	 * @return the found end date, null if none found
	 */
	public static Long findLastEndDate(DatabaseAccess databaseAccess) {

		// earliest geofence end date not followed by another geofence one minute later
		try (Cursor c = databaseAccess.rawQuery(
				" select mainnotif.ZENDDATEVALIDITY "
						+ " from "
						+ " znotification mainnotif "
						+ " where ztype='geofence'  "
						+ " and  "
						+ "( select subnotif.zsku"
						+ " from  "
						+ " znotification subnotif "
						+ " where subnotif.ztype='geofence'"
						+ " and subnotif.zsku!= mainnotif.zsku   "
						+ " and "
						+ "abs(strftime('%s',datetime(datetime(mainnotif.ZENDDATEVALIDITY/1000,'unixepoch') ,'+1 minute' ))) *1000  between subnotif.ZSTARTDATEVALIDITY  and subnotif.ZENDDATEVALIDITY limit 1    "
						+ " )"
						+ " is null "

						+ " order by mainnotif.ZENDDATEVALIDITY asc limit 1 "
				, null)) {
			// The subquery cuts the end date to whole seconds, adds one minute and scales back to
			// milliseconds, then looks for another geofence whose window holds that instant; a row
			// counts only if none does, and the earliest such end date wins. Example: end
			// 3,600,500 ms becomes 3,600 s, plus 60 gives 3,660 s, so other rows are checked
			// against 3,660,000 ms.
			if (c != null && c.moveToNext()) {

				// Converted like getNextNotificationDate's result; no matching row or an error
				// yields null.
				return DateUtil.convertTimeZone(c.getLong(0), true);

			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return null;
	}

	/**
	 * Marks the given notifications as fired
	 * @param skus list
	 */
	public static boolean markFired(String skus, DatabaseAccess databaseAccess) {
		try {
			// Expired and orphan rows are purged before the update; the purge's result does not
			// affect the return value.
			deleteExpired(databaseAccess);
			ContentValues cv = new ContentValues();
			cv.put("ZFIRED", 1);
			// skus is placed as-is inside IN ( ), so it must already be a comma-separated list of
			// SQL literals; true only when at least one row was updated.
			return databaseAccess.updateRows("znotification", " znotification.zsku in (" + skus + " ) ", cv, null) > 0;
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return false;
	}

	/**
	 * For deleting expired and orphan notifications on db
	 */
	private static boolean deleteExpired(DatabaseAccess databaseAccess) {
		try {
			// Runs two deletes: first rows whose voyage id is no zvoyage.zidmtrip, then rows whose
			// later validity bound is before now or that are orphaned; only the second delete's
			// result is returned.
			final long currentDateValue = DateUtil.toGmtMillis(Calendar.getInstance());

			// delete orphan geofences
			databaseAccess.deleteRows("ZNOTIFICATION", " zvoyageid not in(select zvoyage.zidmtrip from zvoyage) ", null);

			// delete expired geofences
			return databaseAccess.deleteRows("znotification",
					" max(znotification.ZSTARTDATEVALIDITY, znotification.ZENDDATEVALIDITY) < " + currentDateValue
							+ " or"
							+ " zvoyageid not in(select zvoyage.zidmtrip from zvoyage)", null);
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return false;
	}

	/**
	 * For deleting unfired notifications on db
	 */
	public static boolean clearVoyageNotifications(int guideId, DatabaseAccess databaseAccess) {
		try {
			// Removes only unfired rows, ZFIRED null or 0, for this guide and the current share
			// id, keeping fired ones.
			databaseAccess.deleteRows("znotification", " ifnull(ZFIRED,0)=0"
							+ "   and zvoyageid=" + guideId + " and zuserid= " + AppSettings.getShareId(databaseAccess.context),
					null);

			// The result reflects only the schedule relation delete, not the notification delete.
			boolean deleted = ScheduleRelations.deleteScheduleRelations(guideId, databaseAccess);

			return deleted;
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return false;
	}

	/**
	 * For deleting notifications on db
	 */
	public static boolean resetVoyageNotifications(int guideId, DatabaseAccess databaseAccess) {
		try {
			// Like clearVoyageNotifications except fired rows are removed too.
			databaseAccess.deleteRows("znotification", "    zvoyageid=" + guideId + " and zuserid= " + AppSettings.getShareId(databaseAccess.context),
					null);

			boolean deleted = ScheduleRelations.deleteScheduleRelations(guideId, databaseAccess);

			return deleted;
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return false;
	}

	/**
	 * Load notification items from their skus
	 * @param nskus list
	 * @return notification item list
	 */
	public static ArrayList<NotificationRecord> loadNotificationItems(String nskus, DatabaseAccess databaseAccess) {
		ArrayList<NotificationRecord> itemNotifications = new ArrayList<>();
		Cursor c = null;

		try {
			// nskus goes verbatim into IN ( ), so it must be a comma-separated list of SQL
			// literals; results are limited to the current share id and rows with non-empty data.
			String query =
					"select "
							+ " znotification.zsku as znotification_zsku ,"// 0
							+ " znotification.zdata as znotification_zdata ,"// 1
							+ " znotification.zmessage as znotification_zmessage ," // 2
							+ " znotification.ZVOYAGEID as znotification_ZVOYAGEID ," // 3
							+ " znotification.zuserid as znotification_ZUSERID " // 4
							+ " from znotification "
							+ " where "
							+ " ifnull(znotification.zdata,'')!=''"
							+ "  and znotification.zsku in (" + nskus + ") "
							+ " and znotification.zuserid=" + AppSettings.getShareId(databaseAccess.context);
			c = databaseAccess.rawQuery(query, null);

			// Values are read through the column aliases, so select order does not matter here.
			while (c != null && c.moveToNext()) {
				NotificationRecord item = new NotificationRecord();
				item.sku = DatabaseAccess.getString(c, "znotification_zsku");

				item.voyageId = DatabaseAccess.getIntColumn(c, "znotification_ZVOYAGEID");
				item.userId = DatabaseAccess.getIntColumn(c, "znotification_ZUSERID");
				item.message = DatabaseAccess.getString(c, "znotification_zmessage");
				item.data = DatabaseAccess.getString(c, "znotification_zdata");

				itemNotifications.add(item);
			}
		} catch (Exception e) {
			// On error, items read before the failure stay in the returned list.
			ExceptionReporter.logException(e, false);
		} finally {
			CommonUtils.closeCursor(c);
		}

		return itemNotifications;
	}
}
