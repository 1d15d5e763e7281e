/*
 * Stores notification messages in TripDao and replays them later as ordered broadcasts. Action
 * 111, sent by sendBroadcastInfo, unwraps an Intent, saves its notification id, broadcast mode,
 * title, bundle and raw data, and sets the has_message_nis flag. Action 110 reads every stored
 * message, copies each row into the shared mBroadCast_Info Intent and sends it as an ordered
 * broadcast. When a broadcast finishes, its result receiver deletes that message and clears the
 * flag once none remain. On both the save and replay sides, four broadcast mode values put title
 * and bundle into the VI and TI extras instead of the title and intent extras.
 */
package com.velbevik.dao.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.velbevik.dao.TripDao;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

public class NotificationIntentService extends BroadcastReceiver {
    // CONSTANTE
    public static final String BROADCAST_INFO_INTENT         = "BRODCAST_INFO_INTENT";
    /**
     * These extra keys are used both inside the wrapped Intent of action 111 and on the replayed
     * broadcast of action 110.
     */
    public static final String BROADCAST_INFO_NOTIFICATION_ID      = "BRODCAST_INFO_NOTIFICATION_ID";
    public static final String BROADCAST_INFO_BUNDLE_TITLE   = "BRODCAST_INFO_BUNDLE_TITLE";
    public static final String BROADCAST_INFO_NOTIFICATION_RD   = "BRODCAST_INFO_NOTIFICATION_RD";
    public static final String BROADCAST_INFO_VI_INTENT         = "BRODCAST_INFO_VI_INTENT";
    public static final String BROADCAST_INFO_TI_INTENT         = "BRODCAST_INFO_TI_INTENT";

    // ATTRIBUTS
    private final Intent mBroadCast_Info = new Intent("ba12.com.tahiti");

    /**
     * Action 110 replays stored messages; action 111 saves one.
     */
    private static final int cNOTIFICATION_ACTION = 110;
    private static final int cBROADCAST_MENAGE_ACTION = 111;

    // CLIENT SIDE
    public static void sendBroadcastInfo(Activity activity, Intent intent) {
        // The flag is set here on the sending side; only the result receiver of action 110 sets it
        // back to false.
        AppSettings appSettings = AppSettings.getInstance(activity.getApplicationContext());
        appSettings.putBoolean("has_message_nis", true);
        Intent n = new Intent(activity, NotificationIntentService.class);
        n.putExtra("action", NotificationIntentService.cBROADCAST_MENAGE_ACTION);
        n.putExtra(NotificationIntentService.BROADCAST_INFO_INTENT, intent);
        activity.sendBroadcast(n);
    }

