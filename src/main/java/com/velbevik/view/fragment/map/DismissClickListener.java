/*
 * Click listener that dismisses the LocatePositionDialog passed to its constructor.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {

    private final LocatePositionDialog owner;

    public DismissClickListener(LocatePositionDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.dismiss();
    }

}
