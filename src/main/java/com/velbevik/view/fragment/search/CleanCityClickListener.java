/*
 * Click handler for the clear-city button. It drops the chosen city result and its text, shows all
 * three field rows, hides the clear and search buttons, then resets the street and house fields
 * and refocuses the city field.
 */
package com.velbevik.view.fragment.search;

import android.view.View;

import com.velbevik.tools.ViewUtils;

final class CleanCityClickListener implements View.OnClickListener {
    private final SkSearchFragment owner;

    public CleanCityClickListener(SkSearchFragment owner) {
        this.owner = owner;
    }

    public final void onClick(View view) {
        // The tag is cleared before the text, so the city watcher's searchCity call sees blank
        // input and only hides the clear button.
        owner.cityEditText.setTag(null);
        owner.cityEditText.setText("");
        owner.streetLayout.setVisibility(View.VISIBLE);
        owner.cityLayout.setVisibility(View.VISIBLE);
        owner.houseLayout.setVisibility(View.VISIBLE);
        owner.cleanCityButton.setVisibility(View.INVISIBLE);
        owner.searchButton.setVisibility(View.GONE);
        owner.resetStreetFields();
        owner.resetHouseNumberFields();
        ViewUtils.focusEditText(owner.cityEditText);
    }
}
