/*
 * Closes the tour list: it dismisses the parent fragment when that is a DialogFragment, otherwise
 * it sends a back press to the hosting activity.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.velbevik.view.BaseMtripActivity;

final class TourBackClickListener implements View.OnClickListener {

	private final TourListFragment fragment;
	
	public TourBackClickListener(TourListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View aV) {
		if (this.fragment.getParentFragment() instanceof DialogFragment) {
			((DialogFragment) this.fragment.getParentFragment()).dismiss();
		} else {
			((BaseMtripActivity) this.fragment.getActivity()).onBackPressed();
		}
	}

}
