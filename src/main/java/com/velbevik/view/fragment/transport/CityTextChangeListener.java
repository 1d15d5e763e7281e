/*
 * Forgets the chosen place when the city text becomes blank, then rechecks save state, so emptying
 * the city hides the details panel and disables validation.
 */
package com.velbevik.view.fragment.transport;

import android.text.Editable;

import com.velbevik.tools.CommonUtils;
import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;

final class CityTextChangeListener implements EditTextAutoCompleteTVMtrip.TextChangeListener {
  private final AccommodationSearchFragment owner;

  public CityTextChangeListener(AccommodationSearchFragment owner) {
    this.owner = owner;
  }

  @Override
  public final void onEditableChanged(Editable editable) {
    if (CommonUtils.isBlank(editable)) {
      owner.cityField.setTag(null);
    }
    owner.updateSaveState();
  }
}
