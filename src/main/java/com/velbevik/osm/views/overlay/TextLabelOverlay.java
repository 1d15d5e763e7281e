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
 * Overlay encapsulating a single GeoPoint associated to a drawable and a text label.
 *
 * @param <T> covariant type to allow reference on any implementation of GeoPoint
 */
public abstract class TextLabelOverlay<T extends GeoPoint> extends ItemOverlay<T> {

    // to retrieve sizing of the label bounds during drawText
    final Rect textBounds = new Rect();
    //  ============  member variables
    private Paint paint = new Paint();

    private void initPaint() {
        paint.setFakeBoldText(true);
        // getTextSize is called from the constructor. An override runs before the subclass's own
        // fields are set and must not depend on them.
        paint.setTextSize(getTextSize());
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
    }

    public TextLabelOverlay(final T __item) {
        super(__item);
        initPaint();
    }

    //  ============  drawing

    @Override
    public final synchronized boolean draw(byte drawZoomLevel, Canvas canvas, PointD topLeftPoint) {
        final Drawable drawable = getDrawable2(item);
        // getLabel below must not return null; its length is read without a check.
        if (item == null || drawable == null) return false;
        // retrieve viewable proper rectangle
        int left, right, top, bottom;
        int drawX = (int) (MercatorProjection.longitudeToPixelX(item.getLongitude(), drawZoomLevel) - topLeftPoint.x);
        int drawY = (int) (MercatorProjection.latitudeToPixelY(item.getLatitude(), drawZoomLevel) - topLeftPoint.y);
        left   = drawX; right  = drawX;
        top    = drawY; bottom = drawY;
        //
        Rect bounds = drawable.copyBounds();
        left += bounds.left; right += bounds.right; top += bounds.top; bottom += bounds.bottom;
        // 0 viewable
        boolean isViewable = intersectsCanvas(canvas, left, top, right, bottom);
        if(!isViewable) return false;
        // draw
        drawable.setBounds(left,top,right,bottom);
        drawable.draw(canvas);
        // draw text
        String label  = getLabel();
        paint.getTextBounds(label, 0, label.length(), textBounds);
        // Centers the label on the icon. Example: intrinsic width 33, textBounds.right 20 gives x
        // = left + 16 - 10.
        int width  = drawable.getIntrinsicWidth()-1;
        int height = drawable.getIntrinsicHeight();
        int x = left+width/2 - textBounds.right /2;
        // y is the text baseline. Example: icon height 40, text height 14 gives y = top + 27.
        int y = top +height/2+textBounds.height()/2;
        canvas.drawText(label, x, y, paint);
        // reset bounds
        drawable.setBounds(bounds);
        return true;
    }


    public float getTextSize() {
        return 20f;
    }
    // abstract methods

    /**@return String to draw on the canvas. */
    public abstract String getLabel();
}
