/*
 * Opens the selection filter dialog, hosted in the approval fragment's child fragment manager,
 * when the filter label is tapped.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.view.fragment.travel.selection.SelectionFragment;

final class FilterClickListener implements View.OnClickListener {

    private final ApprovalTravelFragment fragment;

    public FilterClickListener(ApprovalTravelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        SelectionFragment.showSelectionDialog(fragment.getChildFragmentManager());
    }
}
