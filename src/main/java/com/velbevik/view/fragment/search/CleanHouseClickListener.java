/*
 * Click handler for the clear-house button: it resets the house-number field and the result list,
 * then returns keyboard focus to that field.
 */
package com.velbevik.view.fragment.search;

import android.view.View;

import com.velbevik.tools.ViewUtils;

final class CleanHouseClickListener implements View.OnClickListener {
    private final SkSearchFragment owner;

    public CleanHouseClickListener(SkSearchFragment owner) {
        this.owner = owner;
    }

    public final void onClick(View view) {
        owner.resetHouseNumberFields();
        ViewUtils.focusEditText(owner.houseNumberEditText);
    }
}
