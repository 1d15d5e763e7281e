/*
 * Guide list fragment whose back button closes the fragment through BackClickListener; the wiring
 * is skipped while the fragment has no view.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

import com.tahiti.R;

public class GuideBrowserBackListFragment extends GuideBrowserListFragment {
    @Override
    protected final void setupBackButton() {
        View view = getView();
        if (view == null) {
            return;
        }
        view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
    }
}
