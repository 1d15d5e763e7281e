package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.tahiti.R;

import java.util.HashMap;

import org.json.JSONObject;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.poi.AncillaryInfo;
import com.velbevik.ride.UberLinks;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;

/**
 * Loads the transport ancillaries for the reservation, then shows, hides and wires the matching
 * action rows in the dialog's view.
 */
final class DepartureServicesTask extends BackgroundTask {
   final FlightDetailDialog fragment;
   final String ancillaryType;
   final JSONObject reservation;
   final String date;
   final String time;
   final JSONObject airport;
   final String flightLabel;
   final View rootView;
   final View transferView;
   final String originCode;
   final String destinationCode;
   final View baggageView;
   final View parkingView;
   final View loungeView;
   final boolean carServicesEnabled;
   final View uberView;
   final View carServicesView;
   final Context context;
   final View lyftView;

   DepartureServicesTask(FlightDetailDialog fragment, String ancillaryType, JSONObject reservation, String date, String time, JSONObject airport, String flightLabel, View rootView, View transferView, String originCode, String destinationCode, View baggageView, View parkingView, View loungeView, boolean carServicesEnabled, View uberView, View carServicesView, Context context, View lyftView) {
      this.fragment = fragment;
      this.ancillaryType = ancillaryType;
      this.reservation = reservation;
      this.date = date;
      this.time = time;
      this.airport = airport;
      this.flightLabel = flightLabel;
      this.rootView = rootView;
      this.transferView = transferView;
      this.originCode = originCode;
      this.destinationCode = destinationCode;
      this.baggageView = baggageView;
      this.parkingView = parkingView;
      this.loungeView = loungeView;
      this.carServicesEnabled = carServicesEnabled;
      this.uberView = uberView;
      this.carServicesView = carServicesView;
      this.context = context;
      this.lyftView = lyftView;
   }

   @Override
   public final Object compute() throws Exception {
      return this.loadAncillaries();
   }

