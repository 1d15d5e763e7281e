/*
 * Shares a map URL as text followed by the app's download text, then opens the chooser from
 * onResult if the activity is still running. This task posts no message code and stores no DAO. It
 * takes SuggestionDao's instance only when compute needs the download text.
 */
package com.velbevik.share;

import android.content.Intent;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

public final class ShareLocationTask extends BackgroundTask {
        final String text;
        final BaseMtripActivity activity;

        public ShareLocationTask(String mapUrl, BaseMtripActivity activity) {
            this.text = mapUrl;
            this.activity = activity;
        }

        public Object compute() throws Exception {
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/html");

            // TextUtils2.emptyIfNull is applied to the URL, and two HTML line breaks separate it
            // from the download text.
            String textPlain = TextUtils2.emptyIfNull(text) + "<br/><br/> ";

            String downloadLinkText = TripHelper.getDownloadGuideText(SuggestionDao.getInstance(activity.getApplicationContext()));
            String body = textPlain + downloadLinkText;
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, CommonUtils.fromHtmlPlain(body));
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.Check_out_where_I_went_during_my_trip));
            return emailIntent;
        }

        public void onResult(Object result) {
            final Intent intent = (Intent) result;
            if (activity != null && !activity.isFinishing()) {
                ShareHelper.startChooser(intent, activity);
            }
        }
    }
