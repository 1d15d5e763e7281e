/*
 * Click handler for CancelButtonFragment: it keeps the fragment and, on each click, casts the
 * fragment's current activity to BaseMtripActivity and calls onBackPressed.
 */
package com.velbevik.view.fragment.button;

import android.view.View;

import com.velbevik.view.BaseMtripActivity;

final class CancelClickListener implements View.OnClickListener {

    private final CancelButtonFragment fragment;

    public CancelClickListener(CancelButtonFragment buttonFragment) {
        fragment = buttonFragment;
    }

	@Override
    public final void onClick(View view) {
        ((BaseMtripActivity) fragment.getActivity()).onBackPressed();
    }
}
