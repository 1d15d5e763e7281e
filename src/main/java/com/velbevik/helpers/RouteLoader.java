/*
 * Runs Picture.existsByFileName off the main thread, then routes the user. A match opens a detail
 * fragment with the request code. No match, with a connection, offers the photo source picker when
 * a camera exists, or the image picker otherwise. Message 145 is posted before the check, and its
 * argument form after.
 */
package com.velbevik.helpers;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.model.Picture;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;

public final class RouteLoader {
	public static void loadRouteAsync(final MtripBaseFragment fragment, final String fileName, final int requestCode, final DatabaseAccess databaseAccess) {
		AsyncRunner.runInBackground(new BackgroundTask() {
			@Override
			public void onPrepare() {
				// The loading indicator id 145 must match the one passed to postMessageWithArg below.
				super.onPrepare();
				((BaseMtripActivity) fragment.getActivity()).postEmptyMessage(145);
			}

			@Override
			public Object compute() throws Exception {
				return Picture.existsByFileName(fileName, databaseAccess);
			}

			@Override
			public void onResult(Object result) {
				final Boolean isUserJournalPicture = (Boolean) result;
				super.onResult(isUserJournalPicture);
				// Returns before any UI work when the activity is gone, which also skips the
				// closing 145 message.
				if (fragment.isActivityGone()) {
					return;
				}
				if (isUserJournalPicture) {
					ActivityNavigator.showDetailFragment(requestCode, fragment);
				} else if (((BaseMtripActivity) fragment.getActivity()).checkConnected()) {
					if (CommonUtils.hasCamera(fragment.getContext())) {
						PhotoSourceDialog.showPhotoSourcePicker(fragment.getChildFragmentManager(), false, false);
					} else {
						ActivityNavigator.openImagePicker(false, fragment);
					}
				}
				((BaseMtripActivity) fragment.getActivity()).postMessageWithArg(145);
			}
		});
	}
}
