/*
 * Clears the search field; the fragment's text watcher then empties the query and rebinds, so
 * every row shows again.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class ClearSearchListener implements View.OnClickListener {

    private final ApprovalTravelFragment fragment;

    public ClearSearchListener(ApprovalTravelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.searchEditText
                .setText("");
    }
}
