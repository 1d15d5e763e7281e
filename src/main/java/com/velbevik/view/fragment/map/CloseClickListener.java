/*
 * Click listener that closes the given CruiseRouteMapDialog by calling dismiss, which in turn runs
 * its onDismiss callback.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    private final CruiseRouteMapDialog dialog;

    public CloseClickListener(CruiseRouteMapDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
