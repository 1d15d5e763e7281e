/*
 * Saves the chosen dates on the given date selection dialog when its button is pressed; the dialog
 * and button arguments are not used.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

final class ItineraryNameSetupClickListener implements DialogInterface.OnClickListener {
    private final DateSelectionDialog fragment;

    public ItineraryNameSetupClickListener(DateSelectionDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.saveSelectedDates();
    }
}
