/*
 * Closes the document viewer dialog it was built with by calling dismiss on it when the back view
 * is clicked.
 */
package com.velbevik.view.fragment.document;

import android.view.View;

final class ViewerDialogDismissListener implements View.OnClickListener {

    public ViewerDialogDismissListener(DocumentViewerDialog docDialog) {
        this.dialog = docDialog;
    }

    private final DocumentViewerDialog dialog;

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }
}
