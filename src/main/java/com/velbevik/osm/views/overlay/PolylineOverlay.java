/*
 * Draws a line through a list of geographic points, colored by run. Consecutive PixelPoint points
 * are stroked black and all others blue, at alpha 120 with a 15 px round stroke. drawPolyline
 * walks the points once under the list's lock. It grows segmentPath through each run with
 * drawPlainRun or drawStyledRun and flushes it with drawSegmentTo where the point type changes.
 * The run helpers set the color used by the next drawPath, so call order decides each segment's
 * color.
 */
package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.velbevik.poi.PixelPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.mapsforge.geo.GeoPoint;
import org.mapsforge.geo.PointD;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.android.maps.overlay.OverlayItem;

/**
 *  A polyline overlay encapsulating a list of GeoPoint.
 */
public class PolylineOverlay implements OverlayItem {

    // ================  OPTIMISING variables
    final Path fullPath    = new Path();
    /**
     * Both paths are rebuilt on every draw instead of being allocated per call.
     */
    final Path segmentPath = new Path();
    // ================  OPTIMISING variables

    protected final List<GeoPoint> points;
    protected final Paint paint = new Paint();

    public PolylineOverlay (Collection<GeoPoint> __points) {
        this.paint.setStrokeWidth(15);
        this.paint.setStyle     (Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeCap (Paint.Cap.ROUND);
        this.paint.setAntiAlias(true);
        this.paint.setAlpha(110);
        // The input is copied, so later changes to the caller's collection are not seen. A null
        // input yields an empty line.
        if (__points == null) points = Collections.synchronizedList(new ArrayList<GeoPoint>());
        else points = Collections.synchronizedList(new ArrayList<GeoPoint>(__points));
    }

    @Override
    public boolean draw(byte drawZoomLevel, Canvas canvas, PointD topLeftPoint) {
        drawPolyline(canvas, drawZoomLevel, topLeftPoint);
        // Fewer than two points draw nothing, and then false is returned.
        return this.points.size() >= 2;
    }

    protected void drawPolyline(Canvas canvas, final byte drawZoomLevel, PointD topLeftPoint) {
        double latitude;
        float x,y;
        synchronized (this.points) {
            int nSize = this.points.size();
            if (nSize < 2) return;
            segmentPath.rewind();//( only called to reset variable state on the instance )
            //  ================ NOW DRAWING segment parts --- OPTIMISATION to reset path between each segments
            // extract point part
            if (this.points.size() > 0) {
                int nParts = this.points.size();
                int j = 0;
                while (j < nParts) {
                    GeoPoint point = this.points.get(j);
                    segmentPath.reset();
                    // For each point after the first, the segment from the previous point is drawn
                    // blue before the next run starts, including a segment that leaves a black
                    // run.
                    if (j > 0 && j < nParts) {
                        // draw from previous to current
                        latitude = this.points.get(j - 1).getLatitude();
                        x = (float) (MercatorProjection.longitudeToPixelX(this.points.get(j - 1).getLongitude(), drawZoomLevel) - topLeftPoint.x);
                        y = (float) (MercatorProjection.latitudeToPixelY(latitude, drawZoomLevel) - topLeftPoint.y);
                        segmentPath.moveTo(x, y);
                        latitude = point.getLatitude();
                        x = (float) (MercatorProjection.longitudeToPixelX(point.getLongitude(), drawZoomLevel) - topLeftPoint.x);
                        y = (float) (MercatorProjection.latitudeToPixelY(latitude, drawZoomLevel) - topLeftPoint.y);
                        segmentPath.lineTo(x, y);
                        this.paint.setColor(Color.BLUE);
                        // setColor also overwrites alpha with the color's own, so alpha is set
                        // again after it.
                        this.paint.setAlpha(120);
                        canvas.drawPath(segmentPath, this.paint);
                        segmentPath.reset();
                        segmentPath.moveTo(x, y);
                    } else { // first point
                        latitude = point.getLatitude();
                        x = (float) (MercatorProjection.longitudeToPixelX(point.getLongitude(), drawZoomLevel) - topLeftPoint.x);
                        y = (float) (MercatorProjection.latitudeToPixelY(latitude, drawZoomLevel) - topLeftPoint.y);
                        segmentPath.moveTo(x, y);
                    }
                    final int n = j+1;
                    // compute next
                    if (point instanceof PixelPoint) {
                        // For example, take A and B plain, C and D PixelPoint, and E plain. At j=0
                        // the plain run adds B; drawSegmentTo adds C and draws A-B-C blue; the
                        // styled run then adds D and sets black. After C-D is drawn black, the
                        // next pass at E draws D-E blue.
                        j = drawStyledRun (nParts, n, segmentPath, drawZoomLevel, topLeftPoint);
                        if      (j < nParts) j = drawPlainRun (nParts, drawSegmentTo(canvas, j, segmentPath, drawZoomLevel, topLeftPoint), segmentPath, drawZoomLevel, topLeftPoint);
                    } else {
                        j = drawPlainRun (nParts, n, segmentPath, drawZoomLevel, topLeftPoint);
                        if      (j < nParts) j = drawStyledRun (nParts, drawSegmentTo(canvas, j, segmentPath, drawZoomLevel, topLeftPoint), segmentPath, drawZoomLevel, topLeftPoint);
                    }
                    this.paint.setAlpha(120);
                    // The run is drawn in the color its helper just set. If the run was empty, the
                    // path holds only a moveTo and nothing appears.
                    canvas.drawPath(segmentPath, this.paint);
                }
            }
            //  ================ NOW BUILDING the full path of the polyline
            {
                // fullPath is rebuilt through every point in canvas coordinates for this zoom and
                // origin.
                fullPath.rewind();//( only called to reset variable state on the instance )
                for(int i=0;i<nSize;i++) {
                    GeoPoint cur = this.points.get(i);
                    latitude = cur.getLatitude();
                    x = (float) (MercatorProjection.longitudeToPixelX(cur.getLongitude(), drawZoomLevel) - topLeftPoint.x);
                    y = (float) (MercatorProjection.latitudeToPixelY(latitude, drawZoomLevel) - topLeftPoint.y);
                    if (i == 0) fullPath.moveTo(x, y);
                    else        fullPath.lineTo(x, y);
                }
            }
        }
    }

    /**
     * Extends the path through consecutive PixelPoint points from j and returns the first other
     * index, or nParts. It then leaves the paint black.
     */
    private int drawStyledRun(int nParts, int j, Path segmentPath, final byte drawZoomLevel, PointD topLeftPoint) {
        while (j < nParts) {
            GeoPoint point = this.points.get(j);
            if (point instanceof PixelPoint) {
                double latitude = point.getLatitude();
                float  x = (float) (MercatorProjection.longitudeToPixelX(point.getLongitude(), drawZoomLevel) - topLeftPoint.x);
                float  y = (float) (MercatorProjection.latitudeToPixelY(latitude, drawZoomLevel) - topLeftPoint.y);
                segmentPath.lineTo(x, y);
                j++;
            }
            else break;
        }
        this.paint.setColor(Color.BLACK);
        return j;
    }

    /**
     * Mirrors drawStyledRun for points that are not PixelPoint, and leaves the paint blue.
     */
    private int drawPlainRun(int nParts, int j, Path segmentPath, final byte drawZoomLevel, PointD topLeftPoint) {
        while (j < nParts) {
            GeoPoint point = this.points.get(j);
            if (!(point instanceof PixelPoint)) {
                float x  = (float) (MercatorProjection.longitudeToPixelX(point.getLongitude(), drawZoomLevel) - topLeftPoint.x);
                float  y = (float) (MercatorProjection.latitudeToPixelY(point.getLatitude(), drawZoomLevel) - topLeftPoint.y);
                segmentPath.lineTo(x, y);
                j++;
            }
            else break;
        }
        this.paint.setColor(Color.BLUE);
        return j;
    }

    /**
     * Closes the current run at point j using the color left by the previous helper, so the
     * transition segment takes the earlier run's color. It returns j+1.
     */
    private int drawSegmentTo(Canvas canvas, int j, Path segmentPath, final byte drawZoomLevel, PointD topLeftPoint) {
        final double latitude = this.points.get(j).getLatitude();
        final float  x = (float) (MercatorProjection.longitudeToPixelX(this.points.get(j).getLongitude(), drawZoomLevel) - topLeftPoint.x);
        final float  y = (float) (MercatorProjection.latitudeToPixelY(latitude, drawZoomLevel) - topLeftPoint.y);
        segmentPath.lineTo(x, y);
        this.paint.setAlpha(120);
        canvas.drawPath(segmentPath, this.paint); // draw first
        // restart the path from the drawn endpoint
        segmentPath.reset();
        segmentPath.moveTo(x, y);
        return j+1;
    }

}
