/*
 * Closes the delete-data screen by dismissing the fragment given at construction; it ignores which
 * view was clicked and deletes nothing itself.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

/**
 * Back-button handler that dismisses its DeleteDataFragment.
 */
final class DeleteDataBackClickListener implements View.OnClickListener {
    private final DeleteDataFragment fragment;

    public DeleteDataBackClickListener(final DeleteDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        fragment.dismiss();
    }
}
