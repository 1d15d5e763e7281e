/*
 * Handles a click on the direction row. It refuses while a download is running and otherwise
 * dismisses the POI dialog and asks the listener for directions to the visit.
 */
package com.velbevik.view.trip.detail;

import android.view.View;

import com.velbevik.dao.services.DownloadIntentService;
import com.velbevik.tools.TripHelper;
import com.tahiti.R;

final class PoiDirectionClickListener implements View.OnClickListener {
    private final PoiDialog.PoiLoadCallback poiLoadCallback;

    public PoiDirectionClickListener(PoiDialog.PoiLoadCallback poiLoadCallback) {
        this.poiLoadCallback = poiLoadCallback;
    }

    @Override
    public final void onClick(View v) {
        // While DownloadIntentService reports a download, the dialog stays open and only a long
        // toast is shown.
        if (DownloadIntentService.isDownloading(poiLoadCallback.poiDialog.getContext())) {
            TripHelper.showLongToastRes(R.string.Downloading_data, poiLoadCallback.poiDialog.getActivity());
        } else {
            // Here the dialog is dismissed before the listener is notified; the more-info and rate
            // listeners notify first. When neither the parent nor the activity is a listener, the
            // click only dismisses.
            poiLoadCallback.poiDialog.dismiss();

            if (poiLoadCallback.poiDialog.getParentFragment() instanceof PoiDialog.PoiDialogListener) {
                ((PoiDialog.PoiDialogListener) poiLoadCallback.poiDialog.getParentFragment()).onDirectionRequested(poiLoadCallback.poiDialog.visitId);
            } else if (poiLoadCallback.poiDialog.getActivity() instanceof PoiDialog.PoiDialogListener) {
                ((PoiDialog.PoiDialogListener) poiLoadCallback.poiDialog.getActivity()).onDirectionRequested(poiLoadCallback.poiDialog.visitId);
            }
        }
    }
}
