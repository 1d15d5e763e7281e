package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Forwards a click to the dialog; the clicked view is not used.
 */
final class TravelClickListenerH implements View.OnClickListener {
   private final FlightDetailDialog fragment;

   public TravelClickListenerH(FlightDetailDialog fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View view) {
      FlightDetailDialog.openDelayPredictionSite(this.fragment);
   }
}
