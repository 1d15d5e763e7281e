/*
 * BackgroundTask for a FlightDetailDialog. compute touches SuggestionDao and yields either null or
 * FALSE. onResult then uses that value to decide whether to bind the reservation's travellers, and
 * it binds the other travellers whenever the dialog still has an activity, a view and a context.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;

import org.json.JSONObject;

final class TravellerBindTask extends BackgroundTask {
   final FlightDetailDialog fragment;
   final JSONObject reservation;

   TravellerBindTask(FlightDetailDialog fragment, JSONObject reservation) {
      this.fragment = fragment;
      this.reservation = reservation;
   }

   @Override
   public final Object compute() throws Exception {
      Context context = this.fragment.getContext();
      // With no context, compute returns null; onResult then skips bindTravellers but can still
      // run bindOtherTravellers.
      if (context == null) {
         return null;
      }
      SuggestionDao.getInstance(context);
      // compute can produce only FALSE or null, so the value test in onResult passes whenever a
      // context was present here.
      return Boolean.FALSE;
   }

   @Override
   public final void onResult(Object result) {
      Boolean value = (Boolean)result;
      super.onResult(value);
      // Each of these checks stops binding into a dialog whose activity, view or context is no
      // longer available.
      if (!this.fragment.isActivityGone()) {
         View view = this.fragment.getView();
         if (view != null) {
            Context context = this.fragment.getContext();
            if (context != null) {
               // Computed once and passed to both bind calls, so both treat the reservation the
               // same way.
               boolean airTransport = FlightDetailDialog.isAirTransport(this.reservation);
               // Requires both a "user_infos" key and a FALSE result; a missing key or a null
               // result skips only this step.
               if (this.reservation.has("user_infos") && value != null && !value) {
                  TransportInfoFragment.bindTravellers(airTransport, TravelUtils.getReservationReference(this.reservation), this.reservation, view, context, this.fragment.getChildFragmentManager());
               }

               TransportInfoFragment.bindOtherTravellers(airTransport, this.reservation, view, context, this.fragment.getChildFragmentManager());
            }
         }
      }
   }
}
