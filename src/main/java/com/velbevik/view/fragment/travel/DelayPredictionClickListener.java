package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Forwards a click to the dialog; the clicked view is not used.
 */
final class DelayPredictionClickListener implements View.OnClickListener {
   private final FlightDetailDialog fragment;

   public DelayPredictionClickListener(FlightDetailDialog fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View view) {
      FlightDetailDialog.openDelayPredictionSite(this.fragment);
   }
}
