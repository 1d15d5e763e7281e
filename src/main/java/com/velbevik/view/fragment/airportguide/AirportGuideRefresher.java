/*
 * Runnable behind the guide fragment's refresher task. On each run, unless the activity is gone,
 * it posts loadFlightInfo to the UI thread because that method updates views.
 */
package com.velbevik.view.fragment.airportguide;

import androidx.fragment.app.FragmentActivity;

import java.util.TimerTask;

final class AirportGuideRefresher implements Runnable {
    private final AirportGuideFragment fragment;

    public AirportGuideRefresher(final AirportGuideFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {

        if (fragment.isActivityGone()) {
            return;
        }

        final FragmentActivity activity = fragment.getActivity();

        if (activity != null) {
            // The TimerTask here serves only as a Runnable.
            activity.runOnUiThread(new TimerTask() {
                @Override
                public final void run() {
                    fragment.loadFlightInfo();
                }
            });
        }
    }
}
