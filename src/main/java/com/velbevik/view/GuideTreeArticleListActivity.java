/*
 * Screen for browsing a tree of guide articles. It opens on the children of the article id taken
 * from the intent. Each tap either drills into a node with several visible children or opens a
 * leaf's text in a web fragment. Depth is tracked in the shared AppSettings key CURRENT_ARTICLE
 * rather than a back stack: a drill-down stores the tapped id, exitFlow climbs one level from it,
 * and onDestroy clears it. Articles with neither a description nor children are filtered out of
 * every list before it is shown.
 */
package com.velbevik.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.Article;
import com.velbevik.poi.ArticleSummary;
import com.velbevik.poi.ArticleText;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.guide.GuideActivity;
import com.tahiti.R;

import java.util.ArrayList;

public class GuideTreeArticleListActivity extends BaseMtripActivity {
    ListView articleListView;
    /**
     * Last tapped article, set by handleArticleClick; its title may be replaced by the detail
     * subject.
     */
    Article currentArticle;
    TextView titleView;
    /**
     * Root of the tree, taken from the intent's facebook-session extra and compared as a string
     * with the int stored in CURRENT_ARTICLE.
     */
    private String articleId;

    /**
     * Back handling: climbs one level up from CURRENT_ARTICLE or closes the screen.
     */
    @Override
    public final void exitFlow() {
        AppSettings settings = getHelper();
        // The default 0 means no drill-down is stored, so the screen is at its root list.
        int currentArticle = settings.getInt("CURRENT_ARTICLE", 0);
        // && binds tighter than ||, so a stored level of 0 or less always finishes, whatever
        // articleId holds. The id test compares articleId with the string form of the stored
        // level.
        if (this.articleId != null && this.articleId.equals(String.valueOf(currentArticle)) || currentArticle <= 0) {
            finish();
            return;
        }
        SuggestionDao instance = SuggestionDao.getInstance(getApplicationContext());
        // The result is used below as the id of the level above, both as the query key and as the
        // new CURRENT_ARTICLE; 0 or less is treated as having no parent.
        int parentArticle = ArticleSummary.countArticlesInCategory(currentArticle, instance);
        if (parentArticle <= 0) {
            // A null root id leaves no top-level list to rebuild, so the screen closes.
            if (this.articleId == null || this.articleId.equals(String.valueOf(currentArticle))) {
                finish();
                return;
            }
            // Back at the top level: show the articles the screen was opened with
            settings.removeKey("CURRENT_ARTICLE");
            ArrayList<Article> queryArticleRows = ArticleSummary.queryArticleRows(this.articleId, instance);
            removeHiddenArticles(queryArticleRows);
            this.articleListView.setAdapter(new ArticleListAdapter(queryArticleRows));
        } else {
            ArrayList<Article> queryArticleRows2 = ArticleSummary.queryArticleRows(String.valueOf(parentArticle), instance);
            removeHiddenArticles(queryArticleRows2);
            // When the parent has no visible children, the stored level stays unchanged and the
            // app goes to GuideActivity instead.
            if (queryArticleRows2 == null || queryArticleRows2.size() <= 0) {
                ActivityNavigator.startActivityClass(GuideActivity.class, true, this);
                return;
            }
            // Storing the parent makes the next back press climb from there.
            settings.putInt("CURRENT_ARTICLE", parentArticle);
            this.articleListView.setAdapter(new ArticleListAdapter(queryArticleRows2));
            // The title returns to the intent's title_key, not the parent article's title.
            this.titleView.setText(getIntent().getStringExtra("title_key"));
        }
    }

    @Override
    public void onDestroy() {
        // The key lives in shared settings and initGeneratedState does not reset it, so it is
        // cleared here; otherwise a later instance's exitFlow could start from a stale level.
        AppSettings.getInstance(getApplicationContext()).removeKey("CURRENT_ARTICLE");
        super.onDestroy();
        this.articleListView = null;
        this.titleView = null;
        this.currentArticle = null;
        this.articleId = null;
    }

    // Drops articles that have neither a description nor child articles
    private void removeHiddenArticles(ArrayList<Article> arrayList) {
        // Hidden items are collected first and removed in a second pass, because removing inside
        // the for-each loop would throw ConcurrentModificationException; the list is changed in
        // place and must not be null.
        ArrayList<Article> arrayList2 = new ArrayList<>();
        SuggestionDao instance = SuggestionDao.getInstance(getApplicationContext());
        for (Article article : arrayList) {
            boolean hasDescription = ArticleText.hasDescription(article.id, instance);
            boolean hasArticles = Article.hasArticles("" + article.id, instance);
            if (!hasDescription && !hasArticles) {
                arrayList2.add(article);
            }
        }
        for (Article article : arrayList2) {
            arrayList.remove(article);
        }
    }

    @Override
    protected final void initGeneratedState(Bundle bundle) {
        super.initGeneratedState(bundle);
        setContentView(R.layout.guide_tree_article_list_activity);
        // Read once here and fixed into the listener for the screen's lifetime; false when the
        // extra is absent.
        boolean showArticleBackground = getIntent() != null && getIntent().getBooleanExtra("showArticleBkg", false);
        this.articleListView = (ListView) findViewById(R.id.moreListView);
        this.articleListView.setItemsCanFocus(false);
        this.articleListView.setOnItemClickListener(new ArticleItemClickListener(this, showArticleBackground));
        this.articleId = getIntent().getStringExtra("facebook-session");
        ArrayList<Article> queryArticleRows = ArticleSummary.queryArticleRows(this.articleId, SuggestionDao.getInstance(getApplicationContext()));
        removeHiddenArticles(queryArticleRows);
        this.articleListView.setAdapter(new ArticleListAdapter(queryArticleRows));
        this.titleView = (TextView) findViewById(R.id.titleDescription);
        this.titleView.setText(getIntent().getStringExtra("title_key"));
    }

