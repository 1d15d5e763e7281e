/*
 * Shows the help articles: a loader fetches the list in the background through loadHelpItems, and
 * onLoadFinished either opens a lone article straight away in a web fragment or fills the recycler
 * with HelpItemAdapter. Selecting a row loads that article's text off the main thread, logs a
 * view_item analytics event, and opens the text in a web fragment. The auto_repl_bl argument
 * decides whether newlines in the HTML become <br/> tags on both paths. Loader id 0 is started in
 * onViewCreated, and its reset and destroy clear the adapter and the recycler reference as in the
 * More panel.
 */
package com.velbevik.view.fragment.setting;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.Article;
import com.velbevik.poi.ArticleText;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.recycler.adapter.BaseListAdapter;
import com.velbevik.view.fragment.recycler.adapter.BaseViewHolder;
import com.velbevik.view.fragment.recycler.adapter.ItemSelectedCallback;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.List;

public class MorePanelHelpFragment extends MtripBaseFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Set in onViewCreated and cleared in onDestroy; callbacks read it into a local and skip work
     * when it is null.
     */
    private StickyListHeadersRecyclerGridView recyclerView;

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        ArrayList<Article> items = (ArrayList<Article>) data;
        StickyListHeadersRecyclerGridView recycler = recyclerView;
        if (recycler != null && items != null && !items.isEmpty() && !isActivityGone()) {
            // A single article skips the list: the title and html already held in the loaded
            // Article are shown directly, with no text load or analytics event.
            if (items.size() == 1) {
                Article article = items.get(0);
                String title = article != null ? article.title : "";
                String html = article != null ? article.html : null;
                boolean replyEnabled = isAutoReplyEnabled();
                String content = html;
                if (content != null && replyEnabled) {
                    // e.g. "a\nb" becomes "a<br/>b", so plain-text line breaks survive HTML
                    // rendering; without the argument the text is passed unchanged.
                    content = content.replace("\n", "<br/>");
                }
                ActivityNavigator.showWebFragment(title, content, "file://" + StoragePaths.getInstance(getContext()).getGraphicsDir(), -1, false, true, getChildFragmentManager());
                return;
            }
            recycler.setAdapter(new HelpItemAdapter(items, new ItemSelectedCallback<Article>() {
                @Override
                public void onItemSelected(final Article article) {
                    if (article != null) {
                        // The database work runs in compute off the main thread; onResult then
                        // checks the activity is still present before showing anything.
                        AsyncRunner.runInBackground(new BackgroundTask() {
                            @Override
                            public final Object compute() throws Exception {
                                return loadText();
                            }

                            @Override
                            public final void onResult(Object result) {
                                ArticleText text = (ArticleText) result;
                                super.onResult(text);
                                if (!isActivityGone()) {
                                    String html = text != null ? text.html : null;
                                    if (text != null && text.subject != null) {
                                        // The loaded subject overwrites the title on the shared
                                        // Article itself, so any later bind of that row shows the
                                        // subject too.
                                        article.title = text.subject;
                                    }
                                    String title = article.title;
                                    // A failed load leaves html null, and the web fragment is
                                    // still opened with the row's existing title.
                                    if (html != null && isAutoReplyEnabled()) {
                                        html = html.replace("\n", "<br/>");
                                    }
                                    ActivityNavigator.showWebFragment(title, html, "file://" + StoragePaths.getInstance(getContext()).getGraphicsDir(), -1, false, true, getChildFragmentManager());
                                }
                            }

                            private ArticleText loadText() {
                                try {
                                    DatabaseAccess databaseAccess = SuggestionDao.getInstance(getContext());
                                    int articleId = article.position;
                                    try {
                                        // The article code is an int concatenated into the SQL;
                                        // the three columns are the selected guide's name, the
                                        // category name and the article title, and only the title
                                        // (index 2) is read.
                                        String SQL = " SELECT  (select zname FROM zguide where zisselected=1 limit 1),ZARTICLECATEGORY.zname,zarticle.ztitle FROM zarticle LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY WHERE  zarticle.zidmtrip=" + articleId;
                                        // try-with-resources closes the cursor even if logging
                                        // throws; a missing article row sends no analytics event.
                                        try (Cursor query = databaseAccess.rawQuery(SQL, (String[]) null)) {
                                            if (query != null && query.moveToFirst()) {
                                                String t = query.getString(2);
                                                BundleBuilder bundle = new BundleBuilder()
                                                    .putInt("item_id", articleId)
                                                    .putString("item_category", "article")
                                                    .putString("item_name", t);
                                                AnalyticsHelper.logEvent2(databaseAccess.context, "view_item", bundle.bundle);
                                            }
                                        }
                                    } catch (Exception e) {
                                        ExceptionReporter.logException(e, false);
                                    }
                                    // Any failure in loading the details returns null, which
                                    // onResult handles by showing the row's current title with no
                                    // html.
                                    return ArticleText.loadDetails(article.position, SuggestionDao.getInstance(getContext()));
                                } catch (Exception e) {
                                    ExceptionReporter.logException(e, false);
                                    return null;
                                }
                            }
                        });
                    }
                }
            }));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_view_layout, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.applyStyle(recyclerView, false, 1, getContext());
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public final Loader<ArrayList<Article>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader(getActivity()) {

            @Override
            public final Object loadInBackground() {
                return loadItems();
            }

            private ArrayList<Article> loadItems() {
                try {
                    return loadHelpItems();
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    return null;
                }
            }

            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                // The loader keeps no cached result, so each start reloads the list from the
                // database.
                forceLoad();
            }
        };
    }

    /**
     * Missing arguments or a missing key read as false, leaving newlines unconverted.
     */
    public final boolean isAutoReplyEnabled() {
        return (getArguments() != null) && getArguments().getBoolean("auto_repl_bl");
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        StickyListHeadersRecyclerGridView recycler = recyclerView;
        if (recycler != null && !isActivityGone()) {
            recycler.setAdapter(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(0);
        if (recyclerView != null) {
            recyclerView.reset();
            recyclerView = null;
        }
    }

    /**
     * Called on the loader's background thread; being protected and not final, it can be
     * overridden to supply a different article list.
     */
    protected ArrayList<Article> loadHelpItems() {
        return Article.listArticles(22, null, SuggestionDao.getInstance(getContext()));
    }

    static final class HelpItemViewHolder extends BaseViewHolder {

        /**
         * Shows only the article title, in the itemBtn1 view; selection handling stays in
         * BaseViewHolder with the callback passed in.
         */
        private final TextView titleView;

        @Override
        public final void setItem(Object item) {
            Article article = (Article) item;
            super.setItem(article);
            titleView.setText(article.title);
        }

        public HelpItemViewHolder(View itemView, ItemSelectedCallback listener) {
            super(itemView, listener);
            itemView.setBackgroundResource(R.drawable.bkg_button_dialog_white_no_border);
            titleView = itemView.findViewById(R.id.itemBtn1);
        }
    }

    final class HelpItemAdapter extends BaseListAdapter {

        public HelpItemAdapter(List<Article> items, ItemSelectedCallback<Article> listener) {
            super(items, listener);
        }

        @Override
        public final long getItemId(int position) {
            // The row code from Article.position serves as the stable id; an out-of-range position
            // gives -1.
            Article article = (Article) getItem(position);
            if (article != null) {
                return article.position;
            }
            return -1L;
        }

        @Override
        public final BaseViewHolder createViewHolder(ViewGroup parent, int viewType, ItemSelectedCallback listener) {
            // Every row uses the same no-icon navigation layout, so viewType is not consulted.
            return new HelpItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_v3_item_navigation_no_icon, parent, false), listener);
        }
    }
}
