/*
 * Opens the share dialog when the current picture's image file exists, and otherwise shows a "No
 * Pictures" message.
 */
package com.velbevik.view.fragment.poidetail.album;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.BitmapHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.dialog.ShareDialogFragment;
import com.tahiti.R;

final class ShareClickListener implements View.OnClickListener{
	
	private final PoiPhotoFragment fragment;
	public ShareClickListener(PoiPhotoFragment fragment) {
		super();
		this.fragment = fragment;
	}
	@Override
	public final void onClick(View v) {
		// The dialog is added to the fragment's child fragment manager, so it is tied to this
		// fragment's lifecycle.
		if (BitmapHelper.hasFile(fragment.photoAdapter.getCurrent(), fragment.getContext())) {
			ShareDialogFragment.showDialog(fragment.getChildFragmentManager());
		} else {
			ActivityNavigator.showOkMessage(fragment.getString(R.string.No_Pictures), (FragmentActivity) ((BaseMtripActivity) fragment.getActivity()) );
		}
	}

}
