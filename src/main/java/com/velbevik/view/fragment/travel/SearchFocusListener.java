/*
 * Shows the search cancel button only while the search field has focus, and passes each focus
 * change to the fragment, which hides the keyboard on loss and updates the search visibility
 * listener.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class SearchFocusListener implements View.OnFocusChangeListener {

    private final ApprovalTravelFragment fragment;
    private final View cancelButton;

    public SearchFocusListener(ApprovalTravelFragment fragment, View cancelButton) {
        this.fragment = fragment;
        this.cancelButton = cancelButton;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        cancelButton.setVisibility(hasFocus? View.VISIBLE : View.GONE);
        fragment.onSearchFocusChanged(hasFocus);
    }
}
