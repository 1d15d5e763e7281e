/*
 * Handles a tap on the subway button: checks subway, unchecks walk, saves the subway setting and
 * route mode 2, then reports mode 2 to the parent fragment if it implements TransportModeListener,
 * or else to the activity if that does.
 */
package com.velbevik.view.fragment.transport2;

import android.view.View;

import com.velbevik.tools.AppSettings;
import com.velbevik.view.component.AddRemoveButtonTextView;

final class SubwayClickListener implements View.OnClickListener {
    private final TransportModeFragment owner;
    private final AppSettings routeStore;
    private final AddRemoveButtonTextView subwayButton;
    private final AddRemoveButtonTextView walkButton;
    private final AddRemoveButtonTextView carButton;

    public SubwayClickListener(TransportModeFragment owner, AppSettings routeStore, AddRemoveButtonTextView subwayButton, AddRemoveButtonTextView walkButton, AddRemoveButtonTextView carButton) {
        this.owner = owner;
        this.routeStore = routeStore;
        this.subwayButton = subwayButton;
        this.walkButton = walkButton;
        this.carButton = carButton;
    }

    public void onClick(View view) {
        // Clears the user-modified flag before the new mode is stored.
        routeStore.removeKey("KEY_ROUTE_MODIFY_BY_USER");
        subwayButton.setChecked(true);
        // walkButton may be null here; subwayButton needs no check because this listener is
        // attached only when the subway button exists.
        if (walkButton != null) {
            walkButton.setChecked(false);
        }
        AppSettings.setSubwayAllowed(subwayButton.isChecked(), owner.getContext());
        routeStore.putInt("KEY_ROUTE_MODE", 2);

        // If neither the parent fragment nor the activity implements the listener, the mode is
        // saved but nobody is told.
        if (this.owner.getParentFragment() instanceof TransportModeFragment.TransportModeListener) {
            ((TransportModeFragment.TransportModeListener) this.owner.getParentFragment()).onModeSelected(2);
        } else if (this.owner.getActivity() instanceof TransportModeFragment.TransportModeListener) {
            ((TransportModeFragment.TransportModeListener) this.owner.getActivity()).onModeSelected(2);
        }
    }
}
