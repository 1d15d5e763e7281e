/*
 * Click handler that calls FlightDetailDialog.requestRouteLocation on the dialog given at
 * construction, whatever view was tapped.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
   private final FlightDetailDialog fragment;

   public CloseClickListener(FlightDetailDialog fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View view) {
      FlightDetailDialog.requestRouteLocation(this.fragment);
   }
}
