package com.velbevik.view.fragment.setting;

import android.view.View;

/**
 * Counts a tap on the home-currency title towards a user error report.
 */
final class SqlFragments implements View.OnClickListener {
    private final SettingsDialogFragment fragment;

    public SqlFragments(final SettingsDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        fragment.countReportClick();
    }
}
