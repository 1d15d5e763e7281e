/*
 * Asks the user to confirm deleting the shown picture; nothing is deleted here.
 */
package com.velbevik.view.fragment.poidetail.album;

import android.view.View;

import com.velbevik.ActivityNavigator;
import com.tahiti.R;

final class DeleteClickListener implements View.OnClickListener{
	
	private final PoiPhotoFragment fragment;
	
	


	public DeleteClickListener(PoiPhotoFragment fragment) {
		super();
		this.fragment = fragment;
	}




	@Override
	public final void onClick(View v) {
		// The delete-confirmation string resource is the dialog tag, and PoiPhotoFragment.logError
		// deletes the current picture under that same tag.
		ActivityNavigator.showCancelOkDialogWithContext(
				R.string.Are_you_sure_to_delete_this_picture,
				fragment.getString(R.string.Delete),
				fragment.getString(R.string.Are_you_sure_to_delete_this_picture), 
				fragment.getChildFragmentManager(), fragment.getContext());
	}

}
