/*
 * Handles a click on the delete row of the POI dialog. It asks with an auto-dismissing OK/NO
 * message whether to delete the visit, then closes the POI dialog.
 */
package com.velbevik.view.trip.detail;

import android.view.View;

import com.velbevik.view.fragment.dialog.MessageDialog;
import com.tahiti.R;

final class PoiDeleteClickListener implements View.OnClickListener{
    private final PoiDialog.PoiLoadCallback poiLoadCallback;

    public PoiDeleteClickListener(PoiDialog.PoiLoadCallback poiLoadCallback) {
        this.poiLoadCallback = poiLoadCallback;
    }

    @Override
    public final void onClick(View v) {
        // The visit id goes along as the data string, and the POI dialog's fragment manager
        // presents the question before that dialog is dismissed.
        MessageDialog.presentAutoDismiss(poiLoadCallback.poiDialog.getString(R.string.OK), poiLoadCallback.poiDialog.getString(R.string.NO), poiLoadCallback.poiDialog.getString(R.string.Do_you_want_to_delete_this_visit_from_your_trip__), poiLoadCallback.poiDialog.visitId + "", poiLoadCallback.poiDialog.getFragmentManager());
        poiLoadCallback.poiDialog.dismiss();
    }

}
