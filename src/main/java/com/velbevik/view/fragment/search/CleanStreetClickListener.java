/*
 * Click handler for the clear-street button. House searches need a chosen street, so it resets
 * both the street and house fields, then refocuses the street field.
 */
package com.velbevik.view.fragment.search;

import android.view.View;

import com.velbevik.tools.ViewUtils;

final class CleanStreetClickListener implements View.OnClickListener {
    private final SkSearchFragment owner;

    public CleanStreetClickListener(SkSearchFragment owner) {
        this.owner = owner;
    }

    public final void onClick(View view) {
        owner.resetStreetFields();
        owner.resetHouseNumberFields();
        ViewUtils.focusEditText(owner.streetEditText);
    }
}
