/*
 * Hosts the journal screen, swapping between a list child and a map child that share one container
 * and are found by tag, and hiding the inactive one rather than removing it. The map toggle state
 * is stored in the activity's settings helper under a key built from the journal activity's class
 * name. That key is read on view creation and checked before child callbacks refresh the map. Edit
 * mode changes the header controls, is passed to the list child, and drives a background step that
 * sets the settings icon. A background check of the main share id decides whether the share button
 * appears, and the button's tag records that result.
 */
package com.velbevik.view.fragment.journal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.poi.Journal;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.date.DateSelector;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.share.JournalShareDialog;
import com.velbevik.view.fragment.share.SubjectPickerDialog;
import com.velbevik.view.fragment.journal.list.JournalListFragment;
import com.velbevik.view.fragment.journal.list.JournalEntryListFragment;
import com.velbevik.view.fragment.journal.list.dialog.PublishJournalDialog;
import com.velbevik.view.fragment.journal.list.dialog.entry.JournalNoteEditDialog;
import com.velbevik.view.fragment.auth.LoginSelectionFragment;
import com.velbevik.view.fragment.map.google.JournalMapFragment;
import com.velbevik.view.journal.GuideTripJournalActivity;
import com.tahiti.R;

/**
 * Receives callbacks from its child fragments and dialogs: item moves refresh the map, saves and
 * journal closes reload the list and recheck sharing, and back or dismiss requests close the
 * screen.
 */
public class JournalHostFragment extends MtripBaseFragment implements View.OnClickListener, DateSelector.DateSelectorListener, SubjectPickerDialog.SubjectSelectionListener, LoginSelectionFragment.SelectionListener, JournalMainFragment.JournalSettingsListener, JournalNoteEditDialog.EntrySaveListener, JournalEntryListFragment.JournalHost, JournalSettingsFragment.SettingsCallback {

    /**
     * Set only by setEditMode; read when building list arguments, when showing the share button
     * and when deciding what dismissSelf does.
     */
    private boolean editMode = false;
    private View backButton;
    private TextView editButton;
    private View settingsIcon;
    private ToggleButton mapToggle;
    private View shareButton;
    /**
     * Its tag holds the visibility last chosen by updateShareButton, and is read with GONE as the
     * default while no tag is set.
     */
    private WaitingButton shareWaitingButton;

    /**
     * Item moves in a child only trigger a map refresh; the position is not used.
     */
    @Override
    public final void onItemAdvanced(int position) {
        refreshMapFragment();
    }

    @Override
    public final void onItemRetreated(int position) {
        refreshMapFragment();
    }

    @Override
    public final void onItemSelected(int position) {
        refreshMapFragment();
    }

