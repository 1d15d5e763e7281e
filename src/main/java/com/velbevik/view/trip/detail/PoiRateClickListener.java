package com.velbevik.view.trip.detail;

import android.view.View;

/**
 * Sends a rate request for the POI dialog's visit to the parent fragment or the activity, then
 * dismisses the dialog.
 */
final class PoiRateClickListener implements View.OnClickListener{
    private final PoiDialog poiDialog;

    public PoiRateClickListener(PoiDialog poiDialog) {
        this.poiDialog = poiDialog;
    }

    @Override
    public final void onClick(View v) {
        // Only visitId is passed on; the dialog closes even when no listener is found.
        if (poiDialog.getParentFragment() instanceof PoiDialog.PoiDialogListener) {
            ((PoiDialog.PoiDialogListener) poiDialog.getParentFragment()).onRateIt(poiDialog.visitId);
        } else if (poiDialog.getActivity() instanceof PoiDialog.PoiDialogListener) {
            ((PoiDialog.PoiDialogListener) poiDialog.getActivity()).onRateIt(poiDialog.visitId);
        }
        poiDialog.dismiss();
    }
}
