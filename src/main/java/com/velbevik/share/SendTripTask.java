/*
 * Builds a share Intent for the trip dashboard link. compute delegates to buildDashboardIntent,
 * which fills the shared HTML card template with the journal URL, the localized dashboard title
 * and the download text. Any exception there is logged and turns into a null result. onPrepare and
 * onResult call their superclass versions and post message code 143 around the work. A null Intent
 * still reaches ShareHelper.startChooser, which skips it.
 */
package com.velbevik.share;

import android.content.Intent;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

public final class SendTripTask extends BackgroundTask {
        final BaseMtripActivity activity;
        final DatabaseAccess dao;

        public SendTripTask(BaseMtripActivity activity, DatabaseAccess dao) {
            this.activity = activity;
            this.dao = dao;
        }

        public void onPrepare() {
            // The BackgroundTask base step runs before this task posts its own message.
            super.onPrepare();
            activity.postEmptyMessage(143);
        }

        public Object compute() throws Exception {
            return buildDashboardIntent();

        }

        public void onResult(Object result) {
            super.onResult(result);
            final Intent intent = (Intent) result;
            // If compute returned null, code 143 is still posted here, and startChooser then does
            // nothing because it checks for a null intent.
            if (activity != null && !activity.isFinishing()) {
                activity.postMessageWithArg(143);
                ShareHelper.startChooser(intent, activity);
            }
        }

        /**
         * Returns null in place of throwing, so a failure while building never leaves compute as
         * an exception.
         */
        private Intent buildDashboardIntent() {
            Intent builtEmailIntent = null;
            try {
                builtEmailIntent = new Intent(Intent.ACTION_SEND);
                builtEmailIntent.setType("text/html");

                String url = "https" + "://" + TripHelper.getJournalUrlForTrip(dao);
                String downloadLinkText = TripHelper.getDownloadGuideText(dao);


                String bodyBuilt = "<p>&nbsp;</p> <div class=\"table bloc\" style=\"background: white; display: table; border-collapse: separate; background-color:white; padding: 10px; margin: 4px; border: solid 1px #CCC; -webkit-border-radius: 6px 6px 6px 6px; -moz-border-radius: 6px 6px 6px 6px; -ms-border-radius: 6px 6px 6px 6px; -o-border-radius: 6px 6px 6px 6px; border-radius: 6px 6px 6px 6px; -webkit-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -moz-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -ms-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -o-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); font-family: Helvetica,Sans-serif;color:#333132; \" bgcolor=\"#FFFFFF\"> <div class=\"tr\"><div class=\"td\" style=\"float:left;\" ><a href=\"TRIP_JOURNAL_LINK_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:15px; text-decoration:none;\">TRIP_NAME_TAG</a></div> </div> <div class=\"tr\" style=\"clear:both;\"><div class=\"tr\"> <div class=\"td\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\"><a href=\"TRIP_JOURNAL_LINK_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\">TRIP_JOURNAL_LINK_TAG</a></div> </div> </div></div> <p style=\"color:#CCC;font-size:11px; font-family:Arial, Helvetica, sans-serif; clear:both;\">SEND_VIA_TAG  </p>";

                // Every link placeholder gets the same URL, and the name placeholder gets the
                // localized dashboard title.
                bodyBuilt = bodyBuilt.replaceAll("TRIP_JOURNAL_LINK_TAG", url).replaceAll("TRIP_NAME_TAG", activity.getString(R.string.My_trip_dashboard));
                bodyBuilt = bodyBuilt.replaceAll("SEND_VIA_TAG", downloadLinkText);

                String body = bodyBuilt;
                builtEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, CommonUtils.fromHtmlPlain(body));
                builtEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.Check_out_my_trip_dashboard__));
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
                return null;
            }

            return builtEmailIntent;
        }

    }
