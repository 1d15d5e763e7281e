/*
 * Click handler that hands each tap to FlightDetailDialog.openManageFlight. It passes the dialog,
 * flight JSON, iata string and context captured when the listener was built.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

final class FlightActionClickListener implements View.OnClickListener {
   private final FlightDetailDialog fragment;
   private final JSONObject flightInfo;
   private final String iata;
   private final Context context;

   public FlightActionClickListener(FlightDetailDialog fragment, JSONObject flightInfo, String iata, Context context) {
      this.fragment = fragment;
      this.flightInfo = flightInfo;
      this.iata = iata;
      this.context = context;
   }

   @Override
   public final void onClick(View view) {
      // All four values are final, so every click of this listener makes the same call.
      FlightDetailDialog.openManageFlight(this.fragment, this.flightInfo, this.iata, this.context);
   }
}
