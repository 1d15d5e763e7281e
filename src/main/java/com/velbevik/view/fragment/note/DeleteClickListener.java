/*
 * Asks the user to confirm deleting the shown picture, using a cancel/OK dialog placed in the
 * fragment's child fragment manager.
 */
package com.velbevik.view.fragment.note;

import android.view.View;

import com.velbevik.ActivityNavigator;
import com.tahiti.R;

final class DeleteClickListener implements View.OnClickListener {
    
    private final FullScreenPictureFragment fragment;

    public DeleteClickListener(FullScreenPictureFragment fragment) {
        this.fragment = fragment;
    }

	@Override
    public final void onClick(View view) {
		// The dialog is keyed by the same string id that FullScreenPictureFragment.logError
		// branches on to carry out the deletion and move to a neighbouring picture.
		ActivityNavigator.showCancelOkDialogWithContext(R.string.Are_you_sure_to_delete_this_picture, 
				fragment.getString(R.string.Delete), 
				fragment.getString(R.string.Are_you_sure_to_delete_this_picture), 
				fragment.getChildFragmentManager(),
				fragment.getContext());
    }
    
}
