/*
 * Click listener that does nothing; its shared instance lets a view take clicks without any effect
 * following.
 */
package com.velbevik.view.fragment.map.advice;

import android.view.View;

final class EmptyClickListener implements View.OnClickListener {

    public static final EmptyClickListener instance = new EmptyClickListener();

    public EmptyClickListener() {
    }

    @Override
    public final void onClick(View v) {
        /* No-op */
    }
}
