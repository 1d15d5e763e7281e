/*
 * Lists guide articles for a data key and opens the one the user picks. Two loaders feed the same
 * RecyclerView: the list loader, started in onActivityCreated from the KY_DATA argument, and the
 * search loader, which queries by typed text. The shared session value CURRENT_ARTICLE records the
 * article last opened. openArticle sets it, and handleBackPressed reads it to step back a level or
 * reload the top list. The hosting dialog calls handleBackPressed before dismissing, so a true
 * result keeps the dialog open.
 */
package com.velbevik.view.fragment.guide;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.Article;
import com.velbevik.poi.ArticleSummary;
import com.velbevik.poi.ArticleText;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.task.CursorLoader;
import com.tahiti.R;

import java.util.ArrayList;

public class SearchArticleFragment extends MtripBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        MtripBaseFragment.Host {

    /**
     * Last text seen by the search watcher; handleBackPressed treats a non-blank value as an
     * active search.
     */
    protected String searchQuery;
    /**
     * Loader ids: 1 runs a text search and 0 lists articles under a key; onCreateLoader and
     * onLoadFinished branch on them.
     */
    private final int searchLoaderId = 1;
    private final int listLoaderId = 0;
    private StickyListHeadersRecyclerGridView recyclerView;
    private View searchView;
    /**
     * Controls both whether the text watcher is attached and whether back reveals the search box.
     */
    private boolean searchEnabled;
    EditText searchEditText;

