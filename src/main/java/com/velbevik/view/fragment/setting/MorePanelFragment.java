/*
 * Builds the More panel: a loader assembles Article rows in the background, onLoadFinished wraps
 * them in PanelItemAdapter for the recycler view, and each row's click dispatches on its
 * Article.position code. Loader id 0 is started in onViewCreated, restarted by onSyncDone after a
 * sync so the rows are rebuilt, and destroyed in onDestroy, which also resets and drops the
 * recycler reference. The adapter maps row codes to three layouts: -107 gets the weather layout
 * hosting a child WeatherFragment, -106 the update layout, and every other code a plain row.
 * Loader callbacks check that the recycler is present and the activity not gone before touching
 * views.
 */
package com.velbevik.view.fragment.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.Article;
import com.velbevik.poi.ArticleText;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.poi.LegalDocument;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialogs.GuideUpdateSyncDialog;
import com.velbevik.view.fragment.dialogs.SyncProgressDialog;
import com.velbevik.view.fragment.weather.WeatherFragment;
import com.velbevik.view.more.HelpListActivity;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.web.BaseWebViewDialog;
import com.tahiti.R;

import java.util.ArrayList;

public class MorePanelFragment extends MtripBaseFragment implements LoaderManager.LoaderCallbacks, SyncProgressDialog.SyncCompleteListener {

    /**
     * Set in onViewCreated and cleared in onDestroy; the loader callbacks copy it into a local and
     * do nothing once it is null.
     */
    private StickyListHeadersRecyclerGridView recyclerView;

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        ArrayList<Article> items = (ArrayList<Article>) data;
        StickyListHeadersRecyclerGridView recycler = recyclerView;
        // A null result (the loader caught an exception) or an empty list leaves whatever adapter
        // is already set, rather than swapping in an empty one.
        if (recycler != null && items != null && !items.isEmpty() && !isActivityGone()) {
            recycler.setAdapter(new PanelItemAdapter(items));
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
        // Id 0 is the only loader; onSyncDone restarts and onDestroy destroys this same id, so the
        // three calls must keep using the same number.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader is destroyed before the recycler reference is dropped; a callback that still
        // arrives finds a null recycler and returns without touching views.
        getLoaderManager().destroyLoader(0);
        if (recyclerView != null) {
            recyclerView.reset();
            recyclerView = null;
        }
    }