   @Override
   public final void onResult(Object result) {
      HashMap ancillaries = (HashMap)result;
      super.onResult(ancillaries);
      // A null result from a failed load, or an empty one, changes no rows.
      if(!this.fragment.isActivityGone() && ancillaries != null && !ancillaries.isEmpty()) {
         String formattedDate = FlightDetailDialog.formatDateValue(this.date, this.time);
         JSONObject airportInfo = this.airport;
         // Stays null when no airport was passed, and the listeners receive it as it is.
         String airportIata = null;
         if(airportInfo != null) {
            airportIata = this.airport.optString("iata");
         }

         String reservationCode = FlightDetailDialog.airlineIcao(this.reservation);
         if(ancillaries.containsKey("flight_delay_prediction")) {
            FlightDetailDialog.bindDelayPrediction(this.fragment, this.reservation, this.rootView);
         }

         // The keys of the ancillary map decide which rows appear. A missing key hides the
         // transfer, baggage and parking rows.
         if(ancillaries.containsKey("airport_transfer")) {
            this.transferView.setVisibility(View.VISIBLE);
            Ancillary transfer = (Ancillary)ancillaries.get("airport_transfer");
            TextView transferTitle = (TextView)this.rootView.findViewById(R.id.title_aiport_transfer);
            String transferName = transfer.name;
            transferTitle.setText(transferName);
            View transferButton = this.transferView;
            String origin = this.originCode;
            String destination = this.destinationCode;
            TransferOfferClickListener transferListener = new TransferOfferClickListener(this, transfer, airportIata, origin, formattedDate, destination, reservationCode);
            transferButton.setOnClickListener(transferListener);
         } else {
            this.transferView.setVisibility(View.GONE);
         }

         // Finishing is checked again before each group, so no views are touched once the dialog
         // is closing.
         if(!this.fragment.isActivityGone()) {
            if(ancillaries.containsKey("baggage_insurance")) {
               this.baggageView.setVisibility(View.VISIBLE);
               Ancillary baggage = (Ancillary)ancillaries.get("baggage_insurance");
               TextView baggageTitle = (TextView)this.rootView.findViewById(R.id.title_purchase_baggage_protection);
               String baggageName = baggage.name;
               baggageTitle.setText(baggageName);
               View baggageButton = this.baggageView;
               String origin = this.originCode;
               String destination = this.destinationCode;
               BaggageOfferClickListener baggageListener = new BaggageOfferClickListener(this, baggage, airportIata, origin, formattedDate, destination, reservationCode);
               baggageButton.setOnClickListener(baggageListener);
            } else {
               this.baggageView.setVisibility(View.GONE);
            }

            if(ancillaries.containsKey("airport_parking_rental")) {
               this.parkingView.setVisibility(View.VISIBLE);
               Ancillary parking = (Ancillary)ancillaries.get("airport_parking_rental");
               TextView parkingTitle = (TextView)this.rootView.findViewById(R.id.title_parking_rental_tv);
               String parkingName = parking.name;
               parkingTitle.setText(parkingName);
               // Parking also gets a shifted time in addition to the formatted date.
               String shiftedTime = FlightDetailDialog.formatShiftedTime(this.date, this.time);
               View parkingButton = this.parkingView;
               ParkingLinkClickListener parkingListener = new ParkingLinkClickListener(this, parking, airportIata, formattedDate, shiftedTime);
               parkingButton.setOnClickListener(parkingListener);
            } else {
               this.parkingView.setVisibility(View.GONE);
            }

            if(!this.fragment.isActivityGone()) {
               // The lounge row is shown only with a non-blank airport IATA. Otherwise its
               // visibility is left unchanged, as it is when the key is absent.
               if(ancillaries.containsKey("airport_lounge")) {
                  Ancillary lounge = (Ancillary)ancillaries.get("airport_lounge");
                  if(!TextUtils2.isBlank(airportIata)) {
                     this.loungeView.setVisibility(View.VISIBLE);
                     View loungeButton = this.loungeView;
                     String origin = this.originCode;
                     String destination = this.destinationCode;
                     LoungeOfferClickListener loungeListener = new LoungeOfferClickListener(this, lounge, airportIata, origin, formattedDate, destination, reservationCode);
                     loungeButton.setOnClickListener(loungeListener);
                  }
               }

               if(!this.fragment.isActivityGone()) {
                  // The car services row appears whenever the Uber key, an airport and the enabled
                  // flag are present. This holds even when the ride key is blank and the Uber
                  // button stays hidden.
                  if(ancillaries.containsKey("car_service_uber") && this.airport != null && this.carServicesEnabled) {
                     String rideKey = TripHelper.buildThreePartString(R.string.ua_sk, R.string.ua_em, R.string.ua_ss, this.fragment.getContext());
                     if(!TextUtils2.isBlank(rideKey)) {
                        this.uberView.setVisibility(View.VISIBLE);
                        View uberButton = this.uberView;
                        JSONObject airportInfoForRide = this.airport;
                        RideRequestClickListener uberListener = new RideRequestClickListener(this, rideKey, airportInfoForRide);
                        uberButton.setOnClickListener(uberListener);
                     }

                     this.carServicesView.setVisibility(View.VISIBLE);
                  }

                  // Lyft also requires its app package to be installed on the device.
                  if(!this.fragment.isActivityGone() && ancillaries.containsKey("car_service_lyft") && CommonUtils.isPackageInstalled("me.lyft.android", this.context) && this.carServicesEnabled) {
                     this.lyftView.setVisibility(View.VISIBLE);
                     View lyftButton = this.lyftView;
                     DismissClickListener lyftListener = new DismissClickListener(this);
                     lyftButton.setOnClickListener(lyftListener);
                  }
               }
            }
         }
      }

   }

   /**
    * Failures are logged and yield null, which leaves every row untouched.
    */
   private HashMap<String, Ancillary> loadAncillaries() {
      try {
         String type = this.ancillaryType;
         int reservationId = this.reservation.optInt("id");
         SuggestionDao dao = SuggestionDao.getInstance(this.fragment.getContext());
         return AncillaryInfo.getTransportAncillaries(type, reservationId, dao);
      } catch (Exception e) {
         ExceptionReporter.logException(e, false);
         return null;
      }
   }

   /**
    * A blank ride key does nothing. The city is appended only when present, so street "1 Main St"
    * and city "Springfield" give "1 Main St, Springfield".
    */
   static void requestRide(DepartureServicesTask task, String rideKey, JSONObject place) {
      if (!TextUtils2.isBlank(rideKey)) {
         // Prefer the street address, fall back to the place name
         String street = place.optString("street1");
         if (TextUtils2.isBlank(street)) {
            street = TextUtils2.emptyIfNull(place.optString("name"));
         }
         String city = place.optString("city");
         String address = !TextUtils2.isBlank(city) ? street + ", " + city : street;
         UberLinks.openUberPickup(task.fragment.location, address, rideKey, place.optString("name"), task.fragment.getActivity());
      }
   }

   static void openLyftApp(DepartureServicesTask task) {
      task.fragment.openRideShare();
   }
}
