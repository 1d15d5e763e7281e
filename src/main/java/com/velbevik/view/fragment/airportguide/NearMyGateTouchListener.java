/*
 * On each touch of the near-gate toggle, clears the first session flag and sets the second to the
 * opposite of the saved near-gate setting, then has the fragment reload and notify its parent map.
 */
package com.velbevik.view.fragment.airportguide;

import android.view.MotionEvent;
import android.view.View;

import com.velbevik.tools.AppSettings;

final class NearMyGateTouchListener implements View.OnTouchListener
{

    private final AirportGuideListFragment guideListFragment;

    public NearMyGateTouchListener(final AirportGuideListFragment guideListFragment)
    {
        this.guideListFragment = guideListFragment;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event)
    {
        guideListFragment.session.putBoolean("distance_unit_key2", false);
        guideListFragment.session.putBoolean("distance_unit_key3", !AppSettings.isNearMyGateSorting(guideListFragment.getContext()));
        guideListFragment.notifyParentMap();

        // Consuming each event keeps the ToggleButton's own click toggling from running.
        return true;
    }
}
