/*
 * Fills an ancillary URL template with booking and departure details and opens the result in the
 * fragment's web dialog. buildUrl fills in the reservation number, departure airport code,
 * airline, flight number and departure date. It then lets TripHelper fill in the currency and main
 * voyage identifier placeholders. Any exception is logged and the unfilled template is returned
 * instead, and onResult opens only a non-blank result.
 */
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

final class FlightUrlTask extends BackgroundTask<String>
{
    final PrivateFlightDialogFragment fragment;
    final Context context;
    final Ancillary ancillary;
    final String reservationNumber;
    final String departureIata;
    final String airline;
    final String flightNumber;
    final String departureDate;

    FlightUrlTask(PrivateFlightDialogFragment fragment, Context context, Ancillary ancillary, String reservationNumber, String departureIata, String airline, String flightNumber, String departureDate)
    {
        this.fragment = fragment;
        this.context=context;
        this.ancillary = ancillary;
        this.reservationNumber=reservationNumber;
        this.departureIata=departureIata;
        this.airline=airline;
        this.flightNumber=flightNumber;
        this.departureDate=departureDate;
    }

    @Override
    protected String compute() throws Exception {
        return buildUrl();
    }

    @Override
    public void onResult(String result)
    {
        super.onResult(result);

        if (!TextUtils2.isBlank(result))
        {
            BaseWebViewDialog.showUrl(-1, result, true, true, false, fragment.getChildFragmentManager());
        }
    }

    private String buildUrl()
    {
        try
        {
            final SuggestionDao db = SuggestionDao.getInstance(context);

            // Only the reservation number goes through emptyIfNull. A null departureIata or
            // airline makes String.replace throw NullPointerException, which the catch turns into
            // the raw template. A blank flight number or date becomes empty text.
            String url = ancillary.url.replace("---rn---", TextUtils2.emptyIfNull(reservationNumber))
                    .replace("---dep_air_iata---", departureIata)
                    .replace("---airline---", airline)
                    .replace("---flight_num---", !TextUtils2.isBlank(flightNumber) ? flightNumber : "" )
                    .replace("---dep_date---", !TextUtils2.isBlank(departureDate) ?  departureDate : "" );

            final CurrencyInfo ci = CurrencyInfo.getDefaultCurrency(db);
            // A missing default currency fills its placeholder with an empty string rather than
            // failing.
            final String currency = null != ci ? ci.name : "";
            return TripHelper.replaceTemplatePlaceholders(url, currency, VoyageQueries.getMainVoyageIdentifier(db), context);
        }
        catch (Exception e)
        {
            ExceptionReporter.logException(e, false);
        }

        // Reached only after an exception. With a null ancillary the method returns null, and
        // onResult then opens nothing.
        if (null != ancillary)
        {
            return ancillary.url;
        }

        return null;
    }
}
