/*
 * Starts adding a document from a FAB menu item. After the Internet check and the locked-travel
 * check, the clicked item opens the album picker, the document picker or the camera, with the
 * fragment passed along as the caller.
 */
package com.velbevik.view.fragment.document;

import android.view.View;

import com.velbevik.ActivityNavigator;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.FabMenu;
import com.velbevik.view.travel.TravelHelper;
import com.tahiti.R;

final class FabClickListener implements FabMenu.FabMenuItemListener {
  private final DocumentListDialogFragment fragment;

  public FabClickListener(final DocumentListDialogFragment documentListDialogFragment) {
    this.fragment = documentListDialogFragment;
  }

  @Override
  public final void onItemClicked(final View sender) {
    if (((BaseMtripActivity) fragment.getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
      if (fragment.isLockedTravel) {
        TravelHelper.showTravelersOnlyMessage(fragment.getActivity());
      } else {
        // The title and the layout of each item act alike, and any other id does nothing.
        switch (sender.getId()) {
          case R.id.fabFromAlbumLL:
          case R.id.fabFromAlbumTitleTV:
            ActivityNavigator.openImagePicker(false, fragment);
            break;

          case R.id.fabImportDocLL:
          case R.id.fabImportDocTitleTV:
            ActivityNavigator.requestDocumentPicker(fragment);
            break;

          case R.id.fabTakePhotoLL:
          case R.id.fabTakePhotoTitleTV:
            // Code 84 is the one onActivityResult reads as a camera result.
            ActivityNavigator.takePhoto(84, fragment);
            break;
        }
      }
    }
  }
}