    // BROADCAST RECEIVERS
    @Override
    public void onReceive(final Context context, Intent intent) {
        try {

            int action = -1;
            try {
                // A failure reading the extra is logged and leaves action at -1, which matches
                // neither branch.
                action = intent.getIntExtra("action", -1);
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
            if (action == cNOTIFICATION_ACTION) {
                TripDao dao = null;
                Cursor cursor = null;
                try {

                    // The finally block after the loop closes both the DAO and the cursor,
                    // whatever happens in the loop.
                    dao = new TripDao(context, "notif");
                    cursor = dao.queryMessages();
                    // A null cursor skips the loop, so nothing is sent.
                    while (cursor != null && cursor.moveToNext()) {

                        final int broadcastMode = cursor.getInt(cursor.getColumnIndex("ZBROADCAST_MODE"));
                        // Every row fills the same Intent object, so an extra set for an earlier
                        // row stays on it unless this row overwrites it.
                        mBroadCast_Info.putExtra("fbMode", broadcastMode);

                        final String bundle = cursor.getString(cursor.getColumnIndex("ZBUNDLE"));
                        final String notificationRD = cursor.getString(cursor.getColumnIndex("ZRAWDATA"));


                        // These broadcast modes carry title and bundle in the VI/TI extras
                        if (broadcastMode == 123124356 || broadcastMode == 1231243569
                                || broadcastMode == 1231435694 || broadcastMode == 1231135694) {
                            // For these modes ZTITLE goes into the VI extra and ZBUNDLE into TI,
                            // the keys that action 111 reads back for the same modes.
                            mBroadCast_Info.putExtra(BROADCAST_INFO_VI_INTENT, cursor.getString(cursor.getColumnIndex("ZTITLE")));
                            mBroadCast_Info.putExtra(BROADCAST_INFO_TI_INTENT, bundle);
                        } else {
                            mBroadCast_Info.putExtra(BROADCAST_INFO_BUNDLE_TITLE, cursor.getString(cursor.getColumnIndex("ZTITLE")));
                            mBroadCast_Info.putExtra(BROADCAST_INFO_INTENT, bundle);
                        }
                        mBroadCast_Info.putExtra(BROADCAST_INFO_NOTIFICATION_RD, notificationRD);
                        final int notificationId = cursor.getInt(cursor.getColumnIndex("ZNOTIFICATION_ID"));
                        mBroadCast_Info.putExtra(BROADCAST_INFO_NOTIFICATION_ID, notificationId);

                        // broadcastMode, bundle and notificationId are final locals of this
                        // iteration, so each result receiver deletes the message that its own
                        // broadcast carried.
                        BroadcastReceiver receiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                int resultCode = getResultCode();

                                TripDao dao = null;
                                try {
                                    // The receiver opens its own DAO because, with a null
                                    // scheduler, it runs on the main thread after the outer
                                    // onReceive has returned, when the outer DAO is already
                                    // closed.
                                    dao = new TripDao(context, "notif");
                                    if (broadcastMode == 123124356 || broadcastMode == 1231243569
                                            || broadcastMode == 1231435694 || broadcastMode == 1231135694) {
                                        // A blank bundle falls back to deleting by id. Otherwise
                                        // every T_MESSAGE row with the same bundle is deleted,
                                        // with the value escaped by sqlEscapeString so it stays
                                        // one SQL literal.
                                        if (TextUtils2.isBlank(bundle)) {
                                            dao.deleteMessage(notificationId);
                                        } else {
                                            String where = "ZBUNDLE = " + DatabaseUtils.sqlEscapeString(bundle);
                                            dao.deleteRows("T_MESSAGE", where);
                                        }
                                    } else {
                                        dao.deleteMessage(notificationId);
                                    }
                                    try (Cursor cursor = dao.queryMessages()) {
                                        // The flag is cleared only when the query returns a cursor
                                        // with zero rows; a null cursor or a failure leaves it
                                        // set.
                                        if (cursor != null && cursor.getCount() == 0) {
                                            AppSettings.getInstance(context).putBoolean("has_message_nis", false);
                                        }
                                    } catch (Exception e) {
                                        ExceptionReporter.logException(e, false);
                                    }
                                } catch (Exception e) {
                                    ExceptionReporter.logException(e, false);
                                } finally {
                                    if (dao != null) {
                                        dao.close();
                                    }
                                }
                            }
                        };
                        // No receiver permission is required, and the initial result code is 0.
                        context.sendOrderedBroadcast(mBroadCast_Info, null, receiver, null, 0, null, null);
                    }

                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (dao != null) {
                        dao.close();
                    }
                }
            } else if (action == cBROADCAST_MENAGE_ACTION) {
                TripDao dao = null;
                try {
                    dao = new TripDao(context, "notif");
                    // If the wrapped Intent is absent, i is null and the call below throws; the
                    // catch logs it and nothing is saved.
                    Intent i = intent.getParcelableExtra(BROADCAST_INFO_INTENT);
                    int broadcastMode = i.getIntExtra("fbMode", -1);
                    if (broadcastMode == 123124356 || broadcastMode == 1231243569
                            || broadcastMode == 1231435694 || broadcastMode == 1231135694) {
                        // The extras read here mirror the replay side, so action 110 rebuilds a
                        // message saved here with the same keys.
                        dao.saveMessage(i.getIntExtra(BROADCAST_INFO_NOTIFICATION_ID, -1), broadcastMode, i.getStringExtra(BROADCAST_INFO_VI_INTENT), i.getStringExtra(BROADCAST_INFO_TI_INTENT), i.getStringExtra(BROADCAST_INFO_NOTIFICATION_RD));
                    } else {
                        dao.saveMessage(i.getIntExtra(BROADCAST_INFO_NOTIFICATION_ID, -1), broadcastMode, i.getStringExtra(BROADCAST_INFO_BUNDLE_TITLE), i.getStringExtra(BROADCAST_INFO_INTENT), i.getStringExtra(BROADCAST_INFO_NOTIFICATION_RD));
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                } finally {
                    if (dao != null) {
                        dao.close();
                    }
                }
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }
}
