/*
 * Switches the invitation dialog between edit mode and normal mode on each click, by handing its
 * dialog to the static toggleEditMode helper.
 */
package com.velbevik.view.fragment.travel.flightalert;

import android.view.View;

final class EditClickListener implements View.OnClickListener {
    private final InvitationDialogFragment dialog;

    public EditClickListener(InvitationDialogFragment dialog) { this.dialog = dialog; }

    @Override
    public final void onClick(View clickedView) {
        InvitationDialogFragment.toggleEditMode(dialog);
    }
}
