/*
 * Stores the dialog, the airport and flight JSON, and the flight's display values in final fields.
 * On each click it passes all ten values unchanged to the static
 * FlightDetailDialog.openArrivalAirport.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

/**
 * Opens the arrival airport of the flight with the status, gate, times, terminal and id
 * captured at bind time; see FlightDetailDialog.openArrivalAirport.
 */
final class ArrivalAirportClickListener implements View.OnClickListener {
   private final FlightDetailDialog fragment;
   private final JSONObject airport;
   private final JSONObject flight;
   private final String status;
   private final String gate;
   private final String estimatedTime;
   private final String scheduledTime;
   private final boolean hasGate;
   private final String terminal;
   /**
    * Passed through as received; this class does not read it.
    */
   private final int prevId;

   public ArrivalAirportClickListener(FlightDetailDialog fragment, JSONObject airport, JSONObject flight, String status, String gate, String estimatedTime, String scheduledTime, boolean hasGate, String terminal, int prevId) {
      this.fragment = fragment;
      this.airport = airport;
      this.flight = flight;
      this.status = status;
      this.gate = gate;
      this.estimatedTime = estimatedTime;
      this.scheduledTime = scheduledTime;
      this.hasGate = hasGate;
      this.terminal = terminal;
      this.prevId = prevId;
   }

   @Override
   public final void onClick(View view) {
      // The clicked view is ignored. The JSON objects are held by reference, so changes made to
      // them after binding are seen here, while the strings and flags stay as captured.
      FlightDetailDialog.openArrivalAirport(this.fragment, this.airport, this.flight, this.status, this.gate, this.estimatedTime, this.scheduledTime, this.hasGate, this.terminal, this.prevId);
   }
}
