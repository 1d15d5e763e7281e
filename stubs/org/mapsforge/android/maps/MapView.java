// Stand-in for MapView of the old mapsforge library: a plain view that draws the overlays, no map tiles.
package org.mapsforge.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.velbevik.osm.bounds.BoundingBox;

import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.android.maps.overlay.OverlayController;
import org.mapsforge.map.reader.MapDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map view that renders no map data: it keeps a centre and zoom level, draws its overlays on a
 * blank background and passes taps to them. Overlays are drawn in list order; a tap is offered
 * to them from the last one down.
 */
public class MapView extends FrameLayout {
    /** True once the view was destroyed by c(). */
    public boolean B;

    private final List<Overlay> overlays =
            Collections.synchronizedList(new ArrayList<Overlay>());
    private final MapViewPosition position = new MapViewPosition(this);
    private final Projection projection = new Projection(this);
    private final MapZoomControls zoomControls = new MapZoomControls();
    private final MapDatabase mapDatabase = new MapDatabase(position);
    private final OverlayController overlayController = new OverlayController(this);
    /** The area the centre is kept in, or null. */
    BoundingBox limits;
    private boolean builtInZoomControls;
    private boolean settlePending;
    private float downX;
    private float downY;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapViewPosition getMapViewPosition() {
        return position;
    }

    public Projection getProjection() {
        return projection;
    }

    public MapZoomControls getMapZoomControls() {
        return zoomControls;
    }

    public MapDatabase getMapDatabase() {
        return mapDatabase;
    }

    public OverlayController getOverlayController() {
        return overlayController;
    }

    /**
     * Records whether zoom buttons are wanted; the stand-in shows none.
     */
    public void setBuiltInZoomControls(boolean builtInZoomControls) {
        this.builtInZoomControls = builtInZoomControls;
    }

    /** @return the highest zoom level */
    public byte getZoomLevelMax() {
        return zoomControls.zoomLevelMax;
    }

    /**
     * Sets the map file. The stand-in renders no map data, so the file is not read.
     */
    public void a(File mapFile) {
        l();
    }

    /**
     * Keeps the centre of the map within the area.
     */
    public void a(double minLongitude, double minLatitude, double maxLongitude, double maxLatitude) {
        limits = new BoundingBox(minLatitude, maxLatitude, minLongitude, maxLongitude);
    }

    /**
     * Offers a tap to the overlays, from the last one down. The first that is hit takes it; the
     * others, except keep, drop their selection.
     *
     * @return whether the tap was handled
     */
    public boolean a(MotionEvent event, Overlay keep) {
        List<Overlay> layers = overlaysCopy();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Overlay overlay = layers.get(i);
            if (overlay.checkItemHit(event, this)) {
                a(overlay, keep);
                return overlay.onTap(this);
            }
        }
        return false;
    }

    /**
     * Makes every overlay but the tapped one and keep drop its selection, then redraws.
     */
    public void a(Overlay tapped, Overlay keep) {
        for (Overlay overlay : overlaysCopy()) {
            if (overlay != tapped && overlay != keep) {
                overlay.clearSelection();
            }
        }
        l();
    }

    /**
     * Destroys the view: sets B and drops the overlays.
     */
    public void c() {
        B = true;
        overlays.clear();
    }

    /** Redraws the map, from any thread. */
    public void l() {
        postInvalidate();
    }

    /**
     * Called on the main thread once the centre or zoom level changed, after the change.
     */
    public void m() {
    }

    void positionChanged() {
        l();
        synchronized (this) {
            if (settlePending) {
                return;
            }
            settlePending = true;
        }
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (MapView.this) {
                    settlePending = false;
                }
                if (!B) {
                    m();
                }
            }
        });
    }

    /**
     * Takes the room it is given, as a map does, whether or not it holds children.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BoundingBox visible = position.getBoundingBox();
        byte zoomLevel = position.getZoomLevel();
        for (Overlay overlay : overlaysCopy()) {
            overlay.draw(visible, zoomLevel, canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    return a(event, null) || performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private List<Overlay> overlaysCopy() {
        synchronized (overlays) {
            return new ArrayList<>(overlays);
        }
    }
}
