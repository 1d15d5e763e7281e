/*
 * Handles the city field's clear button: it drops the chosen location, empties the detail fields
 * and rechecks save state, which then hides the panel.
 */
package com.velbevik.view.fragment.transport;

import android.view.View;

final class CleanButtonListener implements View.OnClickListener {
  private final AccommodationSearchFragment owner;

  public CleanButtonListener(AccommodationSearchFragment owner) {
    this.owner = owner;
  }

  @Override
  public final void onClick(View view) {
    owner.cityField.setTag(null);
    owner.addressField.clearText();
    owner.phoneField.clearText();
    owner.reservationField.clearText();
    owner.roomTypeField.clearText();
    owner.commentField.clearText();
    owner.updateSaveState();
  }
}
