/*
 * Click handler for the street field: when the field holds non-blank text, it re-runs the owning
 * fragment's street search with that text; otherwise it does nothing.
 */
package com.velbevik.view.fragment.search;

import android.view.View;

import com.velbevik.tools.TextUtils2;

final class StreetSearchClickListener implements View.OnClickListener {
    private final SkSearchFragment owner;

    public StreetSearchClickListener(SkSearchFragment owner) {
        this.owner = owner;
    }

    public final void onClick(View view) {
        if (!TextUtils2.isBlank(owner.streetEditText.getText().toString())) {
            owner.searchStreet(owner.streetEditText.getText().toString());
        }
    }
}
