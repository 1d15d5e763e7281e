/*
 * Dismisses the dialog it was built with on any click; the clicked view is ignored, so one
 * instance can serve several close controls.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

/**
 * Close-button handler that dismisses the contact help dialog.
 */
final class ContactHelpCloseListener implements View.OnClickListener {
    private final ContactHelpDialogFragment fragment;

    public ContactHelpCloseListener(final ContactHelpDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        fragment.dismiss();
    }
}
