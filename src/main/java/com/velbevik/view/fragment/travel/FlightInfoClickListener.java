package com.velbevik.view.fragment.travel;

import android.view.View;

import org.a.c_2;

/**
 * Forwards a click to the dialog together with the flight data captured at construction.
 */
final class FlightInfoClickListener implements View.OnClickListener {
   private final FlightDetailDialog fragment;
   private final c_2 flightInfo;

   public FlightInfoClickListener(FlightDetailDialog fragment, c_2 flightInfo) {
      this.fragment = fragment;
      this.flightInfo = flightInfo;
   }

   @Override
   public final void onClick(View view) {
      FlightDetailDialog.access$6100(this.fragment, this.flightInfo);
   }
}
