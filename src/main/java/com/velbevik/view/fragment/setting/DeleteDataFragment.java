/*
 * Lists the guides that InAppConfigLoader returns for the selected SKU in a full-screen dialog,
 * and lets the user delete each guide's stored data. A loader with id 0 runs DataLoader off the
 * main thread, and onLoadFinished either builds a fresh ItemAdapter or shows the empty view. Each
 * row's WaitingButton task either deletes through deleteData or first shows a confirmation dialog,
 * whose answer comes back through logInfo with type 955 and the guide code as session id. After
 * any deletion the same loader is restarted so the list is rebuilt, and dismissing the dialog
 * sends a full sync refresh broadcast.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.ActivityNavigator;
import com.velbevik.api.InAppConfigLoader;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.sync.SyncBroadcasts;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.GuideInfo;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

import java.io.File;
import java.util.ArrayList;

public class DeleteDataFragment extends DialogHelper implements androidx.loader.app.LoaderManager.LoaderCallbacks {

    /**
     * Filled by the loader callbacks and nulled in onDestroy; every callback checks it for null
     * first.
     */
    private StickyListHeadersRecyclerGridView listView;

    /**
     * Creates a new instance with an empty argument bundle and the full-screen theme, then shows
     * it under its class-name tag after passing that tag to DialogHelper.presentFragment.
     */
    public static void showDialog(FragmentManager fragmentManager) {
        DialogHelper.presentFragment(fragmentManager, DeleteDataFragment.class.toString());
        DeleteDataFragment dialogFrag = new DeleteDataFragment();
        dialogFrag.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialogFrag.setArguments(new Bundle());
        dialogFrag.show(fragmentManager, DeleteDataFragment.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.delete_data_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.backBtn).setOnClickListener(new DeleteDataBackClickListener(this));
        listView = view.findViewById(R.id.recyclerViewList);
        listView.setEmptyView(view.findViewById(R.id.emptyView));
        UtilsRecyclerView.applyStyle(listView, false, 3, getContext());

        getContext();
        AnalyticsReporter.logActivityView("Clean-data");

        // load guide list
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once the reference is dropped, late loader callbacks hit their null checks and skip UI
        // work.
        if (this.listView != null) {
            this.listView.reset();
            this.listView = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Broadcasts a full refresh on every dismissal, whether or not a guide was deleted.
        SyncBroadcasts.sendFullRefresh(getContext());
    }

    @Override
    public final androidx.loader.content.Loader<ArrayList<GuideInfo>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; only loader 0 is used, and each call returns a new
        // DataLoader.
        return new DataLoader(getContext());
    }

    @Override
    public final void onLoaderReset(androidx.loader.content.Loader loader) {
        // Detaching the adapter releases the list that came from the loader; this is skipped once
        // the view or activity is gone.
        if (listView != null && !isActivityGone()) {
            listView.setAdapter(null);
        }
    }

    @Override
    public final void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        // The raw LoaderCallbacks type makes this cast unchecked; the data is whatever
        // DataLoader.loadInBackground returned.
        ArrayList<GuideInfo> locations = (ArrayList<GuideInfo>) data;
        if (listView != null && !isActivityGone()) {
            // A null or empty list shows the empty view. Otherwise a new adapter replaces the old
            // one, so each reload binds every row afresh.
            if (locations != null && !locations.isEmpty()) {
                listView.hideEmptyView();
                ItemAdapter prevAdapter = new ItemAdapter(locations);
                listView.setAdapter(prevAdapter);
            }
            else {
                listView.setAdapter(null);
                if (listView.emptyView != null) {
                    listView.emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Loads the guide list for the currently selected SKU on a background thread.
     */
    static final class DataLoader extends androidx.loader.content.AsyncTaskLoader {

        DataLoader(Context context) {
            super(context);
        }

        @Override
        public final void onStartLoading() {
            super.onStartLoading();
            // AsyncTaskLoader does not start work by itself, so forceLoad runs loadInBackground on
            // every start, including each restartLoader after a deletion; no result is cached
            // between starts.
            forceLoad();
        }

        @Override
        public final Object loadInBackground() {
            String selectedSku = GuideQueries.getSelectedSku(SuggestionDao.getInstance(getContext()));
            return InAppConfigLoader.loadAvailableGuides(getContext(), selectedSku);
        }
    }

    final class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        private final ArrayList<GuideInfo> items;

        ItemAdapter(ArrayList<GuideInfo> items) {
            this.items = items;
        }

        @Override
        public final int getItemCount() {
            // A null list counts as zero rows.
            return items != null ? items.size() : 0;
        }

        @Override
        public final ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_in_app_items_edit, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public final void onBindViewHolder(ItemViewHolder holder, int position) {
            // An out-of-range position yields null, and the row is hidden instead of throwing.
            GuideInfo item = position >= 0 && this.items != null && position < this.items.size() ? this.items.get(position) : null;
            if (item == null) {
                holder.itemView.setVisibility(View.GONE);
                return;
            }

            holder.itemView.setVisibility(View.VISIBLE);
            // The code is stored on the holder because the button task is attached once per holder
            // and must read whichever guide the row shows at the moment of the click.
            holder.guideCode = item.shortName;
            holder.titleView.setText(item.localizedName);
            // Re-enables the button that onPreExecute disabled, since rows from a reloaded list
            // are bound again.
            holder.clearButton.setEnabled(true);
        }
    }

    final class ItemViewHolder extends RecyclerView.ViewHolder {

        final TextView titleView;
        final View clearButton;
        /**
         * Rewritten on every bind and read by the waiting task at run time.
         */
        String guideCode;

        public ItemViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.poiTitleTV);
            // action clear data
            clearButton = itemView.findViewById(R.id.clearDataBtn);
            clearButton.setVisibility(View.VISIBLE);

            WaitingButton waitingClearDataBtn = itemView.findViewById(R.id.waitingClearDataBtn);
            waitingClearDataBtn.setWaitingTask(new WaitingButton.WaitingTask() {
                @Override
                public final void onPreExecute() {
                    // Disabling the button stops a second deletion request for this row while one
                    // is in progress.
                    clearButton.setEnabled(false);
                }

                @Override
                public final Object doInBackground() {
                    // Deletes using the guide code current at click time and always reports TRUE,
                    // even when the code was blank or a failure was only logged.
                    deleteData(guideCode, getContext());
                    return Boolean.TRUE;
                }

                @Override
                public final boolean isReady() {
                    Context context = getContext();

                    AppSettings2.getInstance(context);
                    String guide = AppSettings2.valueOrEmpty(guideCode, context);
                    // ask for confirmation before deleting, the result arrives in logInfo
                    if (AppSettings.isAlwaysShowAccommodation(guide, context)) {
                        // The dialog type 955 and the guide code passed here are exactly what
                        // logInfo matches and then deletes once the user confirms.
                        ActivityNavigator.showLoadingDialog(955,
                                getString(R.string.Delete),
                                getString(R.string.Cancel),
                                getString(R.string.This_guide_may_not_be_downloaded_again_using_the_same_code___Are_you_sure_you_want_to_delete_it__),
                                guideCode,
                                getChildFragmentManager());
                        return false;
                    }
                    else {
                        return true;
                    }
                }

                @Override
                public final boolean onResult(Object result) {
                    getContext();
                    AnalyticsReporter.logUserAction("delete guide");
                    // refresh list
                    getLoaderManager().restartLoader(0, null, DeleteDataFragment.this);
                    return false;
                }
            });
        }
    }

    /**
     * Removes a guide's database rows, its map file and its route directory, in that order. The
     * result only says whether the code was non-blank; an exception in one step is logged and
     * skips the remaining steps, yet true is still returned.
     */
    private static boolean deleteData(String guideCode, Context context) {
        boolean validGuide = !TextUtils2.isBlank(guideCode);
        if (validGuide) {
            try {
                GuideQueries.deleteGuide(SuggestionDao.getInstance(context), guideCode);

                StoragePaths storagePaths = StoragePaths.getInstance(context);
                // Builds databaseDir + "/" and creates that directory if it is missing, before the
                // map file is removed.
                String[] pathParts = new String[]{storagePaths.databaseDir, "/"};
                StringBuilder sb = new StringBuilder();
                for (String pathPart : pathParts) {
                    sb.append(pathPart);
                }
                File folder = new File(sb.toString());
                folder.mkdirs();
                File file = new File(storagePaths.mapFilePath(guideCode));
                // File.delete returns false rather than throwing when the file does not exist, so
                // a missing map file does not stop the route deletion.
                file.delete();
                FileUtil.deleteRecursively(new File(storagePaths.routePath(guideCode)));
            }
            catch (Exception ex) {
                ExceptionReporter.logException(ex, false);
            }
        }
        return validGuide;
    }

    @Override
    public final void logInfo(int logType, String sessionId, Object info) {
        // Only the confirmation result of type 955 is handled; sessionId carries the guide code
        // given to showLoadingDialog, and a null or empty code is ignored.
        if (logType == 955) {
            if (sessionId != null && sessionId.length() > 0) {
                // Deletion runs in a background task: onPrepare posts message 145 before the work
                // starts, compute deletes, and onResult posts 145 again, shows a toast and reloads
                // the list.
                AsyncRunner.runInBackground(new BackgroundTask() {

                    @Override
                    public final void onPrepare() {
                        super.onPrepare();
                        ((BaseMtripActivity) getActivity()).postEmptyMessage(145);
                    }

                    @Override
                    public final Object compute() throws Exception {
                        deleteData(sessionId, getContext());
                        return true;
                    }

                    @Override
                    public final void onResult(Object result) {
                        super.onResult((Boolean) result);
                        // Skipped when the activity is gone, because each following step needs the
                        // activity or the loader manager.
                        if (!isActivityGone()) {
                            ((BaseMtripActivity) getActivity()).postMessageWithArg(145);
                            TripHelper.showShortToastRes(R.string.Done, (BaseMtripActivity) getActivity());
                            // refresh list
                            getLoaderManager().restartLoader(0, null, DeleteDataFragment.this);
                        }
                    }
                });
            }
        }
    }

    /**
     * Does nothing; among the callbacks, only logInfo acts.
     */
    @Override
    public final void logError(int logType, String sessionId, Object error) {
    }

    @Override
    public final void onProgress(int progress) {
    }
}
