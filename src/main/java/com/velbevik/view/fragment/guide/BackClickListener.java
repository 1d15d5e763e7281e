/*
 * Handles the guide dialog's on-screen back button. The embedded search fragment gets the press
 * first, and the dialog is dismissed only when that fragment is absent or declines it.
 */
package com.velbevik.view.fragment.guide;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.velbevik.view.fragment.MtripBaseFragment;

final class BackClickListener implements View.OnClickListener {
    private final GuideInfoDialog dialog;

    BackClickListener(GuideInfoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        final Fragment fragment = dialog.getChildFragmentManager().findFragmentByTag(
                SearchArticleFragment.class.toString());
        boolean handled = false;
        // A missing fragment fails the instanceof test, so the dialog closes.
        if (fragment instanceof MtripBaseFragment.Host) {
            handled = ((MtripBaseFragment.Host) fragment).handleBackPressed();
        }
        if (!handled) {
            dialog.dismiss();
        }
    }
}
