/*
 * Handles the search cancel button: it hides the button, clears the query, reports the loss of
 * focus to the fragment and hides the keyboard.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class CancelSearchListener implements View.OnClickListener {

    private final ApprovalTravelFragment fragment;
    private final View cancelButton;

    public CancelSearchListener(ApprovalTravelFragment fragment, View cancelButton) {
        this.fragment = fragment;
        this.cancelButton = cancelButton;
    }

    @Override
    public void onClick(View v) {
        cancelButton.setVisibility(View.GONE);
        fragment.searchEditText.setText("");
        fragment.onSearchFocusChanged(false);
        fragment.hideKeyboard();
    }
}
