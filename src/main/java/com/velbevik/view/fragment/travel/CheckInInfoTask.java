/*
 * Loads the main voyage's trip details through VoyageQueries in compute, then in onResult binds up
 * to two dialog actions from them. The check-in button is bound when online check-in is allowed,
 * and the manage-flight button when the trip is archived. Both are bound by static
 * FlightDetailDialog methods, which receive the reservation, the departure and arrival texts, the
 * views and the context captured in the constructor. A failed lookup yields null and a failed
 * binding is logged, so neither throws out of the task.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.TripDetails;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;

/**
 * Loads the main voyage's flight details and updates the check-in and archived-status views from
 * them.
 */
final class CheckInInfoTask extends BackgroundTask {
   /**
    * Gives the DAO its context and guards onResult through isActivityGone; the separate context
    * field is what the bind methods receive.
    */
   final FlightDetailDialog fragment;
   final JSONObject reservation;
   final String departureText;
   final String arrivalText;
   final View checkInContainer;
   final View checkInButton;
   final Context context;
   /**
    * Only the manage-flight binding uses this view.
    */
   final TextView statusText;

   CheckInInfoTask(FlightDetailDialog fragment, JSONObject reservation, String departureText, String arrivalText, View checkInContainer, View checkInButton, Context context, TextView statusText) {
      this.fragment = fragment;
      this.reservation = reservation;
      this.departureText = departureText;
      this.arrivalText = arrivalText;
      this.checkInContainer = checkInContainer;
      this.checkInButton = checkInButton;
      this.context = context;
      this.statusText = statusText;
   }

   @Override
   public final Object compute() throws Exception {
      return this.fetchFlightInfo();
   }

   @Override
   public final void onResult(Object result) {
      TripDetails details = (TripDetails)result;
      // The base class gets the result first, even when it is null.
      super.onResult(details);
      // Null details, as from a failed load, change nothing.
      if(!this.fragment.isActivityGone() && details != null) {
         try {
            // One format instance serves both updates, and check-in and archived status can both
            // apply.
            SimpleDateFormat format = IsoDateFormats.newDateTimeFormat();
            if(details.onlineCheckInAllowed) {
               FlightDetailDialog.bindCheckInButton(this.fragment, this.reservation, this.departureText, this.arrivalText, this.checkInContainer, this.checkInButton, format, this.context);
            }

            if(details.archived) {
               FlightDetailDialog.bindManageFlightButton(this.fragment, this.context, this.reservation, this.departureText, this.arrivalText, this.statusText, format, details);
            }
         } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return;
         }

      }
   }

   /**
    * Failures are logged and yield null.
    */
   private TripDetails fetchFlightInfo() {
      try {
         // The DAO is built from the fragment's current context, not from the context field.
         SuggestionDao dao = SuggestionDao.getInstance(this.fragment.getContext());
         return VoyageQueries.getMainVoyageFlightDetails(dao);
      } catch (Exception e) {
         ExceptionReporter.logException(e, false);
         return null;
      }
   }
}
