/*
 * On each touch of the around-me toggle, sets the first session flag to the opposite of the saved
 * around-me setting and clears the second, then has the fragment reload and notify its parent map.
 */
package com.velbevik.view.fragment.airportguide;

import android.view.MotionEvent;
import android.view.View;

import com.velbevik.tools.AppSettings;

final class AroundMeTouchListener implements View.OnTouchListener
{

    private final AirportGuideListFragment guideListFragment;

    public AroundMeTouchListener(final AirportGuideListFragment guideListFragment)
    {
        this.guideListFragment = guideListFragment;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event)
    {
        guideListFragment.session.putBoolean("distance_unit_key2", !AppSettings.isAroundMeSorting(guideListFragment.getContext()));
        guideListFragment.session.putBoolean("distance_unit_key3", false);
        guideListFragment.notifyParentMap();

        // Returning true consumes every event, down and up alike, so the button's own click
        // handling does not run.
        return true;
    }
}
