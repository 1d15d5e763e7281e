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
final class TravelHelper$8 extends BackgroundTask {
    final String urlKey;
    final BaseMtripActivity activity;
    final  long startTime;
    final  long endTime;
    final int ancillaryId;
    final int endDay;

    TravelHelper$8(String str, BaseMtripActivity baseMtripActivity, int i, long j, long j2, int i2) {
        this.urlKey = str;
        this.activity = baseMtripActivity;
        this.ancillaryId = i;
        this.startTime = j;
        this.endTime = j2;
        this.endDay = i2;
    }

    @Override
    public Object compute() throws Exception {
        return loadUrl();
    }

    @Override
    public void onResult(Object result) {
        String url = (String) result;
        super.onResult(url);
        // A failed lookup returns "", which is blank, so nothing opens.
        if (!TextUtils2.isBlank(url)) {
            ActivityNavigator.showWebFragmentPlain(null, url, true, this.activity.getSupportFragmentManager());
        }
    }

    private String loadUrl() {
        try {
            return AncillaryInfo.getAncillaryUrl(this.urlKey, SuggestionDao.getInstance(this.activity.getApplicationContext()), this.ancillaryId);
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            return "";
        }
    }

}
