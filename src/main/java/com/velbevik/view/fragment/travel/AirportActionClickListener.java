package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.a.c_2;

/**
 * Same captured values as FlightActionClickListener, but a click is routed to a different dialog
 * routine.
 */
final class AirportActionClickListener implements View.OnClickListener {
   private final FlightDetailDialog fragment;
   private final c_2 flightInfo;
   private final String iata;
   private final Context context;

   public AirportActionClickListener(FlightDetailDialog fragment, c_2 flightInfo, String iata, Context context) {
      this.fragment = fragment;
      this.flightInfo = flightInfo;
      this.iata = iata;
      this.context = context;
   }

   @Override
   public final void onClick(View view) {
      FlightDetailDialog.access$6000(this.fragment, this.flightInfo, this.iata, this.context);
   }
}
