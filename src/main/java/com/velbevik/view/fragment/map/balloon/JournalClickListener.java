/*
 * Click handler that JournalMapFragment sets on its root view; it keeps the fragment given to its
 * constructor, but its click handler takes no action.
 */
package com.velbevik.view.fragment.map.balloon;

import android.view.View;

final class JournalClickListener implements
        android.view.View.OnClickListener {

    private final JournalMapFragment fragment;
    public JournalClickListener(JournalMapFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // the click is consumed without any action
    }
}
