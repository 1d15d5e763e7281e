package com.velbevik.view.fragment.travel;

import android.content.Context;

import java.util.Calendar;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.poi.TripDataHelper;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.web.BaseWebViewDialog;

/**
 * Fills the ancillary URL template with the airport code and the departure and return date and
 * time, then opens it in a web dialog.
 */
final class ServiceLinkTask extends BackgroundTask {
   final FlightDetailDialog fragment;
   final Context context;
   final Ancillary ancillary;
   final String airportIata;
   final String departureDate;
   final String departureTime;

   ServiceLinkTask(FlightDetailDialog fragment, Context context, Ancillary ancillary, String airportIata, String departureDate, String departureTime) {
      this.fragment = fragment;
      this.context = context;
      this.ancillary = ancillary;
      this.airportIata = airportIata;
      this.departureDate = departureDate;
      this.departureTime = departureTime;
   }

   @Override
   public final Object compute() throws Exception {
      return this.buildTransferUrlWithDates();
   }

   @Override
   public final void onResult(Object result) {
      String url = (String)result;
      super.onResult(url);
      if(!TextUtils2.isBlank(url)) {
         BaseWebViewDialog.showUrl(-1, url, true, true, false, this.fragment.getChildFragmentManager());
      }

   }

   /**
    * Any exception is logged and the raw template URL is returned, so the dialog still opens with
    * the unfilled link.
    */
   private String buildTransferUrlWithDates() {
      String result;
      try {
         SuggestionDao dao = SuggestionDao.getInstance(this.context);
         String withIata = this.ancillary.url.replace("---a_d_iata---", this.airportIata);
         String departureDateValue = this.departureDate;
         String currency = "";
         // A blank date or time removes its placeholder instead of leaving it in the URL.
         if(TextUtils2.isBlank(departureDateValue)) {
            departureDateValue = "";
         }

         String withDepartureDate = withIata.replace("---f_d_date---", departureDateValue);
         String departureTimeValue = this.departureTime;
         if(TextUtils2.isBlank(departureTimeValue)) {
            departureTimeValue = "";
         }

         String withDepartureTime = withDepartureDate.replace("---f_d_time---", departureTimeValue);
         long returnTime = TripDataHelper.getLayoverEndTime(dao);
         if(returnTime < 1L) {
            // No known end of stay: default to one week from now
            Calendar calendar = Calendar.getInstance();
            // Field 5 is Calendar.DATE, so this adds seven days and keeps the current time of day.
            calendar.add(5, 7);
            returnTime = calendar.getTimeInMillis();
         }

         // The return date and time both come from the same instant, so they always describe one
         // moment.
         String withReturnDate = withDepartureTime.replace("---f_r_date---", IsoDateFormats.newPlainDateFormat().format(Long.valueOf(returnTime)));
         String returnTimeText = IsoDateFormats.newTime24Format().format(Long.valueOf(returnTime));
         String url = withReturnDate.replace("---f_r_time---", returnTimeText);
         CurrencyInfo currencyInfo = CurrencyInfo.getDefaultCurrency(dao);
         if(currencyInfo != null) {
            currency = currencyInfo.name;
         }

         result = TripHelper.replaceTemplatePlaceholders(url, currency, VoyageQueries.getMainVoyageIdentifier(dao), this.context);
      } catch (Exception e) {
         ExceptionReporter.logException(e, false);
         return this.ancillary != null?this.ancillary.url:null;
      }

      return result;
   }
}
