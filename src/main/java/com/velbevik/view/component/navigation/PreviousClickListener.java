/*
 * Forwards every click on its view to the navigator's moveToPrevious; the clicked view itself is
 * ignored.
 */
package com.velbevik.view.component.navigation;

import android.view.View;

final class PreviousClickListener implements View.OnClickListener {
    private final SequenceNavigator<?> navigator;

    public PreviousClickListener(SequenceNavigator<?> navigator) {
        this.navigator = navigator;
    }

    @Override
    final public void onClick(View view) {
        navigator.moveToPrevious();
    }
}
