/*
 * Click handler for the city field: when the field holds non-blank text, it re-runs the owning
 * fragment's city search with that text; otherwise it does nothing.
 */
package com.velbevik.view.fragment.search;

import android.view.View;

import com.velbevik.tools.TextUtils2;

final class CitySearchClickListener implements View.OnClickListener {
    private final SkSearchFragment owner;

    public CitySearchClickListener(SkSearchFragment owner) {
        this.owner = owner;
    }

    public final void onClick(View view) {
        if (!TextUtils2.isBlank(owner.cityEditText.getText().toString())) {
            owner.searchCity(owner.cityEditText.getText().toString());
        }
    }
}
