/*
 * Starts the camera for the fragment with request code 84, which
 * FullScreenPictureFragment.onActivityResult turns into an onIntentResult call with the camera
 * image URI.
 */
package com.velbevik.view.fragment.note;

import android.view.View;

import com.velbevik.ActivityNavigator;

final class TakePictureClickListener implements View.OnClickListener {
    
    private final FullScreenPictureFragment fragment;

    public TakePictureClickListener(FullScreenPictureFragment fragment) {
        this.fragment = fragment;
    }

	@Override
    public final void onClick(View view) {
		ActivityNavigator.takePhoto(84, fragment);
    }
}
