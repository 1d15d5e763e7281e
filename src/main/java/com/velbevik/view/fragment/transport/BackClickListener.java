/*
 * Click handler that dismisses the held AddAccommodationDialog directly, so notifyClosed is not
 * called and nothing is saved.
 */
package com.velbevik.view.fragment.transport;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
    private final AddAccommodationDialog dialog;

    public BackClickListener(AddAccommodationDialog dialog) {
        this.dialog = dialog;
    }

    @Override 
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
