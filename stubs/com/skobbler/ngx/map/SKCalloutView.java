// Stand-in for SKCalloutView of the SKMaps SDK: the bubble shown over a point of the map.
package com.skobbler.ngx.map;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;

import com.skobbler.ngx.SKCoordinate;

/**
 * A view shown with its bottom centre over a point of the map, raised by the vertical offset.
 */
public class SKCalloutView extends FrameLayout {
    private final SKMapSurfaceView mapSurfaceView;
    private SKCoordinate location;
    private float verticalOffsetDp;

    SKCalloutView(Context context, SKMapSurfaceView mapSurfaceView) {
        super(context);
        this.mapSurfaceView = mapSurfaceView;
    }

    /** Shows the view as the callout's content. */
    public void setCustomView(View view) {
        removeAllViews();
        addView(view);
    }

    /** Raises the callout above its point, in dp. */
    public void setVerticalOffset(float offsetDp) {
        verticalOffsetDp = offsetDp;
        place();
    }

    /** Shows the callout over the location (at once: the stand-in does not animate). */
    public void showAtLocation(SKCoordinate location, boolean animate) {
        this.location = location;
        setVisibility(VISIBLE);
        place();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        place();
    }

    void place() {
        if (location == null) {
            return;
        }
        PointF pixel = mapSurfaceView.pixelOf(location);
        setX(pixel.x - getWidth() / 2f);
        setY(pixel.y - getHeight() - verticalOffsetDp * getResources().getDisplayMetrics().density);
    }
}
