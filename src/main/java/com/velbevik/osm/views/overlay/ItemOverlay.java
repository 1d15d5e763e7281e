package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.mapsforge.geo.GeoPoint;
import org.mapsforge.geo.PointD;
import org.mapsforge.core.util.MercatorProjection;

/**
 * Overlay encapsulating GeoPoint associated to a drawable.
 *
 * @param <T> covariant type to allow reference on any implementation of GeoPoint
 */
public abstract class ItemOverlay<T extends GeoPoint> extends BaseOverlay {
    /**
     * Set in the constructor and cleared to null by clearItem; a null item draws nothing.
     */
    protected T item;

    public ItemOverlay (final T __item) {
    	this.item = __item;
	}

	// ==============  std methods
	
	@Override
	public boolean draw(byte drawZoomLevel, Canvas canvas, PointD topLeftPoint) {
		// getDrawable2 is called before the null check, so implementations can receive a null
		// item.
		Drawable markerDrawable =  getDrawable2(this.item);
		if (this.item==null || markerDrawable==null) return false;
		//
		final double latitude = this.item.getLatitude();
        int drawX = (int) (MercatorProjection.longitudeToPixelX(this.item.getLongitude(), drawZoomLevel) - topLeftPoint.x);
        int drawY = (int) (MercatorProjection.latitudeToPixelY(latitude,drawZoomLevel) - topLeftPoint.y);
        //
		// retrieve viewable proper rectangle
		int left,right,top,bottom;
			int left2   = drawX; int right2  = drawX;
			int top2    = drawY; int bottom2 = drawY;
		// The drawable's bounds are offsets from the item's pixel position, not absolute
		// coordinates.
		Rect bounds = markerDrawable.copyBounds();
		left = left2+bounds.left;   right  = right2+bounds.right;
		top  = top2 +bounds.top;    bottom = bottom2+bounds.bottom;
		// 0 viewable
        boolean isViewable = intersectsCanvas(canvas, left, top, right, bottom);
        if(!isViewable) return false;
		// draw
		Rect rect = markerDrawable.copyBounds();
		// The bounds become absolute only for this draw and are restored afterwards, so the next
		// call sees the offsets again.
		markerDrawable.setBounds(left,top,right,bottom);
		markerDrawable.draw(canvas);
		markerDrawable.setBounds(rect);// reset bounds
		return true;
	}

	protected static boolean intersectsCanvas(Canvas canvas, float left, float top, float right, float bottom) {
		// Edges are inclusive, so a rectangle touching the canvas border counts as visible.
		return (right >= 0 && left <= canvas.getWidth() && bottom >= 0 && top <= canvas.getHeight());
	}

	/**@return by default the item is assumed selectable.<br> You should override this method to manage selection behaviour. */
	public boolean isTappable() {
		return true;
	}

	@Override
	public boolean equals (Object o) {
		// Overlays compare by item. An overlay with a null item is never equal to anything, itself
		// included.
		if (this.item == null) return false;
		if (o instanceof ItemOverlay == false) return false;
		GeoPoint item2 = ((ItemOverlay)o).item;
		if (item2 == null)     return false;
		return this.item.equals(item2);
	}

	// getter/setter
	public final GeoPoint getItem() {
		return this.item;
	}

	public final void clearItem() {
		this.item = null;
	}

	/**@return Drawable depending on item parameters. */
	public abstract Drawable getDrawable2(T item);
}
