/*
 * Full-screen settings menu dialog that shows a list of menu entries from MenuViewModel, a version
 * line, and, when logged in, the user's email and a log-out button. SettingsListObserver watches
 * the view model's menu and installs a new SettingsListAdapter for each non-empty list. Each row's
 * holder handles a click by comparing the item's position field, used here as an action code, with
 * the constants below. A change reported through onSettingsChanged sets a flag and rebuilds the
 * menu; if that flag is set when the dialog is dismissed, it starts a download and passes the
 * change to the parent fragment or activity.
 */
package com.velbevik.view.fragment.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.poi.Article;
import com.velbevik.poi.ArticleText;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.setting.menu.MenuViewModel;
import com.velbevik.view.web.BaseWebViewDialog;
import com.tahiti.R;

import java.util.ArrayList;

public class SettingsListDialog extends DialogHelper implements GeneralSettingsFragment.OnSettingsChangedListener {
    //item types
    public static final int SECTION_TYPE_DOWNLOAD_UPDATE = -1000;
    /**
     * These codes are compared with Article.position in SettingsItemViewHolder.onClick, alongside
     * the literal codes 22 and 6 matched there.
     */
    static final int SECTION_TYPE_REMOVE_PURCHASES = -1002;
    static final int SECTION_TYPE_GENERAL_SETTINGS = -100;
    static final int SECTION_TYPE_IMPORT_JMAP_PROFILE = -106;
    static final int SECTION_TYPE_RESTORE_PURCHASES = -108;
    private static final int SECTION_TYPE_DELETE_DATA = -10003;
    private TextView logoutButton;
    private TextView loggedAsView;
    private TextView poweredByView;
    /**
     * Set only in onSettingsChanged and read in onDismiss; nothing resets it to false.
     */
    private boolean settingsChanged;
    private MenuViewModel viewModel;
    /**
     * Package-visible so SettingsListObserver can set its adapter. It is null after onDestroy, and
     * the observer checks for that.
     */
    StickyListHeadersRecyclerGridView recyclerView;

    public SettingsListDialog() {
    }

    public static void show(final FragmentManager fragmentManager) {
        presentFragment(fragmentManager, SettingsListDialog.class.toString());

        final SettingsListDialog settingsDialog = new SettingsListDialog();
        settingsDialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        final Bundle bundle = new Bundle();
        // The FAQ action reads this flag with a default of true, and the About action with a
        // default of false; the bundle built here sets it to false.
        bundle.putBoolean("show_best_app_new", false);
        bundle.putBoolean("onLanguageChange", false);
        settingsDialog.setArguments(bundle);
        settingsDialog.show(fragmentManager, SettingsListDialog.class.toString());
    }

    @Override
    public final void logInfo(final int messageId, final String message, final Object logCode) {
        // getActivity() is cast without a check, so these relays require attachment to a
        // BaseMtripActivity.
        if (messageId == R.string.Log_out_from_account) {
            ((BaseMtripActivity) getActivity()).registerLoginListener();
        } else {
            ((BaseMtripActivity) getActivity()).logInfo(messageId, message, logCode);
        }
    }

    @Override
    public final void logError(int messageId, String message, Object logCode) {
        ((BaseMtripActivity) getActivity()).logError(messageId, message, logCode);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_container_panel_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.backBtn).setOnClickListener(new SettingsDialogDismissListener(this));

        recyclerView = view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.applyStyle(recyclerView, false, 1, getContext());

        logoutButton = view.findViewById(R.id.logoutBtn);
        loggedAsView = view.findViewById(R.id.loggedAsTv);

        poweredByView = view.findViewById(R.id.poweredByMtripTV);
        poweredByView.setVisibility(View.VISIBLE);
        // The app's version name fills the placeholder in the powered-by string.
        poweredByView.setText(getString(R.string.Powered_by_mTrip___V_VALUE_, CommonUtils.getVersionName(getContext())));

