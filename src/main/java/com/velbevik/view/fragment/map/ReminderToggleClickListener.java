/*
 * On click, cancels the saved-trip alarm in the background when the dialog's reminder switch is
 * unchecked.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.services.CruiseReceiver;
import com.velbevik.tools.MapManager;

final class ReminderToggleClickListener implements View.OnClickListener {

    private final LocateTravelerDialog dialog;

    public ReminderToggleClickListener(LocateTravelerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // A checked switch does nothing here, because the dialog schedules the alarm only after a
        // successful save.
        if (!this.dialog.sendReminderSwitch.isChecked()) {
            AsyncRunner.runInBackground(new BackgroundTask() {
                @Override
                public final Object compute() throws Exception {
                    SuggestionDao.getInstance(dialog.getContext());
                    MapManager.isOffline();
                    // Trip id -1 matches the id the dialog passes when scheduling and cancelling.
                    CruiseReceiver.cancelSavedTripAlarm(-1, dialog.getContext());
                    return null;
                }
            });
        }
    }
}
