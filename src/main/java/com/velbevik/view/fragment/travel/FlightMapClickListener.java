/*
 * Click handler that passes the dialog and flight JSON it holds to FlightDetailDialog.shareFlight
 * on every tap, whichever view was clicked.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

final class FlightMapClickListener implements View.OnClickListener {
   private final FlightDetailDialog fragment;
   private final JSONObject flightInfo;

   public FlightMapClickListener(FlightDetailDialog fragment, JSONObject flightInfo) {
      this.fragment = fragment;
      this.flightInfo = flightInfo;
   }

   @Override
   public final void onClick(View view) {
      FlightDetailDialog.shareFlight(this.fragment, this.flightInfo);
   }
}
