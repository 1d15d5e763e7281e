/*
 * Decides, for the departure and the arrival airport of a flight, whether that airport's guide is
 * complete, then shows or hides the matching guide view. compute calls checkAirportsAvailable,
 * which looks up each airport through GuideQueries and the SuggestionDao of the fragment's context
 * and returns a two-element Boolean array; onResult sets each view from its slot. An exception in
 * either lookup makes the whole result null, so one failed lookup also discards the other
 * airport's answer.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.ExceptionReporter;

/**
 * Shows each airport's guide view only when that airport's guide is complete.
 */
final class AirportGuideCheckTask extends BackgroundTask {
   /**
    * Provides the context for the DAO and the isActivityGone check that guards the view updates.
    */
   final FlightDetailDialog fragment;
   final JSONObject departureAirport;
   final JSONObject arrivalAirport;
   final View departureGuideView;
   final View arrivalGuideView;

   AirportGuideCheckTask(FlightDetailDialog fragment, JSONObject departureAirport, JSONObject arrivalAirport, View departureGuideView, View arrivalGuideView) {
      this.fragment = fragment;
      this.departureAirport = departureAirport;
      this.arrivalAirport = arrivalAirport;
      this.departureGuideView = departureGuideView;
      this.arrivalGuideView = arrivalGuideView;
   }

   @Override
   public final Object compute() throws Exception {
      return this.checkAirportsAvailable();
   }

   @Override
   public final void onResult(Object result) {
      // Index 0 is departure and index 1 is arrival; checkAirportsAvailable must keep this order.
      Boolean[] available = (Boolean[])((Boolean[])result);
      // The base class sees the result before any view is touched, including when it is null.
      super.onResult(available);
      // A null result from a failed check leaves both views at their current visibility.
      if(!this.fragment.isActivityGone() && available != null) {
         byte departureVisibility;
         // 0 and 8 are View.VISIBLE and View.GONE.
         if(available[0].booleanValue()) {
            departureVisibility = 0;
         } else {
            departureVisibility = 8;
         }

         // Each view is set independently, so a result of {true, false} shows the departure guide
         // and hides the arrival one.
         this.departureGuideView.setVisibility(departureVisibility);
         byte arrivalVisibility;
         if(available[1].booleanValue()) {
            arrivalVisibility = 0;
         } else {
            arrivalVisibility = 8;
         }

         this.arrivalGuideView.setVisibility(arrivalVisibility);
      }
   }

   /**
    * The guide key is the lowercased IATA code plus "_airport", so "CDG" gives "cdg_airport". A
    * missing airport counts as unavailable.
    */
   private Boolean[] checkAirportsAvailable() {
      try {
         // Starts false and is also the false value copied into the departure slot when that guide
         // is incomplete.
         Boolean arrivalAvailable = Boolean.valueOf(false);
         boolean departureComplete;
         if(this.departureAirport != null && GuideQueries.isGuideComplete(SuggestionDao.getInstance(this.fragment.getContext()), this.departureAirport.optString("iata").toLowerCase() + "_airport", false, true, false)) {
            departureComplete = true;
         } else {
            departureComplete = false;
         }

         Boolean departureAvailable;
         if(departureComplete) {
            departureAvailable = Boolean.valueOf(true);
         } else {
            departureAvailable = arrivalAvailable;
         }

         boolean arrivalComplete;
         if(this.arrivalAirport != null && GuideQueries.isGuideComplete(SuggestionDao.getInstance(this.fragment.getContext()), this.arrivalAirport.optString("iata").toLowerCase() + "_airport", false, true, false)) {
            arrivalComplete = true;
         } else {
            arrivalComplete = false;
         }

         if(arrivalComplete) {
            arrivalAvailable = Boolean.valueOf(true);
         }

         Boolean[] available = new Boolean[]{departureAvailable, arrivalAvailable};
         return available;
      } catch (Exception e) {
         // An exception from either lookup, including from obtaining the DAO, ends up here, and
         // the result is null.
         ExceptionReporter.logException(e, false);
         return null;
      }
   }
}