        // Both are hidden unless a traveller is logged in. Logging out asks for a confirmation,
        // whose answer comes back to logInfo under the log-out message id.
        logoutButton.setVisibility(View.GONE);
        loggedAsView.setVisibility(View.GONE);
        if (AppSettings.hasLoginData(getContext())) {
            loggedAsView.setText(getString(R.string.Logged_in_as) + '\n' + TextUtils2.emptyIfNull(AppSettings.getInstance(getContext()).getUserInfo(getContext()).email));
            loggedAsView.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.VISIBLE);
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialog.presentConfirmDialog(R.string.Log_out_from_account, getString(R.string.Logout),
                            getString(R.string.Cancel), getString(R.string.Log_out_from_account), null, false,
                            getChildFragmentManager());
                }
            });
        }

        // The provider is scoped to this fragment, so the same MenuViewModel is returned while the
        // fragment lives; the null factory selects the default one.
        final ViewModelProvider r = ViewModelProviders.of(this, null);
        viewModel = r.get(MenuViewModel.class);
        // Tying the observer to the view lifecycle stops updates once the view is destroyed, so no
        // adapter is set on a released list.
        viewModel.menu.observe(getViewLifecycleOwner(), new SettingsListObserver(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The list is reset before its reference is dropped. It is null if no view was created.
        if (recyclerView != null){
            recyclerView.reset();
            recyclerView = null;
        }

        loggedAsView = null;
        logoutButton = null;
        poweredByView = null;
        viewModel = null;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if (settingsChanged) {
            DownloadLauncher.startDownload(getContext(), true);

            // The parent fragment takes priority over the activity, as in
            // SettingsContainerFragment.
            if (getParentFragment() instanceof GeneralSettingsFragment.OnSettingsChangedListener) {
                ((GeneralSettingsFragment.OnSettingsChangedListener) getParentFragment()).onSettingsChanged();
            } else if (getActivity() instanceof GeneralSettingsFragment.OnSettingsChangedListener) {
                ((GeneralSettingsFragment.OnSettingsChangedListener) getActivity()).onSettingsChanged();
            }
        }
    }

    @Override
    public final void onSettingsChanged() {
        // The flag is read in onDismiss. buildMenuItems() makes the menu emit again, which rebuilds the
        // list through SettingsListObserver.
        settingsChanged = true;
        // viewModel is cleared in onDestroy, so this call relies on the notice arriving while the
        // fragment is alive.
        viewModel.menu.buildMenuItems();
    }

    @Override
    public final void onProgress(int progress) {
    }

    /**
     * Adapter over a fixed list of Article rows, all sharing one view type and one row layout.
     * Each row's id is its item's position code, or -1 for an index outside the list.
     */
    final class SettingsListAdapter extends RecyclerView.Adapter {
        private final ArrayList<Article> items;

        /**
         * The byte argument is ignored; SettingsListObserver calls this constructor, which
         * forwards to the private one.
         */
        SettingsListAdapter(final ArrayList<Article> items, byte b) {
            this(items);
        }

        @Override
        public final void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            final SettingsItemViewHolder viewHolder = (SettingsItemViewHolder) holder;
            final Article item = getItem(position);
            viewHolder.item = item;

            if (item != null) {
                // iconView is a TextView, so the trimmed subtitle is set as its text, with null
                // treated as empty, and then tinted below.
                viewHolder.iconView.setText(TextUtils2.emptyIfNull(item.subtitle).trim());
                viewHolder.titleView.setText(item.title);

                viewHolder.iconView.setTextColor(ContextCompat.getColor(getContext(), R.color.moreTabTextColor));
            }
        }

        @Override
        public final long getItemId(final int position) {
            final Article item = getItem(position);
            // The id is the action code, for example -100 for the general-settings row; an index
            // outside the list gives -1.
            return item != null ? item.position : -1;
        }

        @Override
        public final int getItemCount() {
            return items != null ? items.size() : 0;
        }

        private Article getItem(final int position) {
            // The bounds and null checks mean any index may be asked for; for example, position 5
            // in a three-item list returns null.
            if (position >= 0 && items != null && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @NonNull
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            return new SettingsItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.more_panel_list_item, parent, false));
        }

        @Override
        public final int getItemViewType(int position) {
            return 0;
        }

        private SettingsListAdapter(ArrayList<Article> items) {
            this.items = items;
        }
    }

    /**
     * Row holder that keeps the bound Article and, on a click anywhere in the row, runs the action
     * matching that item's position code.
     */
    public final class SettingsItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView iconView;
        final TextView titleView;
        Article item;

        public SettingsItemViewHolder(View itemView) {
            super(itemView);
            itemView.setBackgroundResource(R.drawable.bkg_button_dialog_white_no_border);

            iconView = itemView.findViewById(R.id.itemIconIV);
            titleView = itemView.findViewById(R.id.itemTitleTV);

            itemView.setOnClickListener(this);
        }

        @Override
        public final void onClick(final View view) {
            final Article item = this.item;

            // A holder clicked before it is bound, or bound to an index outside the list, has a
            // null item and does nothing.
            if (item == null) {
                return;
            }

            if (item.position == SECTION_TYPE_IMPORT_JMAP_PROFILE) {
                SyncLauncher.startImport(getActivity(), false, false, "tahiti");
            } else if (item.position == SECTION_TYPE_DOWNLOAD_UPDATE || item.position == SECTION_TYPE_REMOVE_PURCHASES) {
                // Download-update and remove-purchases both open the item's html in a web dialog,
                // with the action code passed as its first argument.
                BaseWebViewDialog.showUrl(item.position, item.html, true, false, false, getChildFragmentManager());
            } else if ((item.position == 22)) {
                ActivityNavigator.showWebFragment(
                        getString(R.string.FAQ),
                        ArticleText.concatHtmlForCategory(11, SuggestionDao.getInstance(getContext())),
                        "file://" + StoragePaths.getInstance(getContext()).getDataDir() + "/files",
                        -1, false, getArguments().getBoolean("show_best_app_new", true), getActivity().getSupportFragmentManager());
            } else if (item.position == SECTION_TYPE_DELETE_DATA) {
                DownloadLauncher.startDownload(getContext(), true);
                DeleteDataFragment.showDialog(getChildFragmentManager());
            } else if (item.position == SECTION_TYPE_GENERAL_SETTINGS) {
                // The container is shown in this dialog's child manager, so this dialog is its
                // parent fragment and receives its onSettingsChanged.
                SettingsContainerFragment.show(getChildFragmentManager());
            } else if (item.position == SECTION_TYPE_RESTORE_PURCHASES) {
                final BaseMtripActivity activity = (BaseMtripActivity) getActivity();

                if (activity.checkInternet(R.string.To_restore_your_purchased_guides_you_need_to_be_connected_to_the_internet)) {
                   getActivity();
                }
            }
            else if(item.position == 6) {
                // Code 6 opens About. The HTML is read off the main thread and shown only if the
                // activity is still present and the text is not blank.
                AsyncRunner.runInBackground(new BackgroundTask() {
                    @Override
                    public Object compute() throws Exception {
                        return ArticleText.findFirstHtml(SuggestionDao.getInstance(getContext()));
                    }

                    @Override
                    public void onResult(final Object data) {
                        final String html = (String) data;

                        if (!isActivityGone() && !TextUtils2.isBlank(html)) {
                            ActivityNavigator.showWebFragment(getString(R.string.About),
                                    html,
                                    "file://" + StoragePaths.getInstance(getContext()).getDataDir() + "/files",
                                    -1, false, getArguments().getBoolean("show_best_app_new", false), getChildFragmentManager());
                        }
                    }
                });
            }
        }
    }
}
