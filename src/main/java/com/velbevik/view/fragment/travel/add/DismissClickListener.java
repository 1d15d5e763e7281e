/*
 * Closes the given AddTravelDialog on click without saving; AddTravelDialog attaches it to its
 * back button.
 */
package com.velbevik.view.fragment.travel.add;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {

    public DismissClickListener(AddTravelDialog dialog) {
        this.dialog = dialog;
    }

    private final AddTravelDialog dialog;

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }
}
