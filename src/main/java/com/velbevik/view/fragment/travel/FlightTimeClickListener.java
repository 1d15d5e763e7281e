/*
 * Click handler that forwards a tap to FlightDetailDialog.openCheckIn. It passes the dialog, a
 * timestamp, the flight JSON, the iata string and the context, all fixed when the listener is
 * built.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

final class FlightTimeClickListener implements View.OnClickListener {
   private final FlightDetailDialog fragment;
   /**
    * A primitive copied at construction, so later changes to the caller's value do not reach this
    * listener.
    */
   private final long timestamp;
   private final JSONObject flightInfo;
   private final String iata;
   private final Context context;

   public FlightTimeClickListener(FlightDetailDialog fragment, long timestamp, JSONObject flightInfo, String iata, Context context) {
      this.fragment = fragment;
      this.timestamp = timestamp;
      this.flightInfo = flightInfo;
      this.iata = iata;
      this.context = context;
   }

   @Override
   public final void onClick(View view) {
      FlightDetailDialog.openCheckIn(this.fragment, this.timestamp, this.flightInfo, this.iata, this.context);
   }
}
