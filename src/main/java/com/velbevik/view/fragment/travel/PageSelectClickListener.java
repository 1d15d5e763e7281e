/*
 * Click handler that calls FlightDetailDialog.openNextFlight with the dialog and a position fixed
 * at construction, so each listener built this way always targets one index.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class PageSelectClickListener implements View.OnClickListener {
   private final FlightDetailDialog fragment;
   private final int position;

   public PageSelectClickListener(FlightDetailDialog fragment, int position) {
      this.fragment = fragment;
      this.position = position;
   }

   @Override
   public final void onClick(View view) {
      FlightDetailDialog.openNextFlight(this.fragment, this.position);
   }
}
