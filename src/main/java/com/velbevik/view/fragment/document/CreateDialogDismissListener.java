/*
 * Closes the document-creation dialog it was built with by calling dismiss on it when its view is
 * clicked.
 */
package com.velbevik.view.fragment.document;

import android.view.View;

final class CreateDialogDismissListener implements View.OnClickListener {

    public CreateDialogDismissListener(DocumentCreateDialog docDialog) {
        this.dialog = docDialog;
    }

    private final DocumentCreateDialog dialog;

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }
}
