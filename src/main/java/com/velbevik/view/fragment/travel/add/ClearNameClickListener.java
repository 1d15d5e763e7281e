/*
 * Clears the trip name field when the field's clean button is tapped, reading the field from the
 * fragment at click time.
 */
package com.velbevik.view.fragment.travel.add;

import android.view.View;

final class ClearNameClickListener implements View.OnClickListener {

    private final TravelCreateFragment fragment;

    public ClearNameClickListener(TravelCreateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.travelNameField.clearText();
    }
}
