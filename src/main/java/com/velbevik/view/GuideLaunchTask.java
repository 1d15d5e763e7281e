/*
 * Prepares and opens the guide screen for GuideIAMtripActivity. pendingFlag is set before the task
 * runs so the list stops updating rows. The background step loads map settings and removes a
 * stored key. The result is read through TextUtils2.toBoolean and chooses between the ads screen
 * and GuideActivity; pendingFlag is cleared before either opens.
 */
package com.velbevik.view;

import android.content.Context;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.BackgroundTask;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.guide.GuideActivity;

final class GuideLaunchTask extends BackgroundTask {
	final GuideIAMtripActivity activity;

	GuideLaunchTask(final GuideIAMtripActivity activity) {
		this.activity = activity;
	}

	@Override
	public final Object compute() throws Exception {
		final Context ctx = activity.getApplicationContext();
		final MapManager mm = MapManager.obtain(ctx);
		mm.loadSettings(ctx);
		activity.helper.removeKey("KY_KEY_SCROLL_STATE");
		return Boolean.FALSE;
	}

	@Override
	public final void onPrepare() {
		activity.pendingFlag = true;
	}

	@Override
	public final void onResult(final Object result) {
		final Boolean showAds = (Boolean) result;
		activity.pendingFlag = false;
		activity.getApplicationContext();
		if (TextUtils2.toBoolean(showAds)) {
			ActivityNavigator.openGuideAds(activity);
		} else {
			ActivityNavigator.startActivityClass(GuideActivity.class, true,
					activity);
		}
	}

}
