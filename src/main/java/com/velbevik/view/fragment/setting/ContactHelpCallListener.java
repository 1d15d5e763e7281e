/*
 * Forwards a click to the dialog's static dialing helper and ignores the clicked view, so any view
 * given this listener dials the same number.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

/**
 * Call-button handler that dials the emergency number.
 */
final class ContactHelpCallListener implements View.OnClickListener {
    private final ContactHelpDialogFragment fragment;

    public ContactHelpCallListener(final ContactHelpDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        ContactHelpDialogFragment.callEmergencyNumber(fragment);
    }
}
