/*
 * Runs small scheduling jobs in the background through JobIntentService, chosen by the integer
 * action extra. The static starters enqueue an Intent under job id 10, and onHandleWork dispatches
 * it. Action 1212 schedules notifications for a voyage, 10 clears flight checks, 11 schedules the
 * daily review for a voyage and 12 schedules upcoming event visits.
 */
package com.velbevik.dao.services;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.services.NotificationReceiver;
import com.velbevik.services.UserReviewReceiver;
import com.velbevik.util.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class EventIntentService extends JobIntentService {


    private static final int NOTIFICATIONS_ACTION = 1212;
    private static final int cLEAR_APP = 10;
    private static final int cHECK_REVIEWS = 11;
    public static final String VOYAGE_ID = "VOYAGE_ID";

    private static final int CHECK_VISITS = 12;

    public static void startAction(Context context, int actionId) {
        Intent intent = new Intent(context, EventIntentService.class);
        intent.putExtra("action", actionId);
        // JobIntentService expects one job id per service class, so both starters use 10.
        EventIntentService.enqueueWork(context, EventIntentService.class,10, intent);
    }

    public static void startVoyageAction(Context context, int voyageId) {
        Intent intent = new Intent(context, EventIntentService.class);
        intent.putExtra("action", NOTIFICATIONS_ACTION);
        intent.putExtra(VOYAGE_ID, voyageId);
        EventIntentService.enqueueWork(context, EventIntentService.class,10, intent);
    }

    /**
     * Returns what DateUtil.secondsBetween gives for the current epoch time and the given time;
     * the GMT calendar does not change the epoch value.
     */
    public static long millisSince(long time){
        Date d1 = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
        return DateUtil.secondsBetween(d1.getTime(), time);
    }
    
    @Override
    public final void onHandleWork(Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing action reads as -1 and matches no case, so nothing happens.
        switch (intent.getIntExtra("action", -1)) {
            case NOTIFICATIONS_ACTION:
                // A missing voyage id arrives as -1 and is passed on unchanged.
                Integer voyageId = intent.getIntExtra(EventIntentService.VOYAGE_ID, -1);
                NotificationReceiver.scheduleNotifications(
                        voyageId, SuggestionDao.getInstance(getApplicationContext()));
                break;

            case cLEAR_APP:
                SuggestionDao dao = SuggestionDao.getInstance(getApplicationContext());
                CheckingFlightReceiver.clearAll();

                break;

            // When started through startAction, this case gets no VOYAGE_ID and passes -1.
            case cHECK_REVIEWS:
                UserReviewReceiver.scheduleDailyReview(
                            intent.getIntExtra(EventIntentService.VOYAGE_ID, -1), getApplicationContext());

                break;

            case CHECK_VISITS:
                EventVisitReceiver.scheduleUpcomingEvents(
                        SuggestionDao.getInstance(getApplicationContext()));
                break;


        }

    }
}