    /**
     * Runs only when the stored map-mode flag is set and a map child exists. The cast follows the
     * actual class of the existing map child.
     */
    private void refreshMapFragment() {
        // Reads the same key the map toggle writes in onClick, so these callbacks do nothing while
        // the list view is active.
        if (!((BaseMtripActivity) getActivity()).getHelper().getBoolean("IS_MAP_MODE" + GuideTripJournalActivity.class.getName(), false)) {
            return;
        }

        Fragment mapFragment = this.getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (mapFragment == null) return;

        this.getContext();
        MapManager.isDebug();
        // These are the two classes switchView creates: the Google map child when connectivity was
        // available and the balloon child otherwise.
        if (mapFragment instanceof JournalMapFragment) {
            JournalMapFragment googleMapFragment = (JournalMapFragment) mapFragment;
            googleMapFragment.getGoogleMapFragment();
        } else {
            com.velbevik.view.fragment.map.balloon.JournalMapFragment balloonMapFragment =
                    (com.velbevik.view.fragment.map.balloon.JournalMapFragment) mapFragment;
            balloonMapFragment.updateCounts();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        this.shareButton = null;
        this.backButton = null;
        this.mapToggle = null;
        this.editButton = null;
        this.settingsIcon = null;
        this.shareWaitingButton = null;
    }

    @Override
    public final void onEntrySaved(String journalEntryID, boolean showUploadingMessage) {
        if (showUploadingMessage) {
            TripHelper.showShortToastRes(R.string.Added_to_your_Journal, this.getActivity());
        }

        this.refreshListFragment();
        this.checkPendingShare();
    }

    @Override
    public final void onBack() {
        this.closeJournal();
    }

    @Override
    public final void dismissSelf() {
        if (this.editMode) {
            this.setEditMode(false);
        } else {
            String tabIndexKey = "SELECTED_TAB_INDEX" + this.getClass().getName();
            String mapModeKey = "IS_MAP_MODE" + GuideTripJournalActivity.class.getName();
            session.removeKeys(new String[]{tabIndexKey, mapModeKey});
            this.closeJournal();
        }

    }

    /**
     * On exit the hidden controls are restored, except the share button, which returns only if its
     * tag records VISIBLE. The list child is told last, and only if it has been created.
     */
    private void setEditMode(boolean enabled) {
        if (enabled) {
            this.editButton.setText("T");
            this.mapToggle.setVisibility(View.GONE);
            this.shareWaitingButton.setVisibility(View.GONE);
            this.backButton.setVisibility(View.GONE);
        } else {
            this.mapToggle.setVisibility(View.VISIBLE);
            if (TextUtils2.toInt(shareWaitingButton.getTag(), View.GONE) == View.VISIBLE) {
                this.shareWaitingButton.setVisibility(View.VISIBLE);
            }

            this.editButton.setText(this.getString(R.string.edit_icon));
            this.backButton.setVisibility(View.VISIBLE);
            SyncLauncher.startBackgroundCheck(this.getContext());
        }

        this.applyEditModeData(enabled);
        this.editMode = enabled;
        Fragment listFragment = this.getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST");
        if (listFragment == null) return;
        JournalListFragment journalList = (JournalListFragment) listFragment;
        journalList.setEditMode(enabled);
    }

    /**
     * Dismisses the parent when it is a dialog fragment; otherwise calls exitFlow on the activity,
     * which must be a BaseMtripActivity for the cast to succeed.
     */
    private void closeJournal() {
        Fragment parentFragment = this.getParentFragment();
        if (parentFragment instanceof DialogFragment) {
            DialogFragment dialogFragment = (DialogFragment) parentFragment;
            dialogFragment.dismiss();
        } else {
            ((BaseMtripActivity) this.getActivity()).exitFlow();
        }

    }

    @Override
    public final void onLoaded() {

    }

    /**
     * Hides the settings icon while the task runs, then shows it only for a false or null result.
     * compute returns true in edit mode and false otherwise, so edit=true keeps the icon hidden
     * and edit=false shows it again.
     */
    private void applyEditModeData(final boolean edit) {
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public final void onResult(Object result) {
                Boolean hasSuggestions = (Boolean) result;
                if (JournalHostFragment.this.settingsIcon != null) {
                    JournalHostFragment.this.settingsIcon.setVisibility(hasSuggestions != null && hasSuggestions.booleanValue() ? View.GONE : View.VISIBLE);
                }

            }

            @Override
            public final void onPrepare() {
                if (JournalHostFragment.this.settingsIcon != null) {
                    JournalHostFragment.this.settingsIcon.setVisibility(View.GONE);
                }

            }

            @Override
            public final Object compute() throws Exception {
                boolean hideSettings;
                if (!edit) {
                    SuggestionDao.getInstance(JournalHostFragment.this.getContext());
                    hideSettings = false;
                } else {
                    hideSettings = true;
                }

                return hideSettings;
            }
        });
    }

    /**
     * available is unboxed, so it must not be null. The tag always gets the requested visibility,
     * but the view shows only when not editing: available=true during edit mode stores VISIBLE in
     * the tag and stays GONE until setEditMode(false) reads the tag.
     */
    private void updateShareButton(Boolean available) {
        WaitingButton button = this.shareWaitingButton;
        int visibility;
        if (available.booleanValue()) {
            // 0 and 8 are the values of View.VISIBLE and View.GONE, matching the tag comparisons
            // elsewhere.
            visibility = 0;
        } else {
            visibility = 8;
        }

        // The tag keeps the share button's visibility while edit mode hides it
        button.setTag(visibility);
        this.shareWaitingButton.setVisibility(available.booleanValue() && !this.editMode ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onJournalClosed() {
        this.refreshListFragment();
        this.checkPendingShare();
    }

    private void refreshListFragment() {
        if (this.isActivityGone()) return;
        JournalListFragment fragment = (JournalListFragment)
                this.getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST");
        if (fragment != null) fragment.loadData();

    }

    @Override
    public final void onSharingStarted() {
        this.updateShareButton(Boolean.TRUE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.journal_view_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.backButton = view.findViewById(R.id.backBtn);
        this.backButton.setOnClickListener(this);
        this.settingsIcon = view.findViewById(R.id.settingsIV);
        this.settingsIcon.setOnClickListener(this);
        this.editButton = view.findViewById(R.id.editBtnTV);
        this.editButton.setOnClickListener(this);
        this.mapToggle = view.findViewById(R.id.mapBtn);

        this.mapToggle.setVisibility(View.VISIBLE);
        this.mapToggle.setOnClickListener(this);

        this.shareButton = view.findViewById(R.id.shareJournalBtn);

        this.shareWaitingButton = view.findViewById(R.id.waitingShareJournalBtn);
        this.shareWaitingButton.setVisibility(View.GONE);
        this.shareWaitingButton.setAutoEndLoading(false);
        this.shareWaitingButton.setOnClickListener(new ShareClickListener(this));

        this.checkPendingShare();

        AppSettings helper = ((BaseMtripActivity) getActivity()).getHelper();
        String mapModeKey = "IS_MAP_MODE" + GuideTripJournalActivity.class.getName();
        boolean initialMapMode = helper.getBoolean(mapModeKey, false);
        this.mapToggle.setChecked(initialMapMode);

        this.switchView(this.mapToggle.isChecked());
        this.applyEditModeData(this.editMode);
    }

    /**
     * Skips the query once the tag records VISIBLE, so this check never hides a button that is
     * already shown. Otherwise the main share id is read in the background and only a positive id
     * reports true; 0 or a negative id leaves the button hidden.
     */
    private void checkPendingShare() {
        if (TextUtils2.toInt(shareWaitingButton.getTag(), View.GONE) == View.VISIBLE) return;

        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final void onResult(Object result) {
                Boolean hasPendingShare = (Boolean) result;
                // Guards against results that arrive after the activity is gone or after onDestroy
                // cleared the views.
                if (!isActivityGone() && shareButton != null) {
                    updateShareButton(hasPendingShare);
                }
            }

            @Override
            public final Object compute() throws Exception {
                boolean hasPendingShare = false;

                int mainShareIdRaw = Journal.getMainShareIdRaw(
                        SuggestionDao.getInstance(getContext()));

                if (mainShareIdRaw > 0) {
                    SuggestionDao.getInstance(getContext());
                    hasPendingShare = true;
                }

                return hasPendingShare;
            }
        });
    }

    /**
     * Reuses a tagged child when one exists and otherwise creates it. The map class is chosen
     * once, at creation, from connectivity, so a map first created offline stays the balloon
     * variant for later toggles.
     */
    private void switchView(boolean showMap) {
        Bundle arguments = new Bundle();
        FragmentManager fragmentManager = this.getChildFragmentManager();
        Fragment fragment;
        if (showMap) {
            // Hiding the edit button together with the map means edit mode can only be toggled
            // from the list.
            this.editButton.setVisibility(View.GONE);

            fragment = fragmentManager.findFragmentByTag("CURRENT_FRAGMENT_MAP");
            if (fragment == null) {
                this.getContext();
                MapManager.isDebug();
                if (this.checkConnectivity()) {
                    fragment = new JournalMapFragment();
                } else {
                    fragment = new com.velbevik.view.fragment.map.balloon.JournalMapFragment();
                }
            }
            fragment.setArguments(arguments);
            this.replaceChildFragment(fragment, "CURRENT_FRAGMENT_MAP", true);
        } else {
            this.editButton.setVisibility(View.VISIBLE);

            fragment = fragmentManager.findFragmentByTag("CURRENT_FRAGMENT_LIST");
            if (fragment == null) {
                fragment = new JournalListFragment();
            }

            // A reused list gets a fresh arguments Bundle carrying the current edit mode.
            arguments.putBoolean("isEditMode", this.editMode);
            fragment.setArguments(arguments);
            this.replaceChildFragment(fragment, "CURRENT_FRAGMENT_LIST", false);
        }

    }

    /**
     * Hides the other tagged child instead of removing it, then adds the target on first use or
     * shows it, so both children keep their state across toggles. executePendingTransactions
     * applies the commit at once, so the refreshMapFragment call that follows in onClick finds the
     * new map.
     */
    private void replaceChildFragment(Fragment fragment, String tag, boolean showingMap) {
        FragmentManager fragmentManager = this.getChildFragmentManager();
        Fragment otherFragment;
        if (showingMap) {
            otherFragment = fragmentManager.findFragmentByTag("CURRENT_FRAGMENT_LIST");
        } else {
            otherFragment = fragmentManager.findFragmentByTag("CURRENT_FRAGMENT_MAP");
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (otherFragment != null && !otherFragment.isHidden()) {
            transaction.hide(otherFragment);
        }

        if (!fragment.isAdded()) {
            transaction.add(R.id.fragment_container, fragment, tag);
        } else {
            transaction.show(fragment);
        }

        transaction.commit();
        fragmentManager.executePendingTransactions();
    }

    @Override
    public final void onSubjectPicked(int subject) {
        if (this.isActivityGone()) return;

        AppSettings settings = ((BaseMtripActivity) getActivity()).getHelper();
        String activityName = GuideBrowserCheckInListActivity.class.getName();
        AppSettings2.getInstance(getContext());
        String key = "KY_CURRENT_SUBJECT_" + activityName + "_" + AppSettings2.appName;
        settings.putInt(key, subject);
        ActivityNavigator.startActivityClass(GuideBrowserCheckInListActivity.class, true, this.getActivity());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backBtn:
                this.closeJournal();
                break;
            case R.id.editBtnTV:
                this.setEditMode(!this.editMode);
                break;
            case R.id.mapBtn:
                // The flag is written before switchView and refreshMapFragment, because
                // refreshMapFragment reads this key to decide whether to run.
                AppSettings settings = ((BaseMtripActivity) this.getActivity()).getHelper();
                String key = "IS_MAP_MODE" + GuideTripJournalActivity.class.getName();
                boolean checked = this.mapToggle.isChecked();
                settings.putBoolean(key, checked);

                this.switchView(this.mapToggle.isChecked());
                this.refreshMapFragment();
                break;
            case R.id.settingsIV:

                JournalSettingsFragment.open(this.getChildFragmentManager());
                break;
            case R.id.shareJournalBtn:

                JournalShareDialog.showDialog(this.getChildFragmentManager());
            default:
                break;
        }

    }

    @Override
    public final void onSelection(int source, int selection) {
        if (selection == 53) {
            if (AppSettings.hasLoginData(this.getContext())) {
                PublishJournalDialog.showPublishDialog(this.getChildFragmentManager());
            }
        }

    }

    /**
     * Lets ShareClickListener open the share dialog in this fragment's child manager.
     */
    static void openShareDialog(JournalHostFragment fragment) {
        JournalShareDialog.showDialog(fragment.getChildFragmentManager());
    }
}
