/*
 * Closes the settings container by dismissing the fragment passed in; the clicked view is ignored,
 * so it can be shared by several close controls.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

/**
 * Back-button handler that dismisses its SettingsContainerFragment.
 */
final class SettingsContainerDismissListener implements View.OnClickListener {
    private final SettingsContainerFragment fragment;

    public SettingsContainerDismissListener(final SettingsContainerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        fragment.dismiss();
    }
}
