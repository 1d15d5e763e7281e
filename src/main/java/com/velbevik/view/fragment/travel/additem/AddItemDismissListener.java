/*
 * Click listener that dismisses the AddItemDialog it was built with, wired to that dialog's back
 * button.
 */
package com.velbevik.view.fragment.travel.additem;

import android.view.View;

final class AddItemDismissListener implements View.OnClickListener {
    private final AddItemDialog fragment;

    public AddItemDismissListener(final AddItemDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        fragment.dismiss();
    }

}
