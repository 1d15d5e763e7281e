/*
 * Opens the photo source picker when the empty document list is tapped, after the same Internet
 * and locked-travel checks that FabClickListener makes.
 */
package com.velbevik.view.fragment.document;

import android.view.View;

import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;
import com.velbevik.view.travel.TravelHelper;
import com.tahiti.R;

final class ImportClickListener implements View.OnClickListener {
  private final DocumentListDialogFragment fragment;

  public ImportClickListener(final DocumentListDialogFragment documentListDialogFragment) {
    this.fragment = documentListDialogFragment;
  }

  @Override
  public final void onClick(final View v) {
    if (((BaseMtripActivity) fragment.getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
      if (fragment.isLockedTravel) {
        TravelHelper.showTravelersOnlyMessage(fragment.getActivity());
      } else {
        // Shown as a child of the fragment, which implements PhotoSourceListener and handles the
        // choice in onPhotoSourceChosen.
        PhotoSourceDialog.showPhotoSourcePicker(this.fragment.getChildFragmentManager(), false, true);
      }
    }
  }
}
