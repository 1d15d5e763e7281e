/*
 * A dialog for sharing the trip journal by email. Its mail button logs the share, starts a
 * SendJournalTask in the background with the activity and the SuggestionDao, then dismisses; the
 * layout's PDF button is hidden.
 */
package com.velbevik.view.fragment.share;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.velbevik.background.AsyncRunner;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.share.SendJournalTask;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.LocationAwareDialog;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class JournalShareDialog extends LocationAwareDialog {

    public static void showDialog(FragmentManager fm) {
        DialogHelper.presentFragment(fm, JournalShareDialog.class.toString());
        JournalShareDialog dialog = new JournalShareDialog();
        dialog.show(fm, JournalShareDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The two-argument inflate attaches to container only when it is non-null. When shown via
        // show(), a DialogFragment gets a null container, so the inflated root is returned.
        return inflater
                .inflate(R.layout.journal_share_journal_link_dialog, container);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.shareByMailBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AnalyticsHelper.logShare(getContext(), "journal", "email", -1);
                AsyncRunner.runInBackground(new SendJournalTask((BaseMtripActivity) getActivity(),
                        SuggestionDao.getInstance(getContext())));
                // Dismisses right after starting the task; the task holds the activity and DAO,
                // not this dialog.
                dismiss();
            }
        });

        // The layout includes a PDF share button, which is always hidden here.
        view.findViewById(R.id.sharePdfBtn).setVisibility(View.GONE);
    }
}
