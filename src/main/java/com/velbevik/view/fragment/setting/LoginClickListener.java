/*
 * On click, opens the login selection dialog in the profile fragment's child fragment manager, but
 * only if that fragment's network check passes with the not-connected message.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

import com.velbevik.view.fragment.auth.LoginSelectionDialog;
import com.tahiti.R;

final class LoginClickListener implements View.OnClickListener {
   private final UserProfileFragment fragment;

   public LoginClickListener(final UserProfileFragment fragment) {
       this.fragment = fragment;
   }

   @Override
   public final void onClick(final View view) {
       if (fragment.ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
           // UserProfileFragment.onSelection reloads the user info only for a selected value of
           // 54, the value passed here.
           LoginSelectionDialog.open(54, 54, fragment.getChildFragmentManager());
       }
   }
}
