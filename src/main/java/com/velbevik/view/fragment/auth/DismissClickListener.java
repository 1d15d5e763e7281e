/*
 * Click handler that dismisses the RegisterDialog it was given; RegisterDialog attaches it to its
 * back button in onViewCreated.
 */
package com.velbevik.view.fragment.auth;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
   private final RegisterDialog registerDialog;

   public DismissClickListener(RegisterDialog registerDialog) {
      this.registerDialog = registerDialog;
   }

   @Override
   public final void onClick(View v) {
      registerDialog.dismiss();
   }
}