    @Override
    public final void onLoadFinished(Loader<Cursor> cursorLoader, Cursor c) {
        // Results can arrive after onDestroy has cleared the view, so a null list or a departed
        // activity drops them.
        if (recyclerView == null || isActivityGone()) {
            return;
        }

        // a single entry in the list is opened directly
        if (cursorLoader.getId() == listLoaderId){

            // Example: a key with exactly one article skips the list, opens that article and calls
            // dismissSelf. With two or more rows the adapter is shown instead. Columns are read as
            // 0 for the id and 1 for the title, as in the adapter.
            if (c.getCount() == 1) {
                if (c.moveToFirst()) {

                    openArticle(c.getInt(0), c.getString(1), true);
                    dismissSelf();
                    return;
                }
            }
        }
        recyclerView.setAdapter(new ArticleAdapter(c));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(listLoaderId);
        // Clearing the list reference makes later onLoadFinished and onLoaderReset calls return
        // early.
        if (recyclerView != null) {
            recyclerView.reset();
            recyclerView = null;
        }
        this.searchQuery = null;
        searchView = null;
        this.searchEditText = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_search_article_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (StickyListHeadersRecyclerGridView) view
                .findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.applyStyle(recyclerView, false, 1, getContext());

        searchView = view.findViewById(R.id.searchEdit);
        searchEnabled = false;
        searchView.setVisibility(View.GONE);
        final View cleanITV = view.findViewById(R.id.cleanITV);
        // Clearing the field triggers the watcher, when attached, which reloads the key's list.
        cleanITV.setOnClickListener(v -> searchEditText.setText(""));

        searchEditText = (EditText) view.findViewById(R.id.searchEditText);
        if (searchEnabled) {
            searchEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public final void onTextChanged(CharSequence s,
                        int start, int before, int count) {
                    // The clear button shows only for queries longer than two characters: visible
                    // at "abc", hidden at "ab".
                    if (s != null && s.length() > 2) {
                        cleanITV.setVisibility(View.VISIBLE);
                    } else {
                        cleanITV.setVisibility(View.INVISIBLE);
                    }
                    if (s != null) {
                        searchQuery = s.toString();
                    }
                }

                @Override
                public final void beforeTextChanged(CharSequence s,
                        int start, int count, int after) {
                    //do nothing.
                }

                @Override
                public final void afterTextChanged(Editable s) {
                    Bundle b = new Bundle();
                    // A blank field drops the opened-article marker and reloads the original key's
                    // list on loader 0. Any other text restarts loader 1 with the query.
                    // restartLoader replaces the previous run, so only the newest text's results
                    // arrive.
                    if (TextUtils2.isBlank(s.toString())) {
                        session.remove("CURRENT_ARTICLE");
                        b.putString("KY_DATA", getArguments()
                                .getString("KY_DATA"));
                        getLoaderManager().restartLoader(listLoaderId, b, SearchArticleFragment.this);
                    } else {
                        b.putString("KY_DATA", searchQuery);
                        getLoaderManager().restartLoader(searchLoaderId, b, SearchArticleFragment.this);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = new Bundle();
        args.putString("KY_DATA", getArguments().getString(
                "KY_DATA"));
        // initLoader reuses an existing loader with this id after recreation rather than querying
        // again.
        getLoaderManager().initLoader(listLoaderId, args, this);
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, final Bundle args) {

        return new CursorLoader(
                getActivity()) {

            @Override
            public final Cursor loadInBackground() {
                // Picks the query from the loader id: the search id matches text, and any other id
                // lists articles under the key. Both run on the loader's background thread and are
                // passed through prepareCursor.
                return id == searchLoaderId ? CommonUtils.prepareCursor(
                        ArticleSummary.searchArticles(args.getString("KY_DATA"),
                                SuggestionDao.getInstance(SearchArticleFragment.this.getContext())))
                        : CommonUtils.prepareCursor(Article.queryArticles(args.getString("KY_DATA"),
                                SuggestionDao.getInstance(SearchArticleFragment.this.getContext())));
            }
        };
    }

    /**
     * Stores articleId in the session for back navigation, then opens by how much content remains
     * under the article after filtering. If nothing remains, the article's own HTML is shown in a
     * web dialog. If one child remains, that child's HTML is shown. With more, an info fragment is
     * opened. ch picks the manager for that last case: true (the one-row auto-open path) uses
     * getFragmentManagerOrNull, and false (a tapped row) uses the child manager.
     */
    private void openArticle(int articleId, String articleTitle, boolean ch) {
        session.putInt("CURRENT_ARTICLE", articleId);

        String id = String.valueOf(articleId);
        SuggestionDao sb = SuggestionDao.getInstance(getContext());
        getArguments().getBoolean("KEY_FILTER_BY_CITY");
        ArrayList<Article> items = ArticleSummary.queryArticleRows(id,
                sb);

        // drop entries that have neither a description nor sub-articles
        ArrayList<Article> withDescription = new ArrayList<Article>();
        sb = SuggestionDao.getInstance(getContext());
        // Example: rows A with text, B with sub-articles and C with neither leave items as A and
        // B. Removal runs after the loop, because removing from the list being iterated would
        // throw ConcurrentModificationException.
        for (Article item : items) {
            boolean hasDescription = ArticleText.hasDescription(item.id, sb);
            boolean hasArticles = Article.hasArticles(item.id + "", sb);
            if (!hasDescription && !hasArticles) {
                withDescription.add(item);
            }
        }
        for (Article item : withDescription) {
            items.remove(item);
        }

        if (items == null || items.isEmpty()) {
            ArticleText header = getArticle(articleId);
            // With no stored text record, the title passed in is used and the HTML is null.
            String html = header != null ? header.html : null;
            ActivityNavigator.showWebDialogWithFragment(
                    header != null ? header.subject : articleTitle, html,
                    "file://"
                            + StoragePaths.getInstance(getContext())
                            .getGraphicsDir(), -1, getActivity());
        } else {
            if (items.size() == 1) {
                Article article = items.get(0);
                ArticleText header = getArticle(article.id);
                String html = header != null ? header.html : null;
                if (header != null) {
                    // The stored subject replaces the row's title when a text record exists.
                    article.title = header.subject;
                }
                ActivityNavigator.showWebDialogWithFragment(article.title,
                        html, "file://"
                        + StoragePaths.getInstance(getContext())
                        .getGraphicsDir(), -1, getActivity());
            } else {
                if (items.size() > 0) {
                    ActivityNavigator.showInfoFragment(
                            articleTitle, String.valueOf(articleId), getActivity().getIntent(),
                            getArguments().getInt("MODE_KEY", -1),
                            ch ? getFragmentManagerOrNull() : getChildFragmentManager());
                }
            }
        }
    }

    private ArticleText getArticle(int articleId) {
        return ArticleText.findForArticle(articleId, SuggestionDao.getInstance(getContext()));
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        if (recyclerView == null || isActivityGone()) {
            return;
        }
         // Drops the adapter so it stops reading the cursor the loader is releasing.
         recyclerView.setAdapter(null);
    }

    /**
     * Row holder that keeps the article id and title bound to it, so a tap can open that article.
     */
    final class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        String articleTitle;
        int articleId;
        final TextView titleView;

        public ArticleViewHolder(View itemView) {
            super(itemView);
            itemView.setBackgroundResource(R.drawable.bkg_button_dialog_white_no_border);
            itemView.setOnClickListener(this);
            itemView.findViewById(R.id.itemIconIV).setVisibility(View.GONE);
            titleView = (TextView) itemView.findViewById(R.id.itemTitleTV);
        }

        @Override
        public final void onClick(View v) {
            // Taps pass ch false, so any info fragment goes to this fragment's child manager.
            openArticle(articleId, articleTitle, false);
        }
    }


    final class ArticleAdapter extends CursorRecyclerAdapter {

        ArticleAdapter(Cursor cursor) {
            super(cursor);
        }

        @Override
        public final void bindCursorToHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
            ArticleViewHolder h = (ArticleViewHolder) holder;
            // Column 0 is the article id and column 1 its title, the same layout onLoadFinished
            // relies on.
            h.articleTitle = cursor.getString(1);
            h.articleId = cursor.getInt(0);
            h.titleView.setText(h.articleTitle);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ArticleViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.more_panel_list_item, parent, false));
        }
    }

    /**
     * Steps back one level and returns true when it did, so the caller keeps the dialog open. An
     * active search is cleared first. Otherwise, if an article is recorded and
     * countArticlesInCategory is positive, that group's rows replace the list and CURRENT_ARTICLE
     * is updated. Any other count clears the marker and restores the list, returning true only
     * when search is enabled. With no recorded article, or an empty group, it returns false.
     */
    @Override
    public final boolean handleBackPressed() {
        if (searchEnabled && searchView != null
                && searchView.getVisibility() == View.VISIBLE
                && !TextUtils2.isBlank(searchQuery)) {
            searchEditText.setText(null);
            return true;
        }
        int articleId = session.getInt("CURRENT_ARTICLE", 0);
        if (articleId > 0) {
            int articleGroup = ArticleSummary.countArticlesInCategory(articleId,
                    SuggestionDao.getInstance(getContext()));
            if (articleGroup > 0) {
                Cursor items = ArticleSummary.hasDescribedArticles(
                        String.valueOf(articleGroup), SuggestionDao.getInstance(getContext()));

                if (items == null) {
                    return false;
                }

                int size = items.getCount();

                if (size <= 0) {
                    // An empty result closes the cursor here, since no adapter takes it.
                    CommonUtils.closeCursor(items);
                    return false;
                }

                if (items.moveToFirst()) {
                    session
                            .putInt("CURRENT_ARTICLE", ArticleSummary
                                            .countArticlesInCategory(items.getInt(0),
                                                    SuggestionDao.getInstance(getContext())));
                }

                // Replaces the loader's results with this group's rows without restarting a
                // loader.
                recyclerView.setAdapter(new ArticleAdapter(items));

                return true;
            } else {
                session.remove("CURRENT_ARTICLE");
                if (searchView == null || TextUtils2.isBlank(searchQuery)) {
                    Bundle b = new Bundle();
                    b.putString("KY_DATA", getArguments().getString(
                            "KY_DATA"));
                    // Restarting the list loader with the original key refills the top-level list.
                    getLoaderManager().restartLoader(listLoaderId, b, SearchArticleFragment.this);
                } else {
                    if (searchView.getVisibility() == View.VISIBLE) {
                        searchEditText.setText(null);
                    } else {
                        searchEditText.setText(searchQuery);
                    }
                }
                if (searchView == null || !searchEnabled) {
                    return false;
                }
                searchView.setVisibility(View.VISIBLE);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean isSearchVisible() {
        return false;
    }
}
