/*
 * Shows the journal entry list inside a pull-to-refresh layout, with a floating action menu for
 * adding photos, videos, notes and check-ins. onViewCreated attaches a JournalEntryListFragment
 * child and calls loadData. loadData's background query decides whether a guide exists and whether
 * sync may start, and updateView applies the result to the menu and spinner. Local broadcasts
 * received while resumed, picker results and dialog callbacks feed back into loadData, updateView
 * or background import tasks. Save and refresh events are forwarded to the parent fragment or,
 * failing that, the activity. onDestroy nulls the view references.
 */
package com.velbevik.view.fragment.journal.list;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.dao.services.sync.JournalSyncTask;
import com.velbevik.helpers.OfflineManager;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.Journal;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.FabMenu;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.journal.JournalMainFragment;
import com.velbevik.view.fragment.journal.list.dialog.PublishJournalDialog;
import com.velbevik.view.fragment.journal.list.dialog.entry.JournalNoteEditDialog;
import com.velbevik.view.fragment.share.SubjectPickerDialog;
import com.velbevik.view.guide.GuideChoiceDialog;
import com.tahiti.R;

/**
 * Hosts the journal entry list together with pull-to-refresh and the menu for adding entries.
 */
public class JournalListFragment extends MtripBaseFragment implements JournalRefreshListener, JournalNoteEditDialog.EntrySaveListener, PublishJournalDialog.PublishListener, GuideChoiceDialog.OnGuideSelectedListener {

    /**
     * Package-visible so SwipeRefreshAdapter and ConnectionCheckTask can stop the spinner; null
     * before onViewCreated and after onDestroy.
     */
    SwipeRefreshLayout swipeRefresh;
    private FabMenu fabMenu;
    private JournalEntryListFragment listFragment;
    /**
     * Read from the isEditMode argument in onCreate or set by setEditMode; when true, updateView
     * hides the FAB menu.
     */
    private boolean editMode;
    /**
     * Only broadcasts with this action, sent through LocalBroadcastManager, reach the receiver
     * below.
     */
    private IntentFilter filter = new IntentFilter("ba11.com.tahiti");

    /**
     * Both extras default to false, so an intent without them only stops the spinner and
     * re-applies the menu, without a refresh request to the host.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isActivityGone()) {
                return;
            }
            if (intent != null) {
                boolean hasGuide = intent.getBooleanExtra("HAS_GUIDE", false);
                boolean refreshList = intent.getBooleanExtra("au_sync_j", false);
                updateView(hasGuide, refreshList);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.journal_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = view.findViewById(R.id.swiperefresh);
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.light_light_gray);
        swipeRefresh.setColorSchemeResources(R.color.mainColor);
        // A pull goes through SwipeRefreshAdapter's internet and login checks and then
        // ConnectionCheckTask before loadData runs.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshAdapter(this));
        swipeRefresh.setDistanceToTriggerSync(AppSettings.getInstance(getContext()).swipeRefreshDistance);

        fabMenu = new FabMenu(view.findViewById(R.id.shadowView), view, getContext());
        fabMenu.itemListener = new ShadowViewClickAdapter(this);

        // A child found by tag, for example one restored after recreation, is reused so a second
        // list is not created. A new one receives this fragment's arguments, the same bundle
        // isEditMode is read from.
        listFragment = (JournalEntryListFragment) getChildFragmentManager().findFragmentByTag(JournalEntryListFragment.class.toString());
        if (listFragment == null) {
            listFragment = JournalEntryListFragment.newInstance();
            listFragment.setArguments(getArguments());
        }
        FragmentTransaction journalFragment = getChildFragmentManager().beginTransaction();
        // Replacing with the same tag keeps a single list child in the container.
        journalFragment.replace(R.id.fragment_journal_list_container, listFragment, JournalEntryListFragment.class.toString());
        journalFragment.commit();
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and unregistered in onPause, so broadcasts sent while
        // paused are not delivered here.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    /**
     * Public so the import tasks and setEditMode can trigger it. onPrepare starts the spinner,
     * compute gathers flags off the main thread, and onResult applies them and starts sync.
     */
    public final void loadData() {
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                SuggestionDao db = SuggestionDao.getInstance(getContext());
                Context context = getContext();
                boolean hasDrafts = Journal.hasJournalData(context);
                // && binds tighter than ||, so sync is allowed when drafts exist, or when the main
                // share id is positive and auto-sync is on. Example: no drafts and share id 0 give
                // false whatever the auto-sync setting.
                boolean canSync = hasDrafts || Journal.getMainShareIdRaw(db) > 0 && AppSettings.isAutoSyncJn(context);
                boolean hasGuide = GuideQueries.hasAppGuide(db);
                return new LoadResult(hasGuide, Journal.hasEntries(db), canSync);
            }

