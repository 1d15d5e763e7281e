package com.velbevik.view.fragment.transport;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Passes the toggle to setArrivalContainerVisibility with the view given at construction, not the
 * button that changed.
 */
final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final View view;

    public CheckedChangeListener(View view) {
        this.view = view;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AddTransportFragment.setArrivalContainerVisibility(view, isChecked);
    }
}
