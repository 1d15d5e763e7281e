/*
 * Click handler that calls requestLocation on the TransportInfoDialog it holds, using the same
 * fixed set of arguments on every tap.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {

    private final TransportInfoDialog fragment;

    public RefreshClickListener(TransportInfoDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.requestLocation(305, true, false, true);
    }
}
