/*
 * Handles a tap on the walk button: unchecks subway if present, checks walk, saves whether subway
 * is allowed and route mode 1, then reports mode 1 to the parent fragment or, failing that, to the
 * activity if either implements TransportModeListener.
 */
package com.velbevik.view.fragment.transport2;

import android.view.View;

import com.velbevik.tools.AppSettings;
import com.velbevik.view.component.AddRemoveButtonTextView;

final class WalkClickListener implements View.OnClickListener {
    private final TransportModeFragment owner;
    private final AppSettings routeStore;
    private final AddRemoveButtonTextView subwayButton;
    private final AddRemoveButtonTextView walkButton;
    private final AddRemoveButtonTextView carButton;

    public WalkClickListener(TransportModeFragment owner, AppSettings routeStore, AddRemoveButtonTextView subwayButton, AddRemoveButtonTextView walkButton, AddRemoveButtonTextView carButton) {
        this.owner = owner;
        this.routeStore = routeStore;
        this.subwayButton = subwayButton;
        this.walkButton = walkButton;
        this.carButton = carButton;
    }

    public void onClick(View view) {
        // Clears the user-modified flag before the mode is rewritten, as the subway listener also
        // does.
        routeStore.removeKey("KEY_ROUTE_MODIFY_BY_USER");
        if (subwayButton != null) {
            subwayButton.setChecked(false);
        }
        walkButton.setChecked(true);
        // With no subway button, subway is stored as not allowed; otherwise the button's state,
        // just set to unchecked, is saved.
        AppSettings.setSubwayAllowed(subwayButton == null ? false : subwayButton.isChecked(),
                this.owner.getContext());

        routeStore.putInt("KEY_ROUTE_MODE", 1);

        // The parent fragment takes priority; if neither it nor the activity implements the
        // listener, mode 1 is only saved.
        if (this.owner.getParentFragment() instanceof TransportModeFragment.TransportModeListener) {
            ((TransportModeFragment.TransportModeListener) this.owner.getParentFragment()).onModeSelected(1);
        } else if (this.owner.getActivity() instanceof  TransportModeFragment.TransportModeListener) {
            ((TransportModeFragment.TransportModeListener) this.owner.getActivity()).onModeSelected(1);
        }
    }
}
