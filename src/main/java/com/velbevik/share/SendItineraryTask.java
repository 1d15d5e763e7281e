/*
 * Builds a share Intent that offers a link to the trip's itinerary. onPrepare posts message code
 * 143 on the activity. compute fills the placeholders of an HTML card template and returns the
 * Intent. onResult casts its result back to that Intent, posts code 143 again and opens the share
 * chooser. The activity and DAO given to the constructor are the only state, and all three steps
 * read it.
 */
package com.velbevik.share;

import android.content.Intent;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

public final class SendItineraryTask extends BackgroundTask {
        /**
         * Supplies localized strings and receives the posted messages; onResult checks it for null
         * and finishing before use, while onPrepare calls it directly.
         */
        final BaseMtripActivity activity;
        final DatabaseAccess dao;

        public SendItineraryTask(BaseMtripActivity activity, DatabaseAccess dao) {
            this.activity = activity;
            this.dao = dao;
        }

        public void onPrepare() {
            activity.postEmptyMessage(143);
        }

        public Object compute() throws Exception {
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/html");

            String url = "https" + "://" + TripHelper.getItineraryUrl(dao);
            String downloadLinkText = TripHelper.getDownloadGuideText(dao);

            // The template has three placeholders: TRIP_JOURNAL_LINK_TAG appears three times (two
            // hrefs and the visible link text), TRIP_NAME_TAG once, and SEND_VIA_TAG once in the
            // footer paragraph.
            String bodyBuilt = "<p>&nbsp;</p> <div class=\"table bloc\" style=\"background: white; display: table; border-collapse: separate; background-color:white; padding: 10px; margin: 4px; border: solid 1px #CCC; -webkit-border-radius: 6px 6px 6px 6px; -moz-border-radius: 6px 6px 6px 6px; -ms-border-radius: 6px 6px 6px 6px; -o-border-radius: 6px 6px 6px 6px; border-radius: 6px 6px 6px 6px; -webkit-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -moz-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -ms-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -o-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); font-family: Helvetica,Sans-serif;color:#333132; \" bgcolor=\"#FFFFFF\"> <div class=\"tr\"><div class=\"td\" style=\"float:left;\" ><a href=\"" + "TRIP_JOURNAL_LINK_TAG" + "\" style=\"color:#0877BF; font-weight:bold;font-size:15px; text-decoration:none;\">" + "TRIP_NAME_TAG" + "</a></div> </div> <div class=\"tr\" style=\"clear:both;\"><div class=\"tr\"> <div class=\"td\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\"><a href=\"" + "TRIP_JOURNAL_LINK_TAG" + "\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\">" + "TRIP_JOURNAL_LINK_TAG" + "</a></div> </div> </div></div> <p style=\"color:#CCC;font-size:11px; font-family:Arial, Helvetica, sans-serif; clear:both;\">" + "SEND_VIA_TAG" + "  </p>";

            // replaceAll swaps every occurrence, so all three link spots get the same URL; the
            // name placeholder becomes the localized itinerary title.
            bodyBuilt = bodyBuilt.replaceAll("TRIP_JOURNAL_LINK_TAG", url).replaceAll("TRIP_NAME_TAG", activity.getString(R.string.My_itinerary));
            bodyBuilt = bodyBuilt.replaceAll("SEND_VIA_TAG", downloadLinkText);

            String body = bodyBuilt;
            // The assembled HTML goes through CommonUtils.fromHtmlPlain before it is stored as the
            // extra text.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, CommonUtils.fromHtmlPlain(body));
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.Check_out_my_itinerary__));
            return emailIntent;
        }

        public void onResult(Object result) {
            final Intent intent = (Intent) result;
            // The activity may have finished while compute ran; then nothing is posted and no
            // chooser opens.
            if (activity != null && !activity.isFinishing()) {
                activity.postMessageWithArg(143);
                ShareHelper.startChooser(intent, activity);
            }
        }
    }
