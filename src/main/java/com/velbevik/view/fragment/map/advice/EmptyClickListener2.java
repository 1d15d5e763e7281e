package com.velbevik.view.fragment.map.advice;

import android.view.View;

/**
 * Shared stateless listener; assigning it makes a view clickable so it swallows taps.
 */
final class EmptyClickListener2 implements View.OnClickListener {
    public static final EmptyClickListener2 INSTANCE = new EmptyClickListener2();

    public EmptyClickListener2() {
    }

    @Override
    public void onClick(View v) {
        // Intentionally does nothing; the listener only makes the view consume clicks.
    }
}
