/*
 * Shows a tree of articles one level at a time, letting the user drill down and step back. Loader
 * 0 fetches the rows under the id passed as the facebook-session-2 argument, drops those with no
 * text and no children, and fills the list. A click lists the clicked article's children, or opens
 * text in a web fragment when one child or none is left. The id of the level shown is kept in the
 * session under CURRENT_ARTICLE, which handleBackPressed uses to climb back and onDestroy clears
 * through the activity's helper.
 */
package com.velbevik.view.fragment.guide;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.Article;
import com.velbevik.poi.ArticleSummary;
import com.velbevik.poi.ArticleText;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

import java.util.ArrayList;

public class ArticleListFragment extends MtripBaseFragment implements LoaderManager.LoaderCallbacks<ArrayList<Article>>, MtripBaseFragment.Host {

    /**
     * Null before onViewCreated and after onDestroy; the loader callbacks check it before use.
     */
    ListView listView;

    Article selectedArticle;

    /**
     * Root id string from the arguments; queried for the top level and compared with
     * CURRENT_ARTICLE on back.
     */
    private String facebookSession;

    @Override
    public final void onLoadFinished(final Loader<ArrayList<Article>> loader, final ArrayList<Article> data) {
        // Null or empty data, such as after a failed query, leaves the current adapter in place.
        if (listView != null && data != null && !data.isEmpty() && !isActivityGone()) {
            listView.setAdapter(new ArticleAdapter(data));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ((BaseMtripActivity) getActivity()).getHelper().remove("CURRENT_ARTICLE");

        listView = null;
        selectedArticle = null;
        facebookSession = null;

        getLoaderManager().destroyLoader(0);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_tree_article_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(R.id.moreListView);
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(new ArticleClickListener(this));

        // Arguments must be set before the view is created, or this line throws.
        facebookSession = getArguments().getString("facebook-session-2");
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses an existing loader 0 for this fragment if there is one.
        getLoaderManager().initLoader(0, null, this);
    }

    // Drops articles that have neither a text of their own nor any children.
    protected final void removeExcluded(final ArrayList<Article> articles) {
        // Removals are collected first and done after the loop, because removing from the list
        // inside the for-each would throw ConcurrentModificationException.
        final ArrayList<Article> trash = new ArrayList<Article>();
        final SuggestionDao dao = SuggestionDao.getInstance(getContext());

        for (final Article o : articles) {
            // Two queries per article; this runs on the loader thread for the top level but on the
            // UI thread for clicks and back.
            final boolean hasObject = ArticleText.hasDescription(o.id, dao);
            final boolean hasChild = Article.hasArticles("" + o.id, dao);

            if (!hasObject && !hasChild) {
                trash.add(o);
            }
        }

        for (final Article o : trash) {
            articles.remove(o);
        }
    }

    /**
     * One-line rows with the icon hidden and only the title shown.
     */
    final class ArticleAdapter extends ArrayAdapter<Article> {
        public ArticleAdapter(final ArrayList<Article> articles) {
            super(ArticleListFragment.this.getContext(), R.layout.more_panel_list_item, articles);
        }

        @Override
        public final long getItemId(final int position) {
            // The stable item id is position, not the article id.
            return getItem(position).position;
        }

        @Override
        public final View getView(final int position, View convertView, final ViewGroup parent) {
            final ViewHolder viewHolder;
            // Rows are recycled: a holder is made once per inflated view and read back from its
            // tag afterwards.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_panel_list_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final Article obj = getItem(position);
            final TextView textView = viewHolder.titleView;
            // Reset on every bind, since a recycled view may carry an earlier background.
            textView.setBackgroundColor(Color.TRANSPARENT);

            if (obj != null) {
                textView.setText(String.format("%s%s", "", obj.title));
            } else {
                textView.setText("");
            }

            return convertView;
        }

        @Override
        public final boolean areAllItemsEnabled() {
            return true;
        }

        final class ViewHolder {
            public final TextView titleView;

            public ViewHolder(final View convertView) {
                // The icon is hidden once when the holder is made; recycled rows keep it hidden.
                convertView.findViewById(R.id.itemIconIV).setVisibility(View.GONE);
                titleView = (TextView) convertView.findViewById(R.id.itemTitleTV);
            }
        }
    }

    final ArticleText findDetail(final int articleId) {
        return ArticleText.findForArticle(articleId, SuggestionDao.getInstance(getContext()));
    }

    @Override
    public final Loader<ArrayList<Article>> onCreateLoader(final int id, Bundle args) {
        // Query and filtering run off the UI thread; any exception is reported and null returned,
        // which onLoadFinished ignores.
        return new AsyncTaskLoader<ArrayList<Article>>(getActivity()) {
            @Override
            public final ArrayList<Article> loadInBackground() {
                try {
                    final ArrayList<Article> articles = ArticleSummary.queryArticleRows(facebookSession,
                            SuggestionDao.getInstance(ArticleListFragment.this.getContext()));
                    removeExcluded(articles);

                    return articles;
                } catch (final Exception e) {
                    ExceptionReporter.report(e, false);
                }

                return null;
            }

            @Override
            public final void onStartLoading() {
                super.onStartLoading();

                forceLoad();
            }
        };
    }

    @Override
    public final void onLoaderReset(final Loader<ArrayList<Article>> loader) {
        if (listView != null && !isActivityGone()) {
            listView.setAdapter(null);
        }
    }

    // Opens a leaf article directly, otherwise descends one level into the clicked article.
    void onArticleClicked(final AdapterView<?> view, final int position) {
        // Children are queried with the clicked id as a string and filtered the same way as the
        // top level.
        selectedArticle = (Article) view.getAdapter().getItem(position);
        final ArrayList<Article> articles = ArticleSummary.queryArticleRows("" + selectedArticle.id, SuggestionDao.getInstance(getContext()));
        removeExcluded(articles);

        if (articles != null && !articles.isEmpty()) {
            // One child: its text opens at once, titled from its detail when one is found; with no
            // detail the text passed is null.
            if (articles.size() == 1) {
                final Article article = articles.get(0);
                final ArticleText detail = findDetail(article.id);
                final String text = detail != null ? detail.html : null;
                if (detail != null) {
                    article.title = detail.subject;
                }
                ActivityNavigator.showWebFragment(article.title, text, "file://" + StoragePaths.getInstance(getContext()).getGraphicsDir(), -1,
                        false, true, getChildFragmentManager());
                return;
            }
            // Several children: the clicked id becomes CURRENT_ARTICLE and the list shows that
            // level, so clicking article 12 with three children stores 12.
            if (articles.size() > 0) {
                session.putInt("CURRENT_ARTICLE", selectedArticle.id);
                listView.setAdapter(new ArticleAdapter(articles));
            }
            return;
        }

        // No children left after filtering: the clicked article's own text opens, and the list and
        // CURRENT_ARTICLE stay unchanged.
        final ArticleText detail = findDetail(selectedArticle.id);
        final String text = detail != null ? detail.html : null;
        if (detail != null) {
            selectedArticle.title = detail.subject;
        }
        ActivityNavigator.showWebFragment(selectedArticle.title, text, "file://" + StoragePaths.getInstance(getContext()).getGraphicsDir(), -1,
                false, true, getChildFragmentManager());
    }

    @Override
    public final boolean isSearchVisible() {
        return false;
    }

    @Override
    public final boolean handleBackPressed() {
        // Default 0 means no level was entered, so back falls through to false and the host can
        // close.
        final int oldId = session.getInt("CURRENT_ARTICLE", 0);

        // Back is not consumed when the root string equals the current id.
        if (facebookSession != null && facebookSession.equals(String.valueOf(oldId))) {
            return false;
        }

        if (oldId > 0) {
            // The value countArticlesInCategory returns for the current id is used as the id of
            // the level to show next; a positive value moves up to it.
            final int parentId = ArticleSummary.countArticlesInCategory(oldId, SuggestionDao.getInstance(getContext()));
            if (parentId > 0) {
                final ArrayList<Article> articles = ArticleSummary.queryArticleRows(String.valueOf(parentId), SuggestionDao.getInstance(getContext()));
                removeExcluded(articles);
                // If that level is empty after filtering, back is not consumed and CURRENT_ARTICLE
                // keeps its old value.
                if (articles == null || articles.size() <= 0) return false;
                session.putInt("CURRENT_ARTICLE", parentId);
                listView.setAdapter(new ArticleAdapter(articles));
                return true;
            } else if (facebookSession != null && !facebookSession.equals(String.valueOf(oldId))) {
                session.remove("CURRENT_ARTICLE");
                final ArrayList<Article> articles = ArticleSummary.queryArticleRows(facebookSession, SuggestionDao.getInstance(getContext()));
                removeExcluded(articles);
                listView.setAdapter(new ArticleAdapter(articles));

                return true;
            }
        }

        return false;
    }
}
