package com.velbevik.services;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;

import java.util.Map;

/**
 * Service to handle Firebase messages and token updates.
 */
public class MyFcmListenerService extends FirebaseMessagingService {

    /*****************************************************************************
     *                                                               Private attribute
     **/
    //broadcaster intent
    private final Intent TRIP_REFRESH_INTENT = new Intent("ba3.com.tahiti");
    private final Intent TRIP_SYNC_INTENT = new Intent("ba1.com.tahiti");

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        // Only messages with a data payload are broadcast. Notification-only messages stop here.
        if (message == null) return;

        final Map<String, String> data = message.getData();
        if (data != null && !data.isEmpty()) {
            try {
                // A chat message names its voyage and thread, as in a tapped notification
                // (BaseInAppActivity); the open conversation of that thread answers the ordered
                // broadcast.
                TRIP_REFRESH_INTENT.putExtra("fbMode", 123124356);
                TRIP_REFRESH_INTENT.putExtra("BRODCAST_INFO_VI_INTENT", data.get("voyageID"));
                TRIP_REFRESH_INTENT.putExtra("BRODCAST_INFO_TI_INTENT", data.get("threadID"));
                TRIP_REFRESH_INTENT.setPackage(getPackageName());
                sendOrderedBroadcast(TRIP_REFRESH_INTENT, null);
                TRIP_SYNC_INTENT.replaceExtras(new Bundle());
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    TRIP_SYNC_INTENT.putExtra(entry.getKey(), entry.getValue());
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(TRIP_SYNC_INTENT);
            } catch (final Exception e) {
                ExceptionReporter.logException(e, false);
            }
        }
    }

    /**
     * stores a changed token and marks the notification registration as not sent
     */
    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);

        try {
            final AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
            final String appFcmToken = TextUtils2.emptyIfNull(appSettings.getString("UFT_WEROIGER", ""));
            // The token comparison ignores case. An unchanged token leaves the settings untouched.
            if (!appFcmToken.equalsIgnoreCase(token)) {
                //store the new token
                appSettings.putString("UFT_WEROIGER", token);
                MapManager.isOffline();
                // Reset so that notification registration is sent again with the new token.
                appSettings.putBoolean("KEY_HAS_NOTIF_SENDED", false);
            }
        } catch (final Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }
}
