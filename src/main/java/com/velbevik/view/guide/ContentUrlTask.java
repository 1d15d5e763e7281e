/*
 * Resolves the content URL stored for one id and sends it to the matching screen. compute gets the
 * URL from fetchContentUrl, which reads the ancillary URL and then passes it through
 * GuideActions.appendBookingDates. onResult picks a handler by the URL's suffix or prefix.
 * onPrepare posts message 145, and onResult posts the paired 145 with argument before it
 * dispatches, but only while the activity is not finishing.
 */
package com.velbevik.view.guide;


import androidx.fragment.app.FragmentManager;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.DocumentHelper;
import com.velbevik.poi.AncillaryInfo;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.fragment.guidebrowser.FacebookSubjectDialog;

final class ContentUrlTask extends BackgroundTask<String> {
    final BaseParseActivity activity;
    final int fallbackId;
    final int id;
    final FragmentManager fragmentManager;

    ContentUrlTask(BaseParseActivity activity, int id, FragmentManager fragmentManager) {
        this.activity = activity;
        // Only this constructor sets it, so the guide-book branch always passes -1 as its fallback
        // tag.
        this.fallbackId = -1;
        this.id = id;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onPrepare() {
        activity.postEmptyMessage(145);
    }

    @Override
    public String compute() {
        return fetchContentUrl();
    }

    @Override
    public void onResult(String url) {
        super.onResult(url);
        if (!activity.isFinishing()) {
            activity.postMessageWithArg(145);

            if (url.endsWith(".pdf"))
                DocumentHelper.downloadAndOpenPdf(url, activity);
            else if (url.startsWith("mtrip://suggested_itineraries"))
                ActivityNavigator.openSuggestedItinerary(activity);
            else if (url.startsWith("mtrip://subjects?type=")) {
                if (fragmentManager != null)
                    FacebookSubjectDialog.showDialog(fragmentManager, url.substring(22));
            } else if (url.startsWith("mtrip://tag/"))
                GuideActions.openGuideBook(Integer.valueOf(url.substring(12)), fallbackId, activity);
            else if (url.startsWith("mtrip://article/"))
                GuideActions.openArticle(Integer.valueOf(url.substring(16)), activity);
            else if (!TextUtils2.isBlank(url))
                ActivityNavigator.showWebDialog(-1, -1, false, url, "", activity);
        }
    }


    private String fetchContentUrl() {
        try {
            SuggestionDao dao = SuggestionDao.getInstance(activity.getApplicationContext());
            String value = AncillaryInfo.getAncillaryUrl("", dao, id);

            return GuideActions.appendBookingDates(value, dao);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            // Any failure gives an empty string, which the blank check in onResult turns into no
            // action.
            return "";
        }
    }
}
