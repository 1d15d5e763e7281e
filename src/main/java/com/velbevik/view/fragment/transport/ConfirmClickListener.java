package com.velbevik.view.fragment.transport;

import android.view.View;

/**
 * Holds the fragment so that clearArrivalPlace can act on it when clicked.
 */
final class ConfirmClickListener implements View.OnClickListener {
    private final AddTransportFragment fragment;

    public ConfirmClickListener(AddTransportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.clearArrivalPlace();
    }
}
