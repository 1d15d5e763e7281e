/*
 * Builds a link for a flight ancillary by filling its URL template, then opens that link in the
 * owning fragment's web dialog. compute delegates to buildUrl, which fills in the arrival airport,
 * flight date and flight time. It then fills in a return date and time taken from the trip's
 * layover end, or from one week ahead, and finally lets TripHelper fill in the default currency
 * and the main voyage identifier. onResult uses the fragment's child fragment manager, so the
 * fragment must still be attached when the result arrives.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;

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

import java.text.SimpleDateFormat;
import java.util.Calendar;

final class FlightTimeUrlTask extends BackgroundTask<String>
{
    final PrivateFlightDialogFragment fragment;
    final Context context;
    final Ancillary ancillary;
    final String arrivalIata;
    final String flightDate;
    final String flightTime;

    FlightTimeUrlTask(PrivateFlightDialogFragment fragment, Context context, Ancillary ancillary, String arrivalIata, String flightDate, String flightTime)
    {
        this.fragment = fragment;
        this.context=context;
        this.ancillary = ancillary;
        this.arrivalIata=arrivalIata;
        this.flightDate=flightDate;
        this.flightTime=flightTime;
    }

    @Override
    protected String compute() throws Exception {
        return buildUrl();
    }

    @Override
    public void onResult(String result)
    {
        super.onResult(result);

        // A null or blank result opens nothing. buildUrl returns null when ancillary is null.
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

            // String.replace throws NullPointerException when a replacement is null. A null
            // arrivalIata therefore jumps to the catch below, and the unfilled template is
            // returned. A blank date or time is replaced by empty text.
            String url = ancillary.url.replace("---a_d_iata---", arrivalIata)
                    .replace("---f_d_date---", !TextUtils2.isBlank(flightDate) ? flightDate : "" )
                    .replace("---f_d_time---", !TextUtils2.isBlank(flightTime) ? flightTime : "" );

            long layoverEnd = TripDataHelper.getLayoverEndTime(db);

            // A layover end below 1 counts as absent, and the return moment becomes now plus 7
            // days. For example, a call on a Monday at 09:00 fills in the next Monday and 09:00.
            if (layoverEnd < 1)
            {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, 7);
                layoverEnd = cal.getTimeInMillis();
            }

            final SimpleDateFormat datef = IsoDateFormats.newPlainDateFormat();

            {
                url = url.replace("---f_r_date---", datef.format(layoverEnd));
            }

            final SimpleDateFormat timef = IsoDateFormats.newTime24Format();

            {
                url = url.replace("---f_r_time---", timef.format(layoverEnd));
            }

            final CurrencyInfo ci = CurrencyInfo.getDefaultCurrency(db);
            final String currency = null != ci ? ci.name : "";
            return TripHelper.replaceTemplatePlaceholders(url, currency, VoyageQueries.getMainVoyageIdentifier(db), context);

        }
        catch (Exception e)
        {
            ExceptionReporter.logException(e, false);
        }

        // Reached only after an exception. The raw template URL is still opened, so the user
        // reaches the page without the substitutions.
        if (null != ancillary)
        {
            return ancillary.url;
        }

        return null;
    }

}
