package com.velbevik.dao.services.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.location2.LocationCache;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Subject;
import com.velbevik.services.NotificationReceiver;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.browse.GuideBrowserGeofenceListActivity;
import com.velbevik.view.poi.BrowseResultPoiGeofenceActivity;
import com.tahiti.R;

import java.util.List;

/**
 * Handles geofence transition intents off the main thread, recording entry order in ZPOI and
 * posting one notification per event.
 */
public class GeolocationService extends JobIntentService {

    public static void enqueue(Context context, Intent intent) {
        // The same job id must be used for every enqueue of this service.
        enqueueWork(context, GeolocationService.class, 5712215, intent);
    }

    @Override
    public final void onHandleWork(Intent intent) {
        try {
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            // Events carrying an error are dropped before any database change.
            if (geofencingEvent.hasError()) {
                return;
            }

            boolean locationServiceAsRunAlone =
                    intent.getIntExtra("MODE", -1) == 1;
            // With MODE 1 the whole event, of any transition type, goes to NotificationReceiver
            // and none of the POI bookkeeping below runs.
            if (locationServiceAsRunAlone) {
                NotificationReceiver.onGeofenceTransition(geofencingEvent, getApplicationContext());
                return;
            }

            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            // Only ENTER transitions are handled; exit and dwell events change nothing.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

                // Every stored position is cleared first so that the positions assigned below
                // count from 1 and reflect only this event.
                SuggestionDao.getInstance(getApplicationContext()).execSql("UPDATE ZPOI  SET ZGEOFENCE_POSITION = null  WHERE ZGEOFENCE_POSITION not null");
                Subject.selectAllSubjects(SuggestionDao.getInstance(getApplicationContext()));

                Location location = LocationCache.getInstance().getRecentLocation();

                // An empty list reaches neither branch: positions stay cleared and nothing is
                // posted.
                if (triggeringGeofences.size() == 1) {
                    // a single geofence entered: the notification shows the POI name
                    int poDid = Integer.valueOf(triggeringGeofences.get(0).getRequestId());
                    // Request ids are parsed as integers; a non-numeric id throws and the outer
                    // catch ends handling. Non-positive ids are skipped.
                    if (poDid > 0) {
                        // Each entered POI gets the next position: after the clearing above the
                        // first gets 0+1 = 1, the next 2, and so on, so the column records entry
                        // order.
                        SuggestionDao.getInstance(getApplicationContext()).execSql("UPDATE ZPOI  SET  ZGEOFENCE_POSITION = (SELECT coalesce(MAX(ZGEOFENCE_POSITION),0)  FROM ZPOI ) +1 , ZGEOFENCE_NOTIFIED=1  WHERE ZPOI.z_pk=" + String.valueOf(poDid));
                        Poi currentPoi = Poi.loadPoiBasic(poDid, SuggestionDao.getInstance(getApplicationContext()));

                        if (currentPoi != null && !TextUtils2.isBlank(currentPoi.name)) {
                            String notifText = currentPoi.name;
                            if (location != null) {
                                double meters = GeoUtils.distanceMeters(location.getLatitude(), location.getLongitude(), currentPoi.getLatitude(), currentPoi.getLongitude());
                                // Distances of 0.1 m or less add no suffix, so a fix at the POI
                                // shows only its name.
                                if (meters > 0.1) {
                                    String distance = " " + getString(R.string.at) + " " + GeoUtils.formatDistance(meters, AppSettings.isMetricDistance(getApplicationContext()), getApplicationContext());
                                    notifText += distance;
                                }
                            }
                            Context context = getApplicationContext();
                            Intent notifIntent = new Intent(context, BrowseResultPoiGeofenceActivity.class);
                            notifIntent.putExtra("fbMode", 399);
                            notifIntent.putExtra("_id", poDid);
                            int sbuId = Poi.findSubjectId(poDid, SuggestionDao.getInstance(getApplicationContext()));
                            notifIntent.putExtra("ZSUBJECT_ZIDMTRIP", sbuId);
                            // The POI id is both the notification id and the PendingIntent request
                            // code, so a repeated entry for the same POI replaces its
                            // notification, and different POIs keep separate extras; the id is at
                            // least 1.
                            int notifId = Math.max(1, poDid);
                            notifIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notifId);
                            notifIntent.putExtra("BRODCAST_INFO_INTENT", poDid + "###" + sbuId);

                            notifIntent.setAction(Intent.ACTION_VIEW);
                            notifIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            String CHANNEL_ID = "ALERT_CHANNEL_1";
                            String CHANNEL_NAME = context.getString(R.string.Alert);

                            NotificationManager notificationManager = NotificationHelper.createChannel(CHANNEL_NAME, CHANNEL_ID, false, context);
                            PendingIntent contentIntent = PendingIntent.getActivity(context, notifId, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            String title = getString(R.string.New_Location_Found);
                            NotificationCompat.Builder base = NotificationHelper.buildNotification(title, notifText, CHANNEL_ID, contentIntent, context);
                            Notification notification = base.build();
                            notificationManager.notify(notifId, notification);
                        }
                    }
                } else if (triggeringGeofences.size() > 0) {
                    //List of neigbourhs titled and send one notification for concurant poi
                    String notifTextTitle = "";
                    String notifText = "";

                    StringBuilder others = new StringBuilder();
                    int takenCount = 0;
                    // Only the first three named POIs are shown, the first as title and up to two
                    // more in the body, but every positive id still gets a position.
                    int maxTaken = 3;
                    for (Geofence geofence : triggeringGeofences) {
                        String poId = geofence.getRequestId();
                        int poDid = Integer.valueOf(poId);
                        if (poDid > 0) {
                            SuggestionDao.getInstance(getApplicationContext()).execSql("UPDATE ZPOI  SET  ZGEOFENCE_POSITION = (SELECT coalesce(MAX(ZGEOFENCE_POSITION),0) FROM ZPOI ) +1 , ZGEOFENCE_NOTIFIED=1 WHERE  ZPOI.z_pk=" + String.valueOf(poDid));
                            if (takenCount < maxTaken) {
                                Poi currentPoi = Poi.loadPoiBasic(Integer.valueOf(poId), SuggestionDao.getInstance(getApplicationContext()));

                                if (currentPoi != null && !TextUtils2.isBlank(currentPoi.name)) {
                                    //title --
                                    if (TextUtils2.isBlank(notifTextTitle)) notifTextTitle += currentPoi.name;
                                    else//-- append rest
                                    {
                                        // No separator follows the third name: names A, B and C
                                        // give the title "A" and the body lines "B" and "C".
                                        others.append(currentPoi.name).append((takenCount + 1) == maxTaken ? "" : "\n");
                                    }
                                    // POIs with a blank name do not count toward the limit.
                                    takenCount++;
                                }
                            }
                        }

                    }
                    // If no POI had a name, the title is empty and the text is a single line
                    // break, yet the notification is still posted.
                    notifText = notifTextTitle + "\n" + others.toString();

                    Context context = getApplicationContext();
                    Intent notifIntent = new Intent(context, GuideBrowserGeofenceListActivity.class);
                    notifIntent.putExtra("fbMode", 399);

                    // A fixed id means each multi-POI notification replaces the previous one
                    // instead of stacking.
                    int notifId = Math.max(1, 900011);
                    {
                        notifIntent.setAction(Intent.ACTION_VIEW);
                        notifIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        String CHANNEL_ID = "ALERT_CHANNEL_1";
                        String CHANNEL_NAME = context.getString(R.string.Alert);

                        NotificationManager notificationManager = NotificationHelper.createChannel(CHANNEL_NAME, CHANNEL_ID, false, context);
                        PendingIntent contentIntent = PendingIntent.getActivity(context, notifId, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        String title = getString(R.string.New_Location_Found);
                        NotificationCompat.Builder base = NotificationHelper.buildNotificationWithChannel(title, notifTextTitle, notifText, CHANNEL_ID, contentIntent, context);
                        Notification notification = base.build();
                        notificationManager.notify(notifId, notification);

                    }

                }
            }

        } catch (Exception e) {
            // Any failure is logged and this work item ends without retry.
            ExceptionReporter.logException(e, false);
        }
    }
}
