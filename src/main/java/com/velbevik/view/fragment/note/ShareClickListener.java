/*
 * Opens the share dialog for the current picture when the fragment reports that it has that file.
 * Otherwise it shows a "No Pictures" message through the host activity.
 */
package com.velbevik.view.fragment.note;

import android.view.View;

import com.velbevik.ActivityNavigator;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.dialog.ShareDialogFragment;
import com.tahiti.R;

final class ShareClickListener implements View.OnClickListener {
    
    private final FullScreenPictureFragment fragment;

    public ShareClickListener(FullScreenPictureFragment fragment) {
        this.fragment = fragment;
    }

	@Override
    public final void onClick(View view) {
		
		// hasPicture is the concrete fragment's own check, so what counts as present depends on
		// the subclass.
		if(fragment.hasPicture(fragment.pictureNavigator.getCurrent())) {
			ShareDialogFragment.showDialog(fragment.getChildFragmentManager());
		} else {
			ActivityNavigator.showOkMessage(fragment.getString(R.string.No_Pictures), (BaseMtripActivity) fragment.getActivity());
		}
    }
}
