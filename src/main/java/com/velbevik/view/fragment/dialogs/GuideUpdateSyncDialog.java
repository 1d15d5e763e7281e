/*
 * Full-screen dialog that shows how many suggestions wait to be shared and when the guide was last
 * updated, with back, update, share and detail buttons. It embeds a DownloadProgressFragment in
 * its child fragment manager and loads its numbers in a background task. It reloads them whenever
 * a sync finishes through onSyncDone. Click handling lives in separate listener classes, each
 * holding a reference to this dialog.
 */
package com.velbevik.view.fragment.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.StringFormatter;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.fragment.DownloadProgressFragment;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class GuideUpdateSyncDialog extends DialogHelper implements SyncProgressDialog.SyncCompleteListener {

    /**
     * These views are kept so the background result can update them. onDestroy nulls them, and
     * onResult checks for that.
     */
    private TextView lastUpdateText;
    private TextView countText;
    private View shareButton;
    private View detailButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_update_sync_activity, container);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        v.findViewById(R.id.backBtn).setOnClickListener(new GuideSyncBackListener(this));

        final FragmentManager fm = getChildFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        // Looking the fragment up by tag first lets a recreated dialog reuse the existing
        // DownloadProgressFragment instead of adding a second one; an already added one is only
        // shown.
        Fragment frgmt = fm.findFragmentByTag(DownloadProgressFragment.class.toString());
        if (null == frgmt) {
            frgmt = new DownloadProgressFragment();
        }
        if (!frgmt.isAdded()) {
            tx.add(R.id.dl_fragment_container, frgmt, DownloadProgressFragment.class.toString());
        } else {
            tx.show(frgmt);
        }
        tx.commit();
        v.findViewById(R.id.updateTB).setOnClickListener(new GuideSyncUpdateListener(this));
        lastUpdateText = (TextView) v.findViewById(R.id.lastUpdateTV);
        countText = (TextView) v.findViewById(R.id.itemToBeShareTV);
        shareButton = v.findViewById(R.id.shareBtn);
        shareButton.setOnClickListener(new GuideSyncShareListener(this));
        detailButton = v.findViewById(R.id.detailBtn);
        detailButton.setOnClickListener(new GuideSyncDetailListener(this));
        // Must run after the views above are assigned, since the result writes into them.
        loadSyncInfo();
        getContext();
        AnalyticsReporter.logActivityView("Update sync");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lastUpdateText = null;
        detailButton = null;
        countText = null;
        shareButton = null;
    }

    private void loadSyncInfo() {
        @SuppressWarnings("unchecked") final BackgroundTask<Object[]> o = new BackgroundTask<Object[]>() {
            @Override
            public final Object[] compute() throws Exception {
                // Both values come from the same SuggestionDao: index 0 is the pending count and
                // index 1 the last-update text.
                return new Object[]{SuggestionDao.getInstance(getContext()).countPendingSuggestions(), TripHelper.getLastUpdateText(
                        SuggestionDao.getInstance(getContext()))};
            }

            @Override
            public final void onResult(Object[] result) {
                if (isActivityGone() || countText == null || detailButton == null || shareButton == null || result == null ||
                        lastUpdateText == null) {
                    return;
                }
                // The count is read back through toString, so any numeric type from the DAO
                // parses. A count of 3 makes the badge red and enables share and detail; 0 makes
                // it green and disables them.
                final int count = Integer.parseInt(result[0].toString());
                countText.setText(StringFormatter.format(countText.getContext(), "%d", count));
                if (count > 0) {
                    countText.setBackgroundResource(R.drawable._bkg_button_circle_red);
                    detailButton.setEnabled(true);
                    shareButton.setEnabled(true);
                } else {
                    countText.setBackgroundResource(R.drawable._bkg_button_circle_green);
                    detailButton.setEnabled(false);
                    shareButton.setEnabled(false);
                }
                // A null last-update text shows as empty, and the field becomes visible only once
                // a result arrives.
                lastUpdateText.setText(result[1] != null ? result[1].toString() : "");
                lastUpdateText.setVisibility(View.VISIBLE);
            }
        };
        AsyncRunner.runInBackground(o);
    }

    /**
     * Refreshes the numbers and confirms with a toast. It then forwards the event to the parent
     * fragment if it listens, otherwise to the activity, never both.
     */
    @Override
    public final void onSyncDone() {
        loadSyncInfo();
        TripHelper.showShortToastRes(R.string.Your_guide_is_up_to_date__, getActivity());
        if (getParentFragment() instanceof SyncProgressDialog.SyncCompleteListener) {
            ((SyncProgressDialog.SyncCompleteListener) getParentFragment()).onSyncDone();
        } else if (getActivity() instanceof SyncProgressDialog.SyncCompleteListener) {
            ((SyncProgressDialog.SyncCompleteListener) getActivity()).onSyncDone();
        }
    }

    /**
     * Calls DialogHelper.presentFragment with the class tag, then shows a fresh full-screen
     * instance under that same tag.
     */
    public static void showDialog(FragmentManager fm) {
        DialogHelper.presentFragment(fm, GuideUpdateSyncDialog.class.toString());
        GuideUpdateSyncDialog dialog = new GuideUpdateSyncDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.setArguments(new Bundle());
        dialog.show(fm, GuideUpdateSyncDialog.class.toString());
    }
}
