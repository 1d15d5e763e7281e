package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

/**
 * Dismisses the owner's dialog on any button. The button
 * index is ignored.
 */
final class DismissClickListener implements DialogInterface.OnClickListener {

    private final DateSelectionDialog owner;

    public DismissClickListener(DateSelectionDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        owner.dismiss();
    }
}
