/*
 * Handles a tap in the email-share list dialog. The first entry logs a share event and runs a
 * SendTripTask in the background. The second entry opens the user's page in a custom tab. The
 * dialog is dismissed after any tap.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.share.SendTripTask;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.view.BaseMtripActivity;

final class EmailShareClickListener implements DialogInterface.OnClickListener {
    /**
     * The dialog that created this listener; it supplies the context and activity, and is
     * dismissed here.
     */
    private final EmailShareDialog fragment;
    private final String website;

    public EmailShareClickListener(EmailShareDialog emailShareDialog, String website) {
        super();
        this.fragment = emailShareDialog;
        this.website = website;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // id is the position of the tapped row in the list built by EmailShareDialog. A position
        // of 1 can only arrive when that list has the second row, which needs a non-blank profile
        // URL.
        if (id == 0) {
            AnalyticsHelper.logShare(this.fragment.getContext(), "user_page", "email", -1);
            BaseMtripActivity shareActivity = (BaseMtripActivity) this.fragment.getActivity();
            SuggestionDao dao = SuggestionDao.getInstance(this.fragment.getContext());
            AsyncRunner.runInBackground(new SendTripTask(shareActivity, dao));
        } else if (id == 1) {
            ActivityNavigator.openCustomTab("https://" + this.website, (BaseMtripActivity) this.fragment.getActivity());
        }

        // Runs for every position, so even an unexpected id closes the dialog.
        this.fragment.dismiss();
    }
}
