package com.velbevik.view.trip.detail;

import android.view.View;

/**
 * Sends a more-info request for the POI dialog's visit to the listener, then dismisses the dialog.
 */
final class PoiMoreInfoClickListener implements View.OnClickListener{
    private final PoiDialog poiDialog;

    public PoiMoreInfoClickListener(PoiDialog poiDialog) {
        this.poiDialog = poiDialog;
    }

    @Override
    public final void onClick(View v) {
        // Passes visitId, subjectId and poiPosition, each -1 if its argument was missing, and the
        // dialog is dismissed even when no listener exists.
        if (poiDialog.getParentFragment() instanceof PoiDialog.PoiDialogListener) {
            ((PoiDialog.PoiDialogListener) poiDialog.getParentFragment()).onMoreInfo(poiDialog.visitId, poiDialog.subjectId, poiDialog.poiPosition);
        } else if (poiDialog.getActivity() instanceof PoiDialog.PoiDialogListener) {
            ((PoiDialog.PoiDialogListener) poiDialog.getActivity()).onMoreInfo(poiDialog.visitId, poiDialog.subjectId, poiDialog.poiPosition);
        }
        poiDialog.dismiss();
    }
}
