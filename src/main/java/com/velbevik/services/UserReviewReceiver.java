/*
 * Runs a daily review reminder for a voyage. scheduleDailyReview cancels the voyage's earlier
 * alarm and sets an RTC wakeup alarm at 19:00 today, or tomorrow once that time has passed,
 * carrying an explicit URR broadcast. When it fires, onReceive posts a notification opening
 * UserReviewListActivity only if the current group has review activities and unreviewed places. It
 * always schedules the next day afterwards, so each alarm sets the following one. sendReviewIntent
 * cancels through the same voyage intent.
 */
package com.velbevik.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.PoiReviewQueries;
import com.velbevik.tools.AlarmUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.fragment.trip.userreview.UserReviewListActivity;
import com.tahiti.R;

import java.util.Calendar;

public class UserReviewReceiver extends BroadcastReceiver {

    /*****************************************************************************
     *                                                               Private attribute
     **/
    // id of the review notification and of its alarm
    private static final int NOTIFICATION_ID = 146;

    /*****************************************************************************
     *                                                               Lifecycle Overriding
     **/
    /**
     * when the android trigger the broadcaster, we hit this method. where we again schedule and publish
     * the notification at specific time.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any other action is ignored entirely, and then no rescheduling happens either.
        final String expectedAction = context.getPackageName() + ".action.URR";
        if (expectedAction.equalsIgnoreCase(intent.getAction())) {
            try {
                //check if group have reviewable activity
                final GroupInfo groupInfo = GroupInfo.loadCurrentGroup(SuggestionDao.getInstance(context));
                // Both database checks must pass; a null group or a failing query skips the
                // notification, but the finally block still reschedules.
                if (groupInfo != null && groupInfo.hasReviewActivities && PoiReviewQueries.hasUnreviewedPois(SuggestionDao.getInstance(context))) {
                    //start building the notification
                    final String title = context.getString(R.string.app_icone_name);
                    final String message = context.getString(R.string.We_want_to_hear_about_your_day___Please_rate_and_review_today_s_activities__);

                    final Intent openIntent = new Intent(context, UserReviewListActivity.class);
                    openIntent.putExtra("fbMode", 11256);
                    openIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", NOTIFICATION_ID);
                    openIntent.putExtra("NOTIFICATION_ID", NOTIFICATION_ID);
                    openIntent.putExtra("title_key", title);

                    // associate a PendingIntent to the notification, with request code 0
                    final PendingIntent pendingIntent = NotificationHelper.createPendingIntent(openIntent, 0, context);
                    NotificationHelper.createChannel(context.getString(R.string.Event), "ALERT_CHANNEL_1", false, context)
                            .notify(NOTIFICATION_ID,
                            NotificationHelper.buildNotification(title, message, "ALERT_CHANNEL_1", pendingIntent, context)
                                    .addAction(R.drawable.rating_notification, context.getString(R.string.Rate_it__), pendingIntent)
                                    .build());
                }
            } catch (final Exception e) {
                ExceptionReporter.logException(e, false);
            } finally {
                //re-schedule the broadcaster for next day
                scheduleDailyReview(intent.getIntExtra("VOYAGE_ID", -1), context);
            }
        }
    }

    /*****************************************************************************
     *                                                               Public Action
     **/
    public static void sendReviewIntent(final int voyageId, final Context context) {
        AlarmUtils.cancelAlarm(buildReviewIntent(voyageId, context), context);
    }

    /**
     * Explicit intent to this receiver with the URR action and VOYAGE_ID, built the same way for
     * setting and for cancelling the alarm.
     */
    private static Intent buildReviewIntent(int voyageId, Context context) {
        return VoyageIntentFactory.createVoyageIntent(voyageId, context.getPackageName() + ".action.URR", UserReviewReceiver.class, context);
    }

    /**
     * schedule the alarm for review notification
     *
     * @param context  the context
     * @param voyageId the voyage Id
     */
    public static void scheduleDailyReview(final int voyageId, final Context context) {
        try {
            // cancel existing alarm
            dispatchReviewIntent(voyageId, context);

            final Intent intent = buildReviewIntent(voyageId, context);

            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Without an AlarmManager nothing is scheduled, although the earlier cancel has
            // already run.
            if (alarmManager == null) return;

            // Extras do not tell PendingIntents apart, so every voyage maps to this one
            // PendingIntent, and FLAG_UPDATE_CURRENT leaves the latest voyage id in it.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            final Calendar calendar = Calendar.getInstance();
            // The target is 19:00:00.000 local time today. Example: called at 18:30 it fires at
            // 19:00 today; called at 19:05 it moves to 19:00 tomorrow.
            calendar.set(Calendar.HOUR_OF_DAY, 19);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // reset the calendar the next day if time is already pass
            if (Calendar.getInstance().getTime().after(calendar.getTime())) {
                // Adding to DAY_OF_WEEK moves the whole date by one day, rolling over month and
                // year ends.
                calendar.add(Calendar.DAY_OF_WEEK, 1);
            }
            // Cancelling and then setting keeps a single pending alarm for this PendingIntent.
            alarmManager.cancel(pendingIntent);
            final long timeInMillis = calendar.getTimeInMillis();
            CommonUtils.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        } catch (final Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    //cancel alarm manager just to keep 1 pendingIntent for specific voyage
    private static void dispatchReviewIntent(final int voyageId, final Context context) {
        AlarmUtils.cancelAlarm(buildReviewIntent(voyageId, context), context);
    }
}
