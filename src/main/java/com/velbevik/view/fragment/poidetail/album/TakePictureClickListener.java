/*
 * Starts adding a picture to the point of interest. When connected, it offers a choice of photo
 * source if the device has a camera, and otherwise opens the image picker.
 */
package com.velbevik.view.fragment.poidetail.album;

import android.view.View;

import com.velbevik.ActivityNavigator;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;

final class TakePictureClickListener implements View.OnClickListener{
	
	private final PoiPhotoFragment fragment;
	

	public TakePictureClickListener(PoiPhotoFragment fragment) {
		super();
		this.fragment = fragment;
	}




	@Override
	public final void onClick(View v) {
		// Without a connection the tap does nothing; the source choice returns through
		// PoiPhotoFragment.onPhotoSourceChosen.
		if (((BaseMtripActivity)fragment.getActivity()).checkConnected()) {
			if(CommonUtils.hasCamera(fragment.getContext())){
				PhotoSourceDialog.showPhotoSourcePicker(
						fragment.getChildFragmentManager(), false, false);
			} else {
				ActivityNavigator.openImagePicker(false, fragment);
			}
		}
	}
}
