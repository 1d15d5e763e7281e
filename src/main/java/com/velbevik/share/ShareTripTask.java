/*
 * Shares a trip summary built from SuggestionDao, either through mail apps or through any app that
 * accepts an HTML send. compute picks the action from sendAsEmail and copies the summary's title
 * and body into the Intent. onResult opens the chooser if the activity is still running.
 */
package com.velbevik.share;

import android.content.Intent;
import android.net.Uri;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.TripSummary;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;

public final class ShareTripTask extends BackgroundTask {
        final BaseMtripActivity activity;
        final boolean sendAsEmail;

        public ShareTripTask(BaseMtripActivity activity, boolean sendAsEmail) {
            this.activity = activity;
            this.sendAsEmail = sendAsEmail;
        }

        public Object compute() throws Exception {
            TripSummary tripSummary = TripSummary.build(SuggestionDao.getInstance(activity.getApplicationContext()));

            Intent emailIntent;
            if (sendAsEmail) {
                // ACTION_SENDTO with a mailto URI and an empty address limits the handlers to
                // email clients and leaves the recipient for the user to fill in.
                emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "", null));

            } else {
                emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
            }


            // The body goes through fromHtmlPlain in both modes.
            emailIntent.putExtra(Intent.EXTRA_TEXT, CommonUtils.fromHtmlPlain(tripSummary.body));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, tripSummary.title);
            return emailIntent;
        }

        public void onResult(Object result) {
            final Intent intent = (Intent) result;
            if (activity != null && !activity.isFinishing()) {
                ShareHelper.startChooser(intent, activity);
            }
        }
    }
