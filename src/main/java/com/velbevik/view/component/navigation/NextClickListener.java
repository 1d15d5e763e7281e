/*
 * Forwards every click on the view it is attached to to the navigator's moveToNext, whichever view
 * that is.
 */
package com.velbevik.view.component.navigation;

import android.view.View;

final class NextClickListener implements View.OnClickListener
{
    private final SequenceNavigator navigator;

    public NextClickListener(SequenceNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public final void onClick(View view) {
        navigator.moveToNext();
    }
}