    @Override
    public final Loader<ArrayList<Article>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader(getActivity()) {

            // The order rows are added here is the on-screen order: weather row, optional metro
            // map, optional currency converter, sync, optional login, settings, optional help,
            // about, then legal documents.
            private ArrayList<Article> buildItems() {
                try {
                    ArrayList<Article> list = new ArrayList();
                    // Row code -107 is the weather row; its empty title and subtitle are never
                    // shown because onBindViewHolder returns early for its view type 2.
                    list.add(new Article(-107, "", ""));
                    Context context = getActivity();
                    SuggestionDao databaseAccess = SuggestionDao.getInstance(context);
                    // The metro map row (-3) is added only when TripHelper reports the trip
                    // archive as downloaded.
                    if (TripHelper.isTripArchiveDownloaded(databaseAccess)) {
                        String text = context.getString(R.string.Metro_Map);
                        list.add(new Article(-3, text, " \u00d8 "));
                    }
                    CurrencyInfo selectedCurrency = CurrencyInfo.getSelectedCurrency(databaseAccess);
                    CurrencyInfo defaultCurrency = CurrencyInfo.getDefaultCurrency(databaseAccess);
                    // The converter row needs both currencies present and different, e.g. a
                    // selected currency that is not the default; if either is null or they are
                    // equal the row is left out.
                    if (selectedCurrency != null && defaultCurrency != null
                            && !defaultCurrency.equals(selectedCurrency)) {
                        String text3 = context.getString(R.string.Currency_Converter);
                        list.add(new Article(-5, text3, " \ue600 "));
                    }
                    BaseMainMtripActivity.isTestMode();
                    String text6 = context.getString(R.string.Update_Content___Sync);
                    String text2 = TripHelper.getLastUpdateText(databaseAccess).toString();
                    // The four-argument constructor puts the last-update text in the html field,
                    // which onBindViewHolder writes into shareView for this row's view type 1.
                    list.add(new Article(-106, text6, " N ", text2));
                    // The login row shows while no traveller is logged in.
                    if (!AppSettings.hasLoginData(context)) {
                        list.add(new Article(-1015, context.getString(R.string.Log_in), ""));
                    }
                    String text7 = context.getString(R.string.Settings);
                    // The third constructor argument becomes the subtitle, which onBindViewHolder
                    // trims before showing, so padded strings like " 1 " appear as "1".
                    list.add(new Article(-100, text7, " 1 "));
                    // The help row (22) appears only when at least one article is counted;
                    // clicking it opens HelpListActivity.
                    if (Article.countArticles(databaseAccess) > 0) {
                        String text8 = context.getString(R.string.Help);
                        list.add(new Article(22, text8, " q "));
                    }
                    String text9 = context.getString(R.string.About);
                    list.add(new Article(6, text9, " t "));
                    // getContext() is the loader's own context here
                    for (LegalDocument item : LegalDocument.getLegalDocuments(SuggestionDao.getInstance(getContext()))) {
                        // Each legal document becomes a row whose code is its document type and
                        // whose html holds its link; rows with codes -1000 or -1002 open that link
                        // in a web dialog on click.
                        list.add(new Article(item.getDocumentType(), item.getTitle(getResources()), item.getSeparator(), item.link));
                    }
                    BaseMainMtripActivity.isTestMode();
                    return list;
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    return null;
                }
            }

            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                // The loader keeps no cached result, so every start, including the one after
                // restartLoader, runs buildItems again.
                forceLoad();
            }

