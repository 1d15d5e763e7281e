package com.velbevik.view.fragment.transport;

import android.view.View;

/**
 * Holds the fragment so that clearDeparturePlace can act on it when clicked.
 */
final class CancelClickListener implements View.OnClickListener {
    private final AddTransportFragment fragment;

    public CancelClickListener(AddTransportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.clearDeparturePlace();
    }
}
