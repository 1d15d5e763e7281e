/*
 * Confirms deletion of a visit. A click on the delete row opens a full confirmation dialog whose
 * first argument is the same string id that SwitchPoiDialog.logInfo handles to run the delete.
 */
package com.velbevik.view.trip.detail;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.velbevik.ActivityNavigator;
import com.tahiti.R;

final class DeleteRowClickListener implements android.view.View.OnClickListener {
    private final SwitchPoiDialog poiSwitch;
    private final FragmentManager fm;

    public DeleteRowClickListener(SwitchPoiDialog poiSwitch, FragmentManager fm) {
        this.poiSwitch = poiSwitch;
        this.fm = fm;
    }

    @Override
    public final void onClick(View v) {
        // The YES, Cancel and question strings are resolved through the dialog, so it must still
        // be attached to a context when the row is clicked.
        ActivityNavigator.showDialogFull(
                R.string.Do_you_want_to_delete_this_visit_from_your_trip__,
                poiSwitch.getString(R.string.YES),
                poiSwitch.getString(R.string.Cancel),
                poiSwitch.getString(R.string.Do_you_want_to_delete_this_visit_from_your_trip__),
                null,
                "loading",
                true,
                true,
                fm);
    }
}