            @Override
            public final Object loadInBackground() {
                return buildItems();
            }
        };
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        StickyListHeadersRecyclerGridView recycler = recyclerView;
        if (recycler != null && !isActivityGone()) {
            // Clearing the adapter drops the adapter's reference to the list the reset loader
            // delivered.
            recycler.setAdapter(null);
        }
    }

    @Override
    public final void onSyncDone() {
        // Restarting the loader rebuilds every row, so the sync row's last-update text and the
        // conditional rows (metro map, converter, login, help) match the state after the sync.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Holds the loaded rows as given; both view type and item id come from each Article's position
     * code, and an out-of-range position yields a null item and id -1.
     */
    final class PanelItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final ArrayList<Article> items;

        private PanelItemAdapter(ArrayList<Article> items) {
            this.items = items;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 2 is a container for a WeatherFragment added through the child fragment
            // manager; any exception in the transaction is swallowed and the inflated container is
            // still returned.
            if (viewType == 2) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_panel_list_item_weather, parent, false);
                try {
                    FragmentManager manager = getChildFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    Fragment fragment = manager.findFragmentByTag(WeatherFragment.class.toString());
                    // An existing fragment under the same tag is removed and a new one added in
                    // the same transaction, so creating this holder again leaves a single weather
                    // fragment attached.
                    if (fragment != null) {
                        transaction.remove(fragment);
                        fragment = null;
                    }
                    if (fragment == null) {
                        fragment = new WeatherFragment();
                    }
                    if (!fragment.isAdded()) {
                        transaction.add(R.id.fragment_container_weather, fragment, WeatherFragment.class.toString());
                    } else {
                        transaction.show(fragment);
                    }
                    // commit() schedules the transaction instead of running it at once, so the
                    // container is looked up after this holder view has been handed back to the
                    // recycler.
                    transaction.commit();
                } catch (Exception ignored) {
                }
                // The weather holder keeps no view references, so an anonymous ViewHolder is
                // enough; onBindViewHolder never binds it.
                return new RecyclerView.ViewHolder(view) {

                };
            } else if (viewType == 1) {
                return new PanelItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.more_panel_list_item_update, parent, false));
            }
            return new PanelItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.more_panel_list_item, parent, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Article article;
            PanelItemViewHolder viewHolder;
            // Type 2 holders are not PanelItemViewHolder, so returning here before the cast avoids
            // a ClassCastException.
            int type = getItemViewType(position);
            if (type == 2) {
                return;
            }
            viewHolder = (PanelItemViewHolder) holder;
            article = getItem(position);
            if (article == null) {
                return;
            }
            if (type == 1) {
                // Only the update layout has a shareView to fill; for the sync row this is the
                // last-update text built by the loader.
                viewHolder.shareView.setText(article.html);
            }
            TextView titleView = viewHolder.titleView;
            TextView textView = viewHolder.subtitleView;
            String subtitle = article.subtitle;
            // An empty or null subtitle clears the view so a recycled holder does not keep the
            // previous row's text.
            if (!TextUtils.isEmpty(subtitle)) {
                textView.setText(subtitle.trim());
            } else {
                textView.setText("");
            }
            titleView.setText(article.title);
        }

        @Override
        public final int getItemViewType(int position) {
            // The row code, not the list position, picks the layout: e.g. the sync row -106 maps
            // to type 1 wherever it sits in the list.
            long itemId = getItemId(position);
            if (itemId == -107) {
                return 2;
            }
            if (itemId == -106) {
                return 1;
            }
            return 0;
        }

        @Override
        public final long getItemId(int position) {
            Article article = getItem(position);
            if (article != null) {
                // Article.position here is the row code assigned by the loader (e.g. -100 for
                // settings), not the adapter position.
                return article.position;
            }
            // -1 matches no click case and yields view type 0.
            return -1L;
        }

        @Override
        public final int getItemCount() {
            return items != null ? items.size() : 0;
        }

        final Article getItem(int position) {
            if (position >= 0 && items != null && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        final class PanelItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            final TextView subtitleView;

            final TextView shareView;

            final TextView titleView;

            PanelItemViewHolder(View itemView) {
                super(itemView);
                itemView.setBackgroundResource(R.drawable.bkg_button_dialog_white_no_border);
                // The subtitle is written into the itemIconIV view, so the loader's padded third
                // argument is what fills the icon slot.
                subtitleView = itemView.findViewById(R.id.itemIconIV);
                titleView = itemView.findViewById(R.id.itemTitleTV);
                shareView = itemView.findViewById(R.id.itemToBeShareTV);
                // The holder is its own click listener; onClick looks the row up from
                // getLayoutPosition at click time, so it acts on whatever row currently sits
                // there.
                itemView.setOnClickListener(this);
            }

            @Override
            public final void onClick(View view) {
                Article article = getItem(getLayoutPosition());
                if (article == null) {
                    return;
                }
                // Dispatches on the row code; a code with no case here does nothing on click.
                switch (article.position) {
                    case -1002:
                    case -1000: {
                        // The -1000 and -1002 rows come from legal documents, whose link was
                        // stored in html and is opened here as a URL.
                        BaseWebViewDialog.showUrl(article.position, article.html, true, false, false, getChildFragmentManager());
                        break;
                    }
                    case -1015: {
                        ActivityNavigator.openTravelLogin(44, getActivity());
                        break;
                    }
                    case -1012: {
                        ActivityNavigator.openMoreSearch(getActivity());
                        break;
                    }
                    case -102: {
                        // Stops when checkInternet returns false; the string resource passed in is
                        // the message for the no-connection case.
                        if (!((BaseMtripActivity) getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
                            break;
                        }
                        AsyncRunner.runInBackground(new BackgroundTask() {

                            @Override
                            public final void onPrepare() {
                                ((BaseMtripActivity) getActivity()).postEmptyMessage(145);
                            }

                            @Override
                            public final Object compute() throws Exception {
                                Context context = getContext();
                                Activity activity = getActivity();
                                AppSettings2 appSettings = AppSettings2.getInstance(context);
                                String text = AppSettings2.valueOrEmpty(AppSettings2.appName, context);
                                return -1;
                            }

                            @Override
                            public final void onResult(Object result) {
                                Integer responseCode = (Integer) result;
                                if (!isActivityGone()) {
                                    showDefaultError();
                                    if (responseCode != null && responseCode != -500) {
                                        if (responseCode == 200) {
                                            ActivityNavigator.openSplashScreen(getActivity());
                                            return;
                                        }
                                        Context context = getContext();
                                        AppSettings2 appSettings = AppSettings2.getInstance(context);
                                        String text = AppSettings2.valueOrEmpty(AppSettings2.appName, context);
                                        showMessage(text);
                                        return;
                                    }
                                    ((BaseMtripActivity) getActivity()).showMessage(R.string.An_error_has_occured__please_try_later);
                                }
                            }
                        });
                        break;
                    }
                    case -5: {
                        // Unlike the other dialogs here, the converter is shown on
                        // getFragmentManagerOrNull instead of the child fragment manager.
                        CurrencyConverterFragment.showDialog(getFragmentManagerOrNull());
                        break;
                    }
                    case -3: {
                        ActivityNavigator.openTransportMap(getActivity());
                        break;
                    }
                    case -2: {
                        ActivityNavigator.openMoreSearch(getActivity());
                        break;
                    }
                    case 22: {
                        ActivityNavigator.startActivityClass(HelpListActivity.class, true, getActivity());
                        break;
                    }
                    case 6: {
                        // The About HTML is read off the main thread; onResult shows it only when
                        // the text is not blank and the activity is still present, so a failed
                        // read (null) opens nothing.
                        AsyncRunner.runInBackground(new BackgroundTask() {

                            private String loadHtml() {
                                try {
                                    return ArticleText.findFirstHtml(SuggestionDao.getInstance(getContext()));
                                } catch (Exception e) {
                                    ExceptionReporter.logException(e, false);
                                    return null;
                                }
                            }

                            @Override
                            public final Object compute() throws Exception {
                                return loadHtml();
                            }

                            @Override
                            public final void onResult(Object result) {
                                String html = (String) result;
                                super.onResult(html);
                                if (!TextUtils2.isBlank(html)
                                        && !isActivityGone()) {
                                    String title = getString(R.string.About);
                                    String baseUrl = "file://" + StoragePaths.getInstance(getContext()).getDataDir() + "/files";
                                    // This flag is true in every activity except
                                    // GuideVoyageActivity and GuideLoadVoyageActivity and is
                                    // passed to BaseWebViewDialog.create.
                                    boolean notInGuideActivity = !(getActivity() instanceof GuideVoyageActivity)
                                            && !(getActivity() instanceof GuideLoadVoyageActivity);
                                    BaseWebViewDialog.create(-1, title, baseUrl, false, html, notInGuideActivity,
                                            -1, false, false, false, getChildFragmentManager());
                                }
                            }
                        });
                        break;
                    }
                    case 1: {
                        ActivityNavigator.showDialogWebFragment(getString(R.string.More_info), "1",
                                false, -1, true,
                                getChildFragmentManager());
                        break;
                    }
                    case -1067:
                    case -106: {
                        // Codes -1067 and -106 open the same sync dialog; -106 is the sync row
                        // built by the loader.
                        GuideUpdateSyncDialog.showDialog(getChildFragmentManager());
                        break;
                    }
                    case -100: {
                        SettingsDialogFragment.showDialog(getChildFragmentManager());
                        break;
                    }
                    case 409: {
                        // Launches the installed app by package name, or else opens its store page
                        // through a market: URI in the browser.
                        if (CommonUtils.isPackageInstalled("com.velbevik.guides", getContext())) {
                            CommonUtils.launchApp("com.velbevik.guides",
                                    getActivity(), false);
                        } else {
                            ActivityNavigator.openUrlInBrowser("market://details?id=com.velbevik.guides", (BaseMtripActivity) getActivity());
                        }
                        break;
                    }
                }
            }
        }
    }
}
