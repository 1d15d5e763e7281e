package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Forwards a click to the dialog; the clicked view is not used.
 */
final class RefreshClickListener implements View.OnClickListener {
   private final FlightDetailDialog fragment;

   public RefreshClickListener(FlightDetailDialog fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View view) {
      FlightDetailDialog.access$6600(this.fragment);
   }
}
