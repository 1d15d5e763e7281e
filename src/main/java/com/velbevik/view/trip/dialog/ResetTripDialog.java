package com.velbevik.view.trip.dialog;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.dialog.MessageDialog;
import com.tahiti.R;

/**
 * Asks to confirm the trip reset. The confirmation comes back to the host's logError with code
 * 1047.
 */
public final class ResetTripDialog {

    public static void show(FragmentManager fm, Context context) {
        MessageDialog.presentConfirmDialog(1047,
                context.getString(R.string.Cancel),
                context.getString(R.string.OK),
                context.getString(R.string.Pressing_reset_trip_button_will_remove_all_the_visits_of_your_trip),
                null, true, fm);
    }
}
