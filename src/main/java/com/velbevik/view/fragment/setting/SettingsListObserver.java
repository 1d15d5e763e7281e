/*
 * Observes the menu LiveData. Each emitted value is cast to a list of Article, and a new
 * SettingsListAdapter built on it is set on the dialog's list.
 */
package com.velbevik.view.fragment.setting;

import androidx.lifecycle.Observer;

import com.velbevik.poi.Article;

import java.util.ArrayList;

final class SettingsListObserver implements Observer {
    private final SettingsListDialog dialog;

    public SettingsListObserver(final SettingsListDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onChanged(final Object data) {
        final ArrayList<Article> items = (ArrayList<Article>) data;

        // A null or empty list, a released list view or a gone activity leaves the current adapter
        // in place.
        if (dialog.recyclerView != null && items != null && !items.isEmpty() && !dialog.isActivityGone()) {
            dialog.recyclerView.setAdapter(dialog.new SettingsListAdapter(items, (byte) 0));
        }
    }
}
