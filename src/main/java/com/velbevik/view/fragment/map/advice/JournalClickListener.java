/*
 * Provides one shared click listener with an empty handler, set on the journal map's fragment
 * view.
 */
package com.velbevik.view.fragment.map.advice;

import android.view.View;

final class JournalClickListener implements View.OnClickListener {

    public static final JournalClickListener INSTANCE = new JournalClickListener();

    public JournalClickListener() {
        super();
    }

    @Override
    public final void onClick(View view) {

    }
}
