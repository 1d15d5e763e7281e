/*
 * Clicking the profile area opens a log-out confirmation in the profile fragment's child fragment
 * manager, keyed by the log-out message id and labelled Logout and Cancel.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

import com.velbevik.view.fragment.dialog.MessageDialog;
import com.tahiti.R;

final class ProfileClickListener implements View.OnClickListener {
   private final UserProfileFragment fragment;

   public ProfileClickListener(final UserProfileFragment fragment) {
       this.fragment = fragment;
   }

   @Override
   public final void onClick(final View view) {
       // UserProfileFragment.logInfo runs the log-out when it receives this same message id, so
       // the two must stay equal.
       MessageDialog.presentConfirmDialog(R.string.Log_out_from_account,
                                   fragment.getString(R.string.Logout),
                                             fragment.getString(R.string.Cancel),
                                   fragment.getString(R.string.Log_out_from_account),
                                   null, false, fragment.getChildFragmentManager());
   }
}
