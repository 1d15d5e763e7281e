/*
 * Toggles the document list's edit mode on click, or shows the travelers-only message instead when
 * the travel is locked.
 */
package com.velbevik.view.fragment.document;

import android.view.View;

import com.velbevik.view.travel.TravelHelper;

final class EditClickListener implements View.OnClickListener {
  private final DocumentListDialogFragment fragment;

  public EditClickListener(final DocumentListDialogFragment documentListDialogFragment) {
    this.fragment = documentListDialogFragment;
  }

  @Override
  public final void onClick(final View v) {
    if (fragment.isLockedTravel) {
      TravelHelper.showTravelersOnlyMessage(fragment.getActivity());
    } else {
      final DocumentListDialogFragment documentListDialogFragment = fragment;
      // setEditMode also rebinds the rows and shows or hides the FAB menu.
      documentListDialogFragment.setEditMode(!documentListDialogFragment.isEditing);
    }
  }
}
