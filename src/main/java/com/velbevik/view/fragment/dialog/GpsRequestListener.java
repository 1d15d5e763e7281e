/*
 * Forwards the current-location button's enabled-click callback to RouteOptionsDialog.requestGps,
 * which starts the location request for routing. It always returns false.
 */
package com.velbevik.view.fragment.dialog;

import com.velbevik.view.component.OnClickWhenDisableButton;

final class GpsRequestListener implements OnClickWhenDisableButton.OnClickWhenEnabledListener {

    private final RouteOptionsDialog dialog;

    public GpsRequestListener(RouteOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onClickWhenEnabled() {
        dialog.requestGps();
        return false;
    }
}
