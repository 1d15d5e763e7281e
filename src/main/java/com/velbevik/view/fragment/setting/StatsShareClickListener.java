/*
 * On click, opens the email share dialog if login data exist. Otherwise it opens the login
 * selection dialog with value 54, in the manager returned by getFragmentManagerOrNull rather than
 * in the child manager.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

import com.velbevik.tools.AppSettings;
import com.velbevik.view.fragment.dialog.EmailShareDialog;
import com.velbevik.view.fragment.auth.LoginSelectionDialog;

final class StatsShareClickListener implements View.OnClickListener {
    private final UserStatsFragment fragment;

    public StatsShareClickListener(final UserStatsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        if (AppSettings.hasLoginData(fragment.getContext())) {
            EmailShareDialog.showEmailDialog(fragment.getChildFragmentManager());
        } else {
            LoginSelectionDialog.open(54, 54, fragment.getFragmentManagerOrNull());
        }
    }
}
