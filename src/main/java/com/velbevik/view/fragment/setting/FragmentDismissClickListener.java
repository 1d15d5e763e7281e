/*
 * Dismisses the settings dialog fragment given at construction, whatever view was clicked.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

final class FragmentDismissClickListener implements View.OnClickListener {
    private final SettingsDialogFragment fragment;

    public FragmentDismissClickListener(final SettingsDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        fragment.dismiss();
    }
}
