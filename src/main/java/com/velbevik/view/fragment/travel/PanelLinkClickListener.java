/*
 * Click handler that passes its stored text and the clicked view to the static
 * PrivateFlightDialogFragment.callPhone on every click.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class PanelLinkClickListener implements View.OnClickListener {
    private final String text;

    public PanelLinkClickListener(String text) {
        this.text = text;
    }

    @Override
    public final void onClick(View v) {
        PrivateFlightDialogFragment.callPhone(text, v);
    }
}
