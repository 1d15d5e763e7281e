/*
 * Adapts the generic item-selection callback to ReportPoiErrorDialog, casting each selected item
 * to ItemInfo and forwarding it to the dialog.
 */
package com.velbevik.view.fragment.poi;

import com.velbevik.view.fragment.recycler.adapter.ItemSelectedCallback;
import com.velbevik.view.item.ItemInfo;

final class ReportDialogListener implements ItemSelectedCallback {

    private final ReportPoiErrorDialog dialog;

    public ReportDialogListener(ReportPoiErrorDialog dialog) {

        this.dialog = dialog;
    }

    @Override
    public final void onItemSelected(Object item) {
        dialog.onItemSelected((ItemInfo) item);
    }
}
