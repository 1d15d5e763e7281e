/*
 * Click handler that forwards a tap to FlightDetailDialog.openBaggagePolicy. It passes along the
 * dialog, the flight JSON, the iata string and the context captured at construction.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

final class AirportActionClickListener implements View.OnClickListener {
   private final FlightDetailDialog fragment;
   private final JSONObject flightInfo;
   private final String iata;
   private final Context context;

   public AirportActionClickListener(FlightDetailDialog fragment, JSONObject flightInfo, String iata, Context context) {
      this.fragment = fragment;
      this.flightInfo = flightInfo;
      this.iata = iata;
      this.context = context;
   }

   @Override
   public final void onClick(View view) {
      // The tapped view is ignored, so every click repeats the same call with the same four stored
      // values.
      FlightDetailDialog.openBaggagePolicy(this.fragment, this.flightInfo, this.iata, this.context);
   }
}
