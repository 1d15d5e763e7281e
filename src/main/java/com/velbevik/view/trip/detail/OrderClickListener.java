/*
 * Picks the reorder button's action in SwitchOrderDialog, checking in this order: a location start
 * asks for a location, an enabled accommodation start orders at once, and otherwise the loading
 * dialog is closed and the dialog dismissed.
 */
package com.velbevik.view.trip.detail;

import android.view.View;

import com.velbevik.view.fragment.dialog.MessageDialog;

final class OrderClickListener implements android.view.View.OnClickListener {
    private final SwitchOrderDialog d;

    public OrderClickListener(final SwitchOrderDialog dialog) {
        d = dialog;
    }

    @Override
    public final void onClick(View v) {
        // With the second toggle checked, ordering waits for the location answer tagged 306, which
        // onLocationFound turns into startOrdering.
        if (d.startingToggles.secondButton.isChecked()) {
            d.showProgress();
            d.requestLocation(306, true, false, true);
        } else if (d.startingToggles.firstButton.isEnabled()) {
            d.showProgress();
            d.startOrdering();
        } else {
            MessageDialog.dismissLoading(d.getActivity().getSupportFragmentManager());
            d.dismiss();
        }
    }
}
