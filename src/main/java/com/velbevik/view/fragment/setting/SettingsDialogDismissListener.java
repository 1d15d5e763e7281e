/*
 * Dismisses the settings list dialog given at construction, whatever view was clicked.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

final class SettingsDialogDismissListener implements View.OnClickListener {
    private final SettingsListDialog dialog;

    public SettingsDialogDismissListener(final SettingsListDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        dialog.dismiss();
    }
}
