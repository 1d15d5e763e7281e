/*
 * Builds a share Intent for the trip journal that carries its name, its date span and its web
 * link. compute reads the journal URL, the journal dates and the main journal name through the
 * DAO. It formats the dates with a localized pattern and replaces the link, name, date and footer
 * placeholders of an HTML template in turn. onPrepare and onResult post message code 143 before
 * and after this work. onResult then hands the Intent to ShareHelper.startChooser while the
 * activity is still running.
 */
package com.velbevik.share;

import android.content.Context;
import android.content.Intent;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.Journal;
import com.velbevik.voyage.model.LabeledDate;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;

public final class SendJournalTask extends BackgroundTask {
        final BaseMtripActivity activity;
        final DatabaseAccess dao;

        public SendJournalTask(BaseMtripActivity activity, DatabaseAccess dao) {
            this.activity = activity;
            this.dao = dao;
        }

        public void onPrepare() {
            activity.postEmptyMessage(143);
        }

        public Object compute() throws Exception {
            Context context = activity.getApplicationContext();
            String urlRequest = TripHelper.getJournalUrlForTrip(dao);

            // The pattern comes from a string resource and the locale from AppSettings, so month
            // names follow the app's language setting.
            SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.dd_MMMM_yyyy), AppSettings.getLocale(context));

            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/html");
            String url = urlRequest;
            final ArrayList<LabeledDate> dates = Journal.getJournalDates(dao);
            Date startDate = null, endDate = null;
            // With no journal dates both bounds stay null and the date line ends up empty.
            if (!dates.isEmpty()) {
                startDate = dates.get(0);
                endDate = dates.get(dates.size() - 1);
            }
            // There are three cases. No dates gives an empty string. If the first and last entries
            // are the same object, as with a one-entry list, the line shows one formatted date.
            // Otherwise it shows "start | end". The two bounds are compared by reference.
            String date = startDate == null ? "" : (startDate != endDate ? (sdf.format(startDate) + " | " + sdf.format(endDate)) : sdf.format(startDate));
            String downloadLinkText = TripHelper.getDownloadGuideText(dao);
            // The card layout matches the itinerary share, with an extra TRIP_DATE_TAG line under
            // the name.
            String bodyBuilt = "<p>&nbsp;</p> <div class=\"table bloc\" style=\"background: white; display: table; border-collapse: separate; background-color:white; padding: 10px; margin: 4px; border: solid 1px #CCC; -webkit-border-radius: 6px 6px 6px 6px; -moz-border-radius: 6px 6px 6px 6px; -ms-border-radius: 6px 6px 6px 6px; -o-border-radius: 6px 6px 6px 6px; border-radius: 6px 6px 6px 6px; -webkit-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -moz-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -ms-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -o-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); font-family: Helvetica,Sans-serif;color:#333132; \" bgcolor=\"#FFFFFF\"> <div class=\"tr\"><div class=\"td\" style=\"float:left;\" ><a href=\"TRIP_JOURNAL_LINK_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:15px; text-decoration:none;\">TRIP_NAME_TAG</a></div>" +
                    "<div class=\"td\" style=\"color:#999;font-size:12px;clear:both;\">TRIP_DATE_TAG</div> </div> <div class=\"tr\" style=\"clear:both;\"><div class=\"tr\"> <div class=\"td\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\"><a href=\"" +
                    "TRIP_JOURNAL_LINK_TAG" + "\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\">" +
                    "TRIP_JOURNAL_LINK_TAG" + "</a></div> </div> </div></div> <p style=\"color:#CCC;font-size:11px; font-family:Arial, Helvetica, sans-serif; clear:both;\">" + "SEND_VIA_TAG" + "  </p>";

            bodyBuilt = bodyBuilt.replaceAll("TRIP_JOURNAL_LINK_TAG", "https" + "://" + url).replaceAll("TRIP_NAME_TAG", Matcher.quoteReplacement(Journal.loadMainJournal(false, dao).name)).replaceAll("TRIP_DATE_TAG", date);
            bodyBuilt = bodyBuilt.replaceAll("SEND_VIA_TAG", downloadLinkText);

            String body = bodyBuilt;
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, CommonUtils.fromHtmlPlain(body));
            // The subject is the fixed localized journal string, while the card title uses the
            // journal's own name.
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.My_Trip_Journal));
            return emailIntent;
        }

        public void onResult(Object result) {
            final Intent intent = (Intent) result;
            if (activity != null && !activity.isFinishing()) {
                activity.postMessageWithArg(143);
                ShareHelper.startChooser(intent, activity);
            }
        }
    }
