/*
 * Confirmation message dialog for deleting the itinerary. MessageDialog builds it from argument
 * keys for title, text and two button labels. Before it is shown, a show listener is attached that
 * recolours the positive button.
 */
package com.velbevik.view.trip.detail;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.dialog.MessageDialog;
import com.tahiti.R;

public class DeleteItineraryDialog extends MessageDialog {
    /**
     * Strings are resolved through the given Context here, so the dialog reads only plain strings
     * from its arguments; KY_DATA is stored explicitly as null.
     */
    public static void show(FragmentManager fm, Context context) {
        presentFragment(fm, DeleteItineraryDialog.class.toString());

        DeleteItineraryDialog dialog = new DeleteItineraryDialog();

        Bundle args = new Bundle();
        args.putInt("facebook-session", 1047);
        args.putString("KEY_BTN_NEGATIVE", context.getString(R.string.Cancel));
        args.putString("KEY_BTN_POSITIVE", context.getString(R.string.Delete));
        args.putString("KY_DATA", null);
        args.putString("KY_TEXT", context.getString(R.string.Pressing_reset_trip_button_will_remove_all_the_visits_of_your_trip));
        args.putString("title_key", context.getString(R.string.Delete_itinerary));
        dialog.setArguments(args);
        dialog.show(fm, DeleteItineraryDialog.class.toString());
    }

    @Override
    public final AlertDialog buildDialog() {
        AlertDialog alertDialog = super.buildDialog();
        // AlertDialog creates its buttons only when it is shown, so the recolouring has to wait
        // for an OnShowListener; calling getButton here would give null.
        alertDialog.setOnShowListener(new DeleteItineraryShowListener(this, alertDialog));
        return alertDialog;
    }
}