            @Override
            public void onPrepare() {
                // The spinner is skipped when the view was already torn down.
                if (isActivityGone() || swipeRefresh == null) {
                    return;
                }
                swipeRefresh.setRefreshing(true);
            }

            @Override
            public void onResult(Object result) {
                LoadResult r = (LoadResult) result;
                // Results arriving after the activity is gone are dropped before any view field is
                // touched.
                if (isActivityGone()) {
                    return;
                }
                if (r != null) {
                    updateView(r.hasGuide, false);
                    // Sync is started with the canSync flag computed in the background.
                    SyncLauncher.startSyncWithOptions(0, true, r.canSync, getContext());
                }
            }
        });
    }

    /**
     * Runs on the main thread from load results and the receiver, both of which check
     * isActivityGone first. It uses swipeRefresh, fabMenu and listFragment, which are set in
     * onViewCreated.
     */
    private void updateView(boolean hasGuide, boolean refreshList) {
        swipeRefresh.setRefreshing(false);
        JournalMainFragment.setupFabMenu(hasGuide, getView(), fabMenu, getContext());
        // Edit mode hides the add menu.
        int visibility = editMode ? View.GONE : View.VISIBLE;
        fabMenu.setMenuVisibility(visibility);
        listFragment.pushLockState();
        // The refresh itself is delegated to the host through requestRefresh, not done here.
        if (refreshList) {
            requestRefresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers are ignored. 8181 comes from ShadowViewClickAdapter's video picker and
        // 84 from its takePhoto call. 81 is imported as images.
        if (resultCode == Activity.RESULT_OK) {
            final Uri uri;
            switch (requestCode) {
                case 81:
                    importMedia(data, true);
                    break;
                case 8181:
                    importMedia(data, false);
                    break;
                case 84:
                    // The camera result intent is not read; the photo location comes from
                    // CommonUtils.getCameraImageUri.
                    uri = CommonUtils.getCameraImageUri(getContext());
                    AsyncRunner.runInBackground(new CameraImportTask(this, uri));
                    break;
            }
        }
    }

    @Override
    public void onPublished() {
        // Runs a journal sync off the main thread, then re-applies the menu and tells the host
        // that sharing started; canSync is fixed at true.
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                Context context = getContext();
                SuggestionDao db = SuggestionDao.getInstance(context);
                JournalSyncTask.syncJournal(true, true, context);
                boolean hasGuide = GuideQueries.hasAppGuide(db);
                return new LoadResult(hasGuide, Journal.hasEntries(db), true);
            }

            @Override
            public void onResult(Object result) {
                LoadResult r = (LoadResult) result;
                if (isActivityGone()) {
                    return;
                }
                if (r != null) {
                    updateView(r.hasGuide, false);
                    // The parent fragment is tried before the activity; if neither implements the
                    // listener, nothing is notified.
                    if (getParentFragment() instanceof JournalMainFragment.JournalSettingsListener) {
                        ((JournalMainFragment.JournalSettingsListener) getParentFragment()).onSharingStarted();
                    } else if (getActivity() instanceof JournalMainFragment.JournalSettingsListener) {
                        ((JournalMainFragment.JournalSettingsListener) getActivity()).onSharingStarted();
                    }
                }
            }

            @Override
            public void onPrepare() {
                if (isActivityGone() || swipeRefresh == null) {
                    return;
                }
                swipeRefresh.setRefreshing(true);
            }
        });
    }

    @Override
    public void onGuideSelected(int checkinStringId, final String guideSku) {
        // Only a Check_In selection acts. It stores the sku as the app name, then marks the guide
        // selected and builds its download state in the background.
        if (checkinStringId == R.string.Check_In) {
            AppSettings2.setAppName(guideSku, getContext());
            AsyncRunner.runInBackground(new BackgroundTask() {
                @Override
                public Object compute() throws Exception {
                    Context context = getContext();
                    SuggestionDao db = SuggestionDao.getInstance(getContext());
                    GuideQueries.markSelectedGuide(guideSku, db);
                    MapManager mapManager = MapManager.getInstance(context);
                    mapManager.loadSettings(context);
                    String guideName = guideSku;
                    SuggestionDao.getInstance(getContext());
                    MapManager.isOffline();
                    return OfflineManager.buildDownloadState(context, guideName, false, -1, false, false);
                }

                @Override
                public void onResult(Object result) {
                    GuideValidation validation = (GuideValidation) result;
                    if (isActivityGone()) {
                        return;
                    }
                    // Traces: all checks passed shows only the subject picker. Not all passed but
                    // no route fix needed launches the download and also shows the picker. A route
                    // fix needed launches the download only. A null validation does nothing.
                    if (validation != null && (validation.allChecksPassed() || !validation.needsRouteFix())) {
                        if (!validation.allChecksPassed()) {
                            OfflineManager.launchDownload((BaseMtripActivity) getActivity(), validation.guideName, false, -1, false);
                        }
                        SubjectPickerDialog.showDialog(getChildFragmentManager());
                    } else {
                        if (validation != null) {
                            OfflineManager.launchDownload((BaseMtripActivity) getActivity(), validation.guideName, false, -1, false);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onEntrySaved(String noteId, boolean refreshManual) {
        // Same lookup order as requestRefresh; if neither parent nor activity listens, the save
        // event is dropped.
        if (getParentFragment() instanceof JournalNoteEditDialog.EntrySaveListener) {
            ((JournalNoteEditDialog.EntrySaveListener) getParentFragment()).onEntrySaved(noteId, refreshManual);
        } else if (getActivity() instanceof JournalNoteEditDialog.EntrySaveListener) {
            ((JournalNoteEditDialog.EntrySaveListener) getActivity()).onEntrySaved(noteId, refreshManual);
        }
    }

    @Override
    public void requestRefresh() {
        // Same lookup order as onEntrySaved. The list is never reloaded here; a host does it.
        if (getParentFragment() instanceof JournalRefreshListener) {
            ((JournalRefreshListener) getParentFragment()).requestRefresh();
        } else if (getActivity() instanceof JournalRefreshListener) {
            ((JournalRefreshListener) getActivity()).requestRefresh();
        }
    }

    private void importMedia(Intent data, final boolean image) {
        AsyncRunner.runInBackground(new MediaImportTask(this, image, data, true));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, editMode stays false.
        Bundle arguments = getArguments();
        if (arguments != null) {
            editMode = arguments.getBoolean("isEditMode");
        }
    }

    public final void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Reloading makes updateView apply the menu visibility for the new mode.
        loadData();
    }

    @Override
    public final boolean isEditMode() {
        return this.editMode;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping view references here is why the task callbacks check isActivityGone, and why
        // onPrepare also checks swipeRefresh for null.
        swipeRefresh = null;
        if (fabMenu != null) {
            fabMenu.clearReferences();
            fabMenu = null;
        }
        listFragment = null;
    }

    /**
     * Immutable snapshot handed from compute to onResult on the main thread.
     */
    static final class LoadResult {
        final boolean hasGuide;
        final boolean hasEntries;
        final boolean canSync;

        private LoadResult(boolean hasGuide, boolean hasEntries, boolean canSync) {
            this.hasGuide = hasGuide;
            this.hasEntries = hasEntries;
            this.canSync = canSync;
        }
    }
}
