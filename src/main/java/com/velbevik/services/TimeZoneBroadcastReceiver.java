package com.velbevik.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * No handling at all; every broadcast it receives is dropped.
 */
public class TimeZoneBroadcastReceiver extends BroadcastReceiver
{

    @Override
    /**
     * Ignore the event when the broadcast receiver is called
     */

    public void onReceive(Context context, Intent intent) {
    }


}
