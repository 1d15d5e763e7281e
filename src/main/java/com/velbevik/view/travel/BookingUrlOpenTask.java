/*
 * Looks up an ancillary booking URL on a background thread and opens it in a plain web fragment
 * once the result reaches onResult. compute delegates to loadUrl, which logs any lookup failure
 * and replaces it with an empty string. onResult casts that string and skips navigation when it is
 * blank.
 */
package com.velbevik.view.travel;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.AncillaryInfo;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;

/**
 * Opens the booking ancillary URL for urlKey, using the ancillaryId passed in third. startTime,
 * endTime and endDay are stored but not read.
 */
final class BookingUrlOpenTask extends BackgroundTask {
    final String urlKey;
    final BaseMtripActivity activity;
    final  long startTime;
    final  long endTime;
    final int ancillaryId;
    final int endDay;

    BookingUrlOpenTask(String urlKey, BaseMtripActivity baseMtripActivity, int ancillaryId, long startTime, long endTime, int endDay) {
        this.urlKey = urlKey;
        this.activity = baseMtripActivity;
        this.ancillaryId = ancillaryId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.endDay = endDay;
    }

    @Override
    public Object compute() throws Exception {
        return loadUrl();
    }

    @Override
    public void onResult(Object result) {
        // The cast matches loadUrl, the only value compute returns. super.onResult runs before the
        // blank check, so the base task receives every result, blank or not.
        String url = (String) result;
        super.onResult(url);
        // A failed lookup returns "", which is blank, so nothing opens.
        if (!TextUtils2.isBlank(url)) {
            ActivityNavigator.showWebFragmentPlain(null, url, true, this.activity.getSupportFragmentManager());
        }
    }

    /**
     * The DAO comes from the activity's application context. An exception from the DAO lookup or
     * from getAncillaryUrl is handed to ExceptionReporter, so this path yields an empty string
     * instead of throwing.
     */
    private String loadUrl() {
        try {
            return AncillaryInfo.getAncillaryUrl(this.urlKey, SuggestionDao.getInstance(this.activity.getApplicationContext()), this.ancillaryId);
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            return "";
        }
    }

}
