/*
 * Closes the invitation dialog when the view it is attached to is clicked, by calling dismiss on
 * the dialog it was given.
 */
package com.velbevik.view.fragment.travel.flightalert;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    private final InvitationDialogFragment dialog;

    public CloseClickListener(InvitationDialogFragment dialog) { this.dialog = dialog; }

    @Override
    public final void onClick(View clickedView) {
        dialog.dismiss();
    }
}
