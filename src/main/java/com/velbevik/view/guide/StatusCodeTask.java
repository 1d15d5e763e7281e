/*
 * Decides whether a subject id opens as a guide or as an article. compute asks whether the subject
 * has POIs and encodes the answer as a status code. While the activity is not finishing, onResult
 * shows the guide for 200, or loads the article html and shows it in a web dialog for 201.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.graphics.Color;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.DocumentHelper;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.ArticleSummary;
import com.velbevik.poi.Subject;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.view.BaseParseActivity;

final class StatusCodeTask extends BackgroundTask<Integer> {
    final BaseParseActivity activity;
    final int id;

    StatusCodeTask(BaseParseActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public Integer compute() {
        return getStatusCode();
    }

    @Override
    public void onResult(Integer statusCode) {
        if (!activity.isFinishing()) {
            // A -1 from a failed lookup matches neither branch, so nothing opens.
            if (statusCode == 200) {
                DocumentHelper.showGuide(id, activity);
            } else if (statusCode == 201) {
                Context context = activity.getApplicationContext();
                SuggestionDao data = SuggestionDao.getInstance(context);
                String html = ArticleSummary.getArticleHtml(id, data);
                // Relative links in the article html resolve against the files folder of the app's
                // data directory.
                String baseUrl = "file://" + StoragePaths.getInstance(context).getDataDir() + "/files";

                MapManager.isOffline();
                ActivityNavigator.showWebDialogWithFragment("", html, baseUrl, Color.BLACK, activity);
            }
        }
    }

    // 200 when the subject has POIs, 201 to show its article, -1 on error
    private Integer getStatusCode() {
        try {
            if (Subject.hasPoiInSubject(SuggestionDao.getInstance(activity.getApplicationContext()), id))
                return 200;
            else return 201;
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return -1;
        }
    }
}
