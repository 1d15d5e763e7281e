/*
 * Applies a fresh list of route advices to the routing screen. It pushes the cached location to
 * the positioner and deletes the previous advice marker. Then, only while the direction gallery
 * exists and the activity is present, it shows the panels, sets the time text, binds the advices
 * and marks the selected one on the map. A saved banner position applies to one update and is
 * reset afterwards.
 */
package com.velbevik.view.fragment.map.advice;

import android.location.Location;
import android.view.View;

import com.velbevik.location2.LocationCache;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.ViewUtils;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.positioner.SKPositionerManager;
import com.skobbler.ngx.routing.SKRouteAdvice;

import java.util.List;

final class AdviceUpdateTask implements Runnable {
    private final RoutingMapFragment.AdviceListener outer;
    private final int distance;
    private final List advices;

    public AdviceUpdateTask(RoutingMapFragment.AdviceListener outer, int distance, List advices) {
        this.outer = outer;
        this.distance = distance;
        this.advices = advices;
    }

    @Override
    public final void run() {
        RoutingMapFragment.AdviceListener outer = this.outer;
        int distance = this.distance;
        List advices = this.advices;
        Location mostRecentLocation = LocationCache.getInstance().getRecentLocation();
        if (mostRecentLocation != null) {
            // With no cached location this report is skipped and the rest still runs.
            SKPositionerManager.getInstance().reportNewGPSPosition(new SKPosition(mostRecentLocation));
        }

        // Deleted even when the UI is gone; the replacement marker below reuses this id.
        outer.fragment.map.getMapSurfaceView().deleteAnnotation(-2147483647);
        if (outer.fragment.directionGallery != null) {
            if (!outer.fragment.isActivityGone()) {
                outer.fragment.directionGallery.setVisibility(View.VISIBLE);
                outer.fragment.destinationInfo.setVisibility(View.VISIBLE);
                // Values up to 90 are formatted as minutes, e.g. 45; 91 or more blanks the field.
                if (distance > 90) {
                    outer.fragment.estimatedTimeView.setText("");
                } else {
                    outer.fragment.estimatedTimeView.setText(LocalDateFormats.formatMinutes(distance, true, outer.fragment.getContext()));
                }

                ++outer.fragment.routeIndex;
                SKRouteAdvice advice;
                SKCoordinate adviceCoordinate;
                if (advices != null && !advices.isEmpty()) {
                    outer.fragment.directionGallery.setAdapter(outer.fragment.new RouteAdviceAdapter(advices));
                    // The saved position is used only when it is non-negative and below the
                    // adapter count; with 3 advices, 2 is kept while 3 falls back to the first
                    // advice.
                    if (outer.fragment.savedBannerPosition >= 0 && outer.fragment.directionGallery.getAdapter() != null && outer.fragment.directionGallery.getAdapter().getCount() > outer.fragment.savedBannerPosition) {
                        outer.fragment.directionGallery.setCurrentItem(outer.fragment.savedBannerPosition);
                        advice = (SKRouteAdvice)advices.get(outer.fragment.savedBannerPosition);
                        if (advice != null) {
                            adviceCoordinate = advice.getAdvicePosition();
                            outer.fragment.map.addAnnotation(ViewUtils.createLocationMarker(-2147483647, adviceCoordinate.getLatitude(), adviceCoordinate.getLongitude(), outer.fragment.getContext()));
                        }
                    } else {
                        advice = (SKRouteAdvice)advices.get(0);
                        // A null first advice leaves no marker and the current item unchanged.
                        if (advice != null) {
                            adviceCoordinate = advice.getAdvicePosition();
                            outer.fragment.map.addAnnotation(ViewUtils.createLocationMarker(-2147483647, adviceCoordinate.getLatitude(), adviceCoordinate.getLongitude(), outer.fragment.getContext()));
                            outer.fragment.directionGallery.setCurrentItem(0);
                        }
                    }
                } else {
                    // An empty or null list clears the gallery, and no marker is re-added.
                    outer.fragment.directionGallery.setAdapter(null);
                }

                // Reset even when the saved position was out of range.
                RoutingMapFragment.resetSavedBannerPosition(outer.fragment);
            }
        }

    }
}
