/*
 * Base marker view: a circle in markerColor over a shadowed circle, with optional white glyph text
 * centred inside. The constructors call the overridable initPaint; after that, the setters update
 * markerColor, text and the shared paint, and most of them invalidate. onDraw lets the image view
 * draw first and then calls drawMarker, which subclasses override to draw other shapes. Drawing
 * exceptions are logged, not thrown.
 */
package com.velbevik.osm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.tahiti.R;

/**
 * POI marker icon;
 */
public class MarkerVector extends AppCompatImageView {

    /**
     * Shadow color
     */
    static final int SHADOW_COLOR = Color.parseColor("#b2000000");
    /**
     * Shared by initPaint, every setter and drawMarker. Its colour changes several times within
     * one draw, so no caller should rely on its colour between calls.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();
    /**
     * Scratch rectangle filled by getTextBounds before each text draw.
     */
    final Rect textBounds = new Rect();
    /**
     * Marker color.
     */
    protected int markerColor;
    /**
     * Text inside a marker.
     */
    protected String text;
    protected Rect clipBounds = null;

    public MarkerVector(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // initPaint is overridable and runs here inside the constructor, so subclass overrides
        // execute before the subclass constructors finish.
        initPaint();
    }

    public MarkerVector(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    protected void initPaint() {
        // A software layer is used so that setShadowLayer on the circles is rendered; hardware
        // acceleration does not draw shadow layers on shapes on older platform versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        paint.setStyle(Paint.Style.FILL);
        final int border = (int) CommonUtils.toPixels(6, getResources().getDisplayMetrics());
        paint.setStrokeWidth(border);
        paint.setAntiAlias(true);
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.view_marker_text_size_new));
        path.setFillType(Path.FillType.EVEN_ODD);
        paint.setTextAlign(Paint.Align.CENTER);
        // Runs only in layout editor previews, where the view shows a blue marker with a sample
        // glyph instead of an empty circle.
        if (isInEditMode()) {
            setColorAndText(Color.BLUE, "\uE600");
        }
    }

    /**
     * Switches the paint to Typefaces.getMtripSubjectsFont, then invalidate schedules a redraw
     * with the new colour and text.
     */
    public void setColorAndText(final int color, final String markerText) {
        markerColor = color;
        text = markerText;
        paint.setTypeface(Typefaces.getMtripSubjectsFont(getContext()));
        paint.setColor(markerColor);
        invalidate();
    }

    public void setTextSize(float size) {
        // Does not invalidate, so the new size appears on the next redraw.
        paint.setTextSize(size);
    }

    public void setMarkerColor(final int color) {
        markerColor = color;
        paint.setColor(color);
        invalidate();
    }

    public void setTypeFace(final Typeface typeface) {
        paint.setTypeface(typeface);
        invalidate();
    }

    public void setText(final String text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image view draws any drawable first, and the marker is painted over it.
        super.onDraw(canvas);
        drawMarker(canvas);
    }

    protected void drawMarker(final Canvas canvas) {
        try {
            // r is half the smaller side, so the circle fits a non-square view; its centre is (r,
            // r), in the top-left square.
            final float r = Math.min(getMeasuredWidth(), getMeasuredHeight()) / 2f;

            paint.setColor(SHADOW_COLOR);
            paint.setShadowLayer(1.0f, 0.0f, 0.0f, 0xFF000000);
            // The shadow pass and the colour pass use the same radius r - 2, which leaves two
            // pixels for the blur. The second, unshadowed fill covers the first, so only the
            // blurred halo of the shadow pass stays visible.
            canvas.drawCircle(r, r, r - 2f, paint);
            paint.clearShadowLayer();

            paint.setColor(markerColor);
            canvas.drawCircle(r, r, r - 2f, paint);

            paint.setColor(Color.WHITE);
            // Blank text ends the draw after the circles, which leaves a plain coloured dot.
            if (TextUtils2.isBlank(text)) {
                return;
            }

            paint.getTextBounds(text, 0, text.length(), textBounds);
            // Centre alignment handles x, and the baseline r - top/2 - bottom/2 centres the glyph
            // bounds on y = r. For example, r 16, top -12 and bottom 0 give a baseline of 22.
            canvas.drawText(text, r, r - (textBounds.top / 2f) - (textBounds.bottom / 2), paint);
        } catch (final Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

}
