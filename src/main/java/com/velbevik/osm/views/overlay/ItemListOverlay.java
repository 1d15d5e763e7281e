/*
 * Holds a synchronized list of item overlays, draws them on each frame and resolves taps to one
 * selected item. draw and checkItemHit both iterate while holding the list's lock. draw converts
 * the map's north-west corner to pixels and passes that point to every item as the origin.
 * checkItemHit selects the first item whose drawable bounds, grown by 10 px, contain the tap.
 * onTap then reports whether that selection is tappable.
 */
package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.velbevik.osm.bounds.BoundingBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mapsforge.geo.PointD;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.android.maps.Projection;

/**
 * Overlay encapsulating a list of GeoPoint associated to a drawable.
 *
 * @param <T> type of the item overlays held by this overlay
 */
public class ItemListOverlay<T extends ItemOverlay> implements Overlay {

    /**
     * Single calls on this list are synchronized, but loops lock on the list itself for the whole
     * walk. setItems stores the caller's list as given.
     */
    private List<T> items = Collections.synchronizedList(new ArrayList<T>());
    private       T selected;

    /**
     * A negative value disables the zoom limit. Otherwise items show and take taps only at zoom
     * levels strictly above it; with 12, zoom 12 is hidden and zoom 13 is shown.
     */
    public int minZoom = -1;
    public boolean toggleOnTap = true;
    final int priority;

    /**
     * With toggleOnTap false, selection state is kept in each item's selected flag. It is set on select,
     * cleared for the other items during drawing, and flipped by repeated taps.
     */
    public ItemListOverlay (int minZoom, boolean toggleOnTap, int priority) {
        this.minZoom = minZoom;
        this.toggleOnTap = toggleOnTap;
        this.priority = priority;
    }
    public ItemListOverlay (int minZoom, int priority) {
        this(minZoom,false, priority);
    }

    @Override
    public final synchronized void draw(final BoundingBox boundingBox, byte zoomLevel, Canvas canvas) {
        if (!isVisibleAtZoom(zoomLevel)) return;
        // minLongitude and maxLatitude form the north-west corner. Subtracting its pixel position
        // turns each item's absolute pixels into canvas coordinates.
        final double mapViewPosX = MercatorProjection.longitudeToPixelX(boundingBox.minLongitude, zoomLevel);
        final double mapViewPosY = MercatorProjection.latitudeToPixelY(boundingBox.maxLatitude, zoomLevel);
        PointD marker   = new PointD(mapViewPosX,mapViewPosY);
        //
        synchronized (items) {
            int nSize = items.size();
            for (int i=0; i<nSize; i++) {
                T cur = items.get(i);
                // With toggleOnTap true, the selected item matches neither branch and is not drawn
                // by this loop. With it false, the selected item is drawn in its list position and
                // every other item has its flag cleared.
                if  (selected != null && selected.equals(cur) && this.toggleOnTap == false) {
                    selected.draw(zoomLevel, canvas, marker); continue;
                } else
                if (selected     == null || selected.equals(cur) == false) {
                    if (this.toggleOnTap == false) cur.item.selected = false;// reset to false, to allow setSelectedItem() process
                    cur.draw(zoomLevel, canvas, marker);
                }
            }
        }
    }

    protected boolean isVisibleAtZoom(final byte zoomLevel) {
        if (this.minZoom>=0) return zoomLevel > this.minZoom;
        return true;
    }

    @Override
    public boolean onTap(MapView mapView) {
        if (selected == null || items == null || items.isEmpty()) return false;
        if (this.minZoom >=0 && mapView.getMapViewPosition().getZoomLevel() <= this.minZoom) return false;
        return selected.isTappable();
    }

    @Override
    public boolean checkItemHit(MotionEvent event, MapView mapView) {
        if (items == null || items.isEmpty()) return false;
        if (this.minZoom >=0 && mapView.getMapViewPosition().getZoomLevel() <= this.minZoom) return false;
        final Projection projection = mapView.getProjection();
        PointD geoTap = new PointD(event.getX(),event.getY());
        int lr=10,tb=10; // add offset to ease the tap
        Point itemPixel = new Point();
        // fetch info in ONE sequence op
        synchronized (items) {
            int nSize = items.size();
            for (int i=0; i<nSize; i++) {
                T cur = items.get(i);
                // test item
                {
                    itemPixel = projection.toPixels(cur.getItem(), itemPixel);
                    if (itemPixel == null) continue;
                    // retrieve icon size
                    Drawable drawable =  cur.getDrawable2(cur.item);
                    if (drawable == null) continue;
                    Rect bounds = drawable.getBounds();
                    // For example, an item projected to (100,200) with bounds (-16,-32,16,0) gets
                    // the hit box x 74..126, y 158..210.
                    int left   = itemPixel.x+bounds.left  -lr;
                    int right  = itemPixel.x+bounds.right +lr;
                    int top    = itemPixel.y+bounds.top   -tb;
                    int bottom = itemPixel.y+bounds.bottom+tb;
                    if (!(right >= geoTap.x && left <= geoTap.x && bottom >= geoTap.y && top <= geoTap.y)) continue;
                    // without toggleOnTap, a second tap on the same item deselects it
                    if (this.toggleOnTap == false) {
                        if (!cur.item.selected) {
                            cur.item.selected = true;
                        } else {
                            // Tapping an already flagged item clears its flag and keeps searching,
                            // so an item further on can take the tap. If none does, the method
                            // returns false and selected is left as it was.
                            cur.item.selected = false;
                            continue;
                        }
                    }
                    this.setSelectedItem(cur);
                    return true;
                }
            }
            return false;
        }

    }

    // ################   altering MAIN methods to hide SYNCHRONIZATION LOCKS

    @Override
    public final void clearSelection() {
        // Clears the selection. With toggleOnTap false, the old item's selected flag is cleared on the next
        // draw.
        setSelectedItem(null);
    }

    public final void clearItems() {
        synchronized (items) {
            items.clear();
        }
    }

    // ==============  std methods

    @Override
    public final int getLevel() {
        return Integer.MAX_VALUE - 1111; // LOW;
    }

    @Override
    public final int getPriority() {
        return this.priority;
    }

    public void setSelectedItem(T __selected) {
        selected = __selected;
        // The item's flag is set here only when toggleOnTap is false.
        if (selected != null && selected.item != null && this.toggleOnTap == false) selected.item.selected = true;
    }

    // getter/setter
    public final List<T> getItems() {
        synchronized (items) {
            // This returns the live list, not a copy. The lock covers only the read, so callers
            // that iterate must lock on the list themselves.
            return items;
        }
    }
    public final void setItems(List<T> items) {
        synchronized (this.items) {
            // The old list is emptied, so a reference obtained earlier from getItems now sees no
            // items. The lock is taken on the old list, not the new one.
            this.items.clear();
            this.items = items;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Overlay)) {
            return false;
        }
        Overlay c = (Overlay) obj;
        // Any two overlays with the same priority are equal, whatever their class or items.
        return this.priority == c.getPriority();
    }

}
