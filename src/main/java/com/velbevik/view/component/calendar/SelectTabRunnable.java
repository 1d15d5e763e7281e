/*
 * Selects a tab later, once TripDateCalendarLoadTask has posted it to the TabLayout, and does
 * nothing if the fragment's activity is already gone.
 */
package com.velbevik.view.component.calendar;

import com.google.android.material.tabs.TabLayout;

final class SelectTabRunnable implements Runnable {

    private final TripDateCalendarLoadTask owner;
    private final TabLayout.Tab tab;

    @Override
    public final void run() {
        TripDateCalendarLoadTask tabfr1 = this.owner;
        TabLayout.Tab tab = this.tab;
        // The post runs after onResult has returned, so the activity may have gone in between.
        if (!tabfr1.fragment.isActivityGone()) {
            tab.select();
        }
    }

    public SelectTabRunnable(TripDateCalendarLoadTask owner, TabLayout.Tab tab) {
        this.owner = owner;
        this.tab = tab;
    }
}
