/*
 * Forwards a period radio selection to the dialog that owns the loader, which rechecks whether the
 * POI is closed in the newly checked period id.
 */
package com.velbevik.view.trip.detail;

import android.widget.RadioGroup;

final class PeriodCheckedListener implements android.widget.RadioGroup.OnCheckedChangeListener {
    private final PeriodListLoader listener;

    public PeriodCheckedListener(final PeriodListLoader listener) {
        super();
        this.listener = listener;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        listener.dialog.refreshClosedState(checkedId);
    }
}
