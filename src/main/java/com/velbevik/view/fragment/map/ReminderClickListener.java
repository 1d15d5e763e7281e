/*
 * Cancels the route alarm on a background thread when a tap leaves the reminder switch unchecked.
 * A tap that leaves it checked does nothing here; scheduling waits for the dialog's validate step.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.services.CruiseReceiver;
import com.velbevik.tools.MapManager;

final class ReminderClickListener implements View.OnClickListener {
    private final CruiseRouteMapDialog dialog;

    public ReminderClickListener(CruiseRouteMapDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        if (!dialog.reminderSwitch.isChecked()) { // the user has switched off the reminder
            AsyncRunner.runInBackground(new BackgroundTask() {
                @Override
                public Object compute() throws Exception {
                    SuggestionDao.getInstance(dialog.getContext());
                    MapManager.isOffline();
                    // Uses the same -1 id that CruiseRouteMapDialog passes when it schedules, so
                    // it targets that alarm.
                    CruiseReceiver.cancelRouteAlarm(-1, dialog.getContext());
                    return null;
                }
            });
        }
    }
}
