/*
 * Fits the map to the bounding box of a list of advices, padded so the direction gallery does not
 * cover it; nothing happens once the gallery or the activity is gone.
 */
package com.velbevik.view.fragment.map.advice;

import com.velbevik.osm.bounds.BoundingBox;

import java.util.List;

final class BoundsFitTask implements Runnable {
    private final RoutingMapFragment.AdviceListener outer;
    private final List points;

    public BoundsFitTask(RoutingMapFragment.AdviceListener outer, List points) {
        this.outer = outer;
        this.points = points;
    }

    @Override
    public final void run() {
        RoutingMapFragment.AdviceListener outer = this.outer;
        List points = this.points;
        if (outer.fragment.directionGallery != null && !outer.fragment.isActivityGone()) {
            // At least 160: an unmeasured gallery (height 0) gives 80 + 80, a 200-pixel one gives
            // 280.
            int padding = Math.max(outer.fragment.directionGallery.getMeasuredHeight(), 80) + 80;
            outer.fragment.fitBoundingBox(BoundingBox.boundingBoxOfAdvices(points), padding, padding);
        }
    }
}