    /**
     * Fetches the stored text (html and subject) for an article id; callers treat null as "no
     * text".
     */
    final ArticleText getArticleDetail(int i) {
        return ArticleText.findForArticle(i, SuggestionDao.getInstance(getApplicationContext()));
    }

    /**
     * Branches on the tapped article's visible child count. With none, the tapped article itself
     * opens in a web fragment. With exactly one, the list is skipped and that child opens
     * directly. With more than one, the children are listed and the tapped id is stored as
     * CURRENT_ARTICLE. Only the drill-down changes the stored level.
     */
    static void handleArticleClick(GuideTreeArticleListActivity activity, boolean showArticleBackground, AdapterView adapterView, int i) {
        ArticleListAdapter adapter;
        activity.currentArticle = (Article) adapterView.getAdapter().getItem(i);
        ArrayList<Article> queryArticleRows = ArticleSummary.queryArticleRows("" + activity.currentArticle.id, SuggestionDao.getInstance(activity.getApplicationContext()));
        activity.removeHiddenArticles(queryArticleRows);
        String str;
        if (queryArticleRows == null || queryArticleRows.isEmpty()) {
            ArticleText detail = activity.getArticleDetail(activity.currentArticle.id);
            if (detail != null) {
                str = detail.html;
            } else {
                str = null;
            }
            // With no detail, the page opens with null html and keeps the list title.
            if (detail != null) {
                activity.currentArticle.title = detail.subject;
            }
            AnalyticsHelper.logViewItemList(activity.currentArticle.title, activity.currentArticle.id, activity.getApplicationContext());
            ActivityNavigator.showWebFragment(activity.currentArticle.title, str, "file://" + StoragePaths.getInstance(activity.getApplicationContext()).getGraphicsDir(), -1, showArticleBackground, true, activity.getSupportFragmentManager());
        } else if (queryArticleRows.size() == 1) {
            // Example: tapping A whose only visible child is B opens B's text, and analytics logs
            // B's title and id, not A's.
            Article article = queryArticleRows.get(0);
            ArticleText detail = activity.getArticleDetail(article.id);
            if (detail != null) {
                str = detail.html;
            } else {
                str = null;
            }
            if (detail != null) {
                article.title = detail.subject;
            }
            AnalyticsHelper.logViewItemList(article.title, article.id, activity.getApplicationContext());
            ActivityNavigator.showWebFragment(article.title, str, "file://" + StoragePaths.getInstance(activity.getApplicationContext()).getGraphicsDir(), -1, showArticleBackground, true, activity.getSupportFragmentManager());
        } else if (queryArticleRows.size() > 0) {
            adapter = activity.new ArticleListAdapter(queryArticleRows);
            AnalyticsHelper.logViewItemList(activity.currentArticle.title, activity.currentArticle.id, activity.getApplicationContext());
            // Storing the tapped id lets exitFlow climb back from this level.
            activity.getHelper().putInt("CURRENT_ARTICLE", activity.currentArticle.id);
            activity.titleView.setText(activity.currentArticle.title);
            activity.articleListView.setAdapter(adapter);
        }
    }

    /**
     * Row adapter over article titles using more_panel_list_item, with the icon hidden and a
     * holder kept in each row's tag.
     */
    final class ArticleListAdapter extends ArrayAdapter<Article> {
        public ArticleListAdapter(ArrayList<Article> arrayList) {
            super(GuideTreeArticleListActivity.this.getApplicationContext(), R.layout.more_panel_list_item, arrayList);
        }

        @Override
        public final boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public final long getItemId(int i) {
            // The row id is the article's position field, not its list index or its id.
            return ((Article) getItem(i)).position;
        }

        @Override
        public final View getView(int i, View view, ViewGroup viewGroup) {
            ArticleListAdapter.ArticleViewHolder articleViewHolder;
            // Rows are inflated once and then recycled; the holder in the tag avoids repeated
            // findViewById calls.
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.more_panel_list_item, viewGroup, false);
                articleViewHolder = new ArticleViewHolder(view);
                view.setTag(articleViewHolder);
            } else {
                articleViewHolder = (ArticleListAdapter.ArticleViewHolder) view.getTag();
            }
            Article article = (Article) getItem(i);
            TextView textView = articleViewHolder.titleView;
            // Recycled rows always reset to a transparent background.
            textView.setBackgroundColor(0);
            if (article != null) {
                // The empty prefix leaves the title unchanged; a null title prints as "null".
                textView.setText(String.format("%s%s", "", article.title));
            } else {
                textView.setText("");
            }
            return view;
        }

        final class ArticleViewHolder {
            public final TextView titleView;

            public ArticleViewHolder(View view) {
                // The icon is hidden once, when the holder is created, so it stays hidden each
                // time the row is recycled.
                view.findViewById(R.id.itemIconIV).setVisibility(View.GONE);
                titleView = (TextView) view.findViewById(R.id.itemTitleTV);
            }
        }
    }
}
