/*
 * Click handler for the publish button: it forwards each tap to the row callbacks' onPublish and
 * carries no row state.
 */
package com.velbevik.view.fragment.journal.adapter.viewholder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowActionListener;

final class PublishClickListener implements View.OnClickListener {
    private final RowActionListener callbacks;

    public PublishClickListener(RowActionListener callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public final void onClick(View view) {
        this.callbacks.onPublish();
    }
}
