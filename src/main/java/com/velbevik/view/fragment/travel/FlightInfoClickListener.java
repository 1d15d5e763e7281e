/*
 * Click handler that calls FlightDetailDialog.showAmenities with the dialog and flight JSON stored
 * at construction; the tapped view plays no part.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

final class FlightInfoClickListener implements View.OnClickListener {
   private final FlightDetailDialog fragment;
   private final JSONObject flightInfo;

   public FlightInfoClickListener(FlightDetailDialog fragment, JSONObject flightInfo) {
      this.fragment = fragment;
      this.flightInfo = flightInfo;
   }

   @Override
   public final void onClick(View view) {
      FlightDetailDialog.showAmenities(this.fragment, this.flightInfo);
   }
}
