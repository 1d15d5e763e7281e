/*
 * Forwards clicks on the waiting share button to the host fragment, which opens the share dialog
 * in its child fragment manager.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

final class ShareClickListener implements View.OnClickListener {

    private final JournalHostFragment host;

    public ShareClickListener(JournalHostFragment host) {
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        JournalHostFragment.openShareDialog(this.host);
    }
}
