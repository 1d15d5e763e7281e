package com.velbevik.view.guide.adapter2;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.ArticleText;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.fragment.MtripBaseFragment;

public final class LinkInfoTask extends BackgroundTask {

	final int itemId;
	final MtripBaseFragment fragment;
	final String title;

	public LinkInfoTask(final int itemId, final MtripBaseFragment fragment, final String title) {
		this.itemId = itemId;
		this.fragment = fragment;
		this.title = title;
	}

	@Override
	public Object compute() throws Exception {
		return fetchInfo();
	}

	@Override
	public void onResult(final Object obj) {
		ArticleText article = (ArticleText) obj;
		super.onResult(article);
		String description = article != null ? article.html : null;
		ActivityNavigator.showWebFragment(title, description, "file://" + StoragePaths.getInstance(fragment.getContext()).getGraphicsDir(), -1, false, true, fragment.getChildFragmentManager());
	}

	private ArticleText fetchInfo() {
		try {
			// A failed lookup is logged and yields null, so onResult still opens the web fragment,
			// but with a null description.
			return ArticleText.findForArticle(itemId, SuggestionDao.getInstance(fragment.getContext()));
		} catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
			return null;
		}
	}
}
