/*
 * Click listener whose shared instance forwards every click to the static
 * SkobblerMapFragment.dismiss call, ignoring the clicked view.
 */
package com.velbevik.view.fragment.map.advice;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {

    public static final DismissClickListener instance = new DismissClickListener();

    public DismissClickListener() {
    }

    @Override
    public final void onClick(View v) {
        SkobblerMapFragment.dismiss();
    }
}
