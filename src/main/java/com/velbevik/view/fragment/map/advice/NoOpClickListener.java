/*
 * Do-nothing click listener; the shared INSTANCE lets a view swallow taps.
 */
package com.velbevik.view.fragment.map.advice;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener {
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();
    @Override
    public final void onClick(View v) {}
}
