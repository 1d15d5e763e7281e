package com.velbevik.view.fragment.guide;

import android.view.View;
import android.widget.AdapterView;

/**
 * Passes the tapped position of the article list to ArticleListFragment.onArticleClicked. The row
 * view and row id are ignored.
 */
final class ArticleClickListener implements AdapterView.OnItemClickListener {
    private final ArticleListFragment fragment;

    public ArticleClickListener(ArticleListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        fragment.onArticleClicked(adapterView, position);
    }
}
