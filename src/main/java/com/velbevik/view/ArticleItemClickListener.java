/*
 * Item click listener that hands the clicked position and adapter view to
 * GuideTreeArticleListActivity.handleArticleClick, together with the activity and a background
 * flag fixed when the listener is built.
 */
package com.velbevik.view;

import android.view.View;
import android.widget.AdapterView;

final class ArticleItemClickListener implements AdapterView.OnItemClickListener {
    private final GuideTreeArticleListActivity activity;
    /**
     * Passed through unchanged, so any web fragment opened by a tap uses the same background
     * setting.
     */
    private final boolean showArticleBackground;

    public ArticleItemClickListener(GuideTreeArticleListActivity guideTreeArticleListActivity, boolean showArticleBackground) {
        this.activity = guideTreeArticleListActivity;
        this.showArticleBackground = showArticleBackground;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        GuideTreeArticleListActivity.handleArticleClick(activity, showArticleBackground, adapterView, position);
    }
}
