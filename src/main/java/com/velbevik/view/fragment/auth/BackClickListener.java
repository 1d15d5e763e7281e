package com.velbevik.view.fragment.auth;

import android.view.View;

/**
 * Back button handler. It closes the owning LoginSelectionFragment through dismissParentOrExitFlow and
 * notifies no listener.
 */
final class BackClickListener implements View.OnClickListener {
   private final LoginSelectionFragment fragment;

   public BackClickListener(LoginSelectionFragment loginSelectionFragment) {
      this.fragment = loginSelectionFragment;
   }

   @Override
   public final void onClick(View v) {
      fragment.dismissParentOrExitFlow();
   }
}
