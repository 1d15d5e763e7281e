package com.velbevik.view.fragment.travel;

import android.content.Context;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.web.BaseWebViewDialog;

/**
 * Fills the ancillary URL template with reservation and flight values in the background, then
 * opens the result in a web dialog.
 */
final class ServiceOfferTask extends BackgroundTask {
   final FlightDetailDialog fragment;
   final Context context;
   final Ancillary ancillary;
   final String reservationNumber;
   final String departureIata;
   final String airline;
   final String flightNumber;
   final String departureDate;

   ServiceOfferTask(FlightDetailDialog fragment, Context context, Ancillary ancillary, String reservationNumber, String departureIata, String airline, String flightNumber, String departureDate) {
      this.fragment = fragment;
      this.context = context;
      this.ancillary = ancillary;
      this.reservationNumber = reservationNumber;
      this.departureIata = departureIata;
      this.airline = airline;
      this.flightNumber = flightNumber;
      this.departureDate = departureDate;
   }

   @Override
   public final Object compute() throws Exception {
      return this.buildTransferUrl();
   }

   @Override
   public final void onResult(Object result) {
      String url = (String)result;
      super.onResult(url);
      // A blank URL opens nothing.
      if(!TextUtils2.isBlank(url)) {
         BaseWebViewDialog.showUrl(-1, url, true, true, false, this.fragment.getChildFragmentManager());
      }

   }

   /**
    * Placeholders are replaced in this order: reservation number, departure IATA, airline, flight
    * number, departure date, then the shared template values with currency and main voyage. Any
    * exception is logged and the raw template URL is returned.
    */
   private String buildTransferUrl() {
      try {
         SuggestionDao dao = SuggestionDao.getInstance(this.context);
         String withIata = this.ancillary.url.replace("---rn---", TextUtils2.emptyIfNull(this.reservationNumber)).replace("---dep_air_iata---", this.departureIata);
         String currency = "";

         String withAirline = withIata.replace("---airline---", this.airline);
         String flightNumberValue = this.flightNumber;
         // A blank or null value becomes empty, so the placeholder is removed instead of staying
         // in the URL.
         if(TextUtils2.isBlank(flightNumberValue)) {
            flightNumberValue = "";
         }

         String withFlightNumber = withAirline.replace("---flight_num---", flightNumberValue);
         String departureDateValue = this.departureDate;
         if(TextUtils2.isBlank(departureDateValue)) {
            departureDateValue = "";
         }

         String url = withFlightNumber.replace("---dep_date---", departureDateValue);
         // Without a default currency, the currency value stays empty.
         CurrencyInfo currencyInfo = CurrencyInfo.getDefaultCurrency(dao);
         if(currencyInfo != null) {
            currency = currencyInfo.name;
         }

         return TripHelper.replaceTemplatePlaceholders(url, currency, VoyageQueries.getMainVoyageIdentifier(dao), this.context);
      } catch (Exception e) {
         ExceptionReporter.logException(e, false);
         return this.ancillary != null?this.ancillary.url:null;
      }
   }
}
