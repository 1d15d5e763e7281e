/*
 * Draws an item's drawable anchored at the item's projected point and skips it when the resulting
 * rectangle lies wholly off the canvas. draw is final and synchronized, so subclasses supply only
 * getDrawable2. The text paint is set up in an instance initializer, which runs before the
 * constructor body.
 */
package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.mapsforge.geo.GeoPoint;
import org.mapsforge.geo.PointD;
import org.mapsforge.core.util.MercatorProjection;

/**
 * Overlay encapsulating a single GeoPoint associated to a drawable.
 *
 * @param <T> covariant type to allow reference on any implementation of GeoPoint
 */
public abstract class PaintedOverlay<T extends GeoPoint> extends ItemOverlay<T> {

    public PaintedOverlay(final T __item) {
        super(__item);
    }

    //  ============  member variables
    private Paint paint = new Paint();

    private void initPaint() {
        paint.setFakeBoldText(true);
        paint.setTextSize(20);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
    }
    { initPaint(); }

    //  ============  drawing

    @Override
    public final synchronized boolean draw(byte drawZoomLevel, Canvas canvas, PointD topLeftPoint) {
        final Drawable drawable = getDrawable2(item);
        if (item == null || drawable == null) return false;
        // retrieve viewable proper rectangle
        final double latitude = item.getLatitude();
        int left, right, top, bottom;
        int drawX = (int) (MercatorProjection.longitudeToPixelX(item.getLongitude(), drawZoomLevel) - topLeftPoint.x);
        int drawY = (int) (MercatorProjection.latitudeToPixelY(latitude,drawZoomLevel) - topLeftPoint.y);
        left   = drawX; right  = drawX;
        top    = drawY; bottom = drawY;
        Rect bounds = drawable.copyBounds();
        // The drawable's bounds are offsets from the anchor. Bounds (-10,-20,10,0) at canvas point
        // (50,80) give (40,60,60,80), which places the drawable centered just above the point.
        left += bounds.left; right += bounds.right; top += bounds.top; bottom += bounds.bottom;
        // 0 viewable
        boolean isViewable = intersectsCanvas(canvas, left, top, right, bottom);
        if(!isViewable) return false;
        // draw
        Rect rect = drawable.copyBounds();
        drawable.setBounds(left,top,right,bottom);
        drawable.draw(canvas);
        // The original offsets must be restored because later draws and the list overlay's tap
        // test read them as bounds relative to the anchor.
        drawable.setBounds(rect);// reset bounds
        return true;
    }




}
