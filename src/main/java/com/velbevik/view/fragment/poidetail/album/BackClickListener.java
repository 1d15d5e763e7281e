/*
 * Closes the photo viewer on back: it dismisses the parent fragment when that parent is a
 * DialogFragment, and otherwise asks the hosting activity to exit its flow.
 */
package com.velbevik.view.fragment.poidetail.album;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.velbevik.view.BaseMtripActivity;

final class BackClickListener implements View.OnClickListener{
	private final PoiPhotoFragment fragment;

	public BackClickListener(PoiPhotoFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		if(fragment.getParentFragment() instanceof DialogFragment){
			((DialogFragment)fragment.getParentFragment()).dismiss();
		} else {
			((BaseMtripActivity)fragment.getActivity()).exitFlow();
		}
		
	}
}
