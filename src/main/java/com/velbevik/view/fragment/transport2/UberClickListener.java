/*
 * Handles a tap on uberButton by reporting mode 4 to the parent fragment if it implements
 * TransportModeListener, or else to the activity; it stores no setting and changes no other
 * button.
 */
package com.velbevik.view.fragment.transport2;

import android.view.View;

final class UberClickListener implements View.OnClickListener {
    private final TransportModeFragment owner;

    public void onClick(View view) {
        if (owner.getParentFragment() instanceof TransportModeFragment.TransportModeListener) {
            ((TransportModeFragment.TransportModeListener) this.owner.getParentFragment()).onModeSelected(4);
        } else if (this.owner.getActivity() instanceof TransportModeFragment.TransportModeListener) {
            ((TransportModeFragment.TransportModeListener) this.owner.getActivity()).onModeSelected(4);
        }
    }

        public UberClickListener(TransportModeFragment owner) {

        this.owner = owner;

    }
}
