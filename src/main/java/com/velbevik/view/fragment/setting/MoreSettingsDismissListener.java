/*
 * Dismisses the settings dialog given at construction, whatever view was clicked.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

final class MoreSettingsDismissListener implements View.OnClickListener {
    private final MoreSettingsDialogFragment dialog;

    public MoreSettingsDismissListener(final MoreSettingsDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        dialog.dismiss();
    }
}
