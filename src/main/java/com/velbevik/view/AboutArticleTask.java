/*
 * Loads the first HTML article from SuggestionDao on a background thread. If the activity is not
 * finishing and an article was found, the article is shown in a web view dialog titled About.
 */
package com.velbevik.view;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.ArticleText;
import com.velbevik.view.web.BaseWebViewDialog;
import com.tahiti.R;

final class AboutArticleTask extends BackgroundTask {

	final GuideIAMtripActivity activity;

	AboutArticleTask(
			final GuideIAMtripActivity activity) {
		this.activity = activity;
	}

	@Override
	public final Object compute() throws Exception {
		return ArticleText.findFirstHtml(SuggestionDao.getInstance(activity
				.getApplicationContext()));
	}

	@Override
	public final void onResult(final Object result) {
		final String html = (String) result;
		if (activity.isFinishing()) {
			return;
		}
		if (html == null) {
			return;
		}
		// Along with the HTML, this passes a file URL for the files folder under the app's data
		// directory. The dialog is attached through the activity's support fragment manager.
		BaseWebViewDialog.create(-1, activity.getString(R.string.About), "file://" + StoragePaths.getInstance(activity.getApplicationContext()).getDataDir() + "/files", false, html, false, -18, false, false, false, activity.getSupportFragmentManager());
	}
}
