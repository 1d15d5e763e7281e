/*
 * Shares a journal picture. compute resolves the stored path through StoragePaths and builds an
 * image Intent with ShareHelper.createImageIntent. onResult logs the share, posts message code 143
 * to match the one from onPrepare and opens the chooser.
 */
package com.velbevik.share;

import android.content.Context;
import android.content.Intent;

import com.velbevik.background.BackgroundTask;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.view.BaseMtripActivity;

public final class SharePictureTask extends BackgroundTask {
    final BaseMtripActivity activity;
    final String path;

    public SharePictureTask(BaseMtripActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    public void onPrepare() {
        activity.postEmptyMessage(143);
    }

    public Object compute() throws Exception {
        Context context = activity.getApplicationContext();
        // The constructor's path goes through journalPicPath, and only the resolved path reaches
        // createImageIntent.
        String realPath = StoragePaths.getInstance(context).journalPicPath(this.path);
        return ShareHelper.createImageIntent(realPath, context);
    }

    public void onResult(Object result) {
        final Intent intent = (Intent) result;
        if (activity != null && !activity.isFinishing()) {
            AnalyticsHelper.logShare(activity.getApplicationContext(), "picture", "email", -1);
            activity.postMessageWithArg(143);
            ShareHelper.startChooser(intent, activity);
        }
    }
}
