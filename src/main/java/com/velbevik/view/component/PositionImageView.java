/*
 * Draws a faint centred text symbol behind an image and can clip the image to a rounded rectangle.
 * init prepares the paint, text size and typeface, and the setters change the symbol, typeface,
 * size and corner radius. onDraw first draws the symbol, then sets the clip, then lets the
 * superclass draw the image. Because the symbol is drawn before the clip, only the image is
 * clipped.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.tahiti.R;

public class PositionImageView extends ImageViewWithCallBack {

    /**
     * Default symbol drawn in the icon typeface until setSymbole replaces it.
     */
    public String symbol = "\u1003";
    protected Paint textPaint;
    private int textSizePx;
    private Paint labelPaint;
    private int symbolColor;
    public boolean drawSymbol = true;
    public boolean roundClip;
    /**
     * clipRect and clipPath are reused on every draw so onDraw allocates nothing.
     */
    final RectF clipRect = new RectF();
    public boolean showDegree;
    public boolean showExclamation;
    public boolean showComma;
    private float cornerRadius;
    private float inset;
    Path clipPath = new Path();


    public PositionImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PositionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        cornerRadius = 10;
        // inset is computed only here, so later setRadius calls change the corner curve but not
        // the 5 pixel inset.
        inset = cornerRadius / 2;

        // The layout editor gets a fixed red instead of the colour resource.
        if (isInEditMode()) {
            symbolColor = Color.RED;
        } else {
            symbolColor = ContextCompat.getColor(getContext(), R.color.lightGreyColor);
        }
        labelPaint = new Paint();
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);

        labelPaint.setAntiAlias(true);

        // A size of 50 is converted to pixels using the display metrics.
        textSizePx = (int) CommonUtils.toPixels(50, getResources().getDisplayMetrics());
        labelPaint.setFakeBoldText(true);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSizePx);

        // Goes through the overridable setTypeface, so textPaint must already exist at this point.
        setTypeface(Typefaces.getMtripSubjectsFont(getContext()));
    }

    public void setTypeface(Typeface tf) {
        textPaint.setTypeface(tf);
    }

    public final void setSymbolWithTypeface(String symb, Typeface tf) {
        setSymbole(symb);
        setTypeface(tf);
    }

    public void setSymbole(String s) {
        this.symbol = s;
    }


    public void setTextSize(float size) {
        textPaint.setTextSize(size);
    }

    public void setRadius(float r) {
        this.cornerRadius = r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // Only one symbol is drawn. The degree sign has priority over the exclamation mark,
            // which has priority over the comma, and the stored symbol is used only when none of
            // these flags is set.
            if (drawSymbol) {
                if (showDegree)
                    drawSymbol(canvas, "°");
                else if (showExclamation)
                    drawSymbol(canvas, "!");
                else if (showComma)
                    drawSymbol(canvas, ",");
                else
                    drawSymbol(canvas, symbol);
            }

            if (roundClip) {

                // The path is rewound and rebuilt from the current size on each draw. For example,
                // a 100 by 60 view with an inset of 5 clips to the rectangle 5,5 to 95,55 with
                // corners of radius 10.
                this.clipPath.rewind();
                int width = getWidth();
                int height = getHeight();
                this.clipRect.left = this.inset;
                this.clipRect.top = this.inset;
                this.clipRect.right = width - this.inset;
                this.clipRect.bottom = height - this.inset;
                this.clipPath.addRoundRect(this.clipRect, cornerRadius, cornerRadius, Path.Direction.CW);
                canvas.clipPath(this.clipPath);
            }

            super.onDraw(canvas);
        } catch (Exception e) {
            // Any drawing error is reported and swallowed, so a failed frame leaves the view
            // partly drawn instead of crashing.
            ExceptionReporter.logException(e, false);
        }
    }

    private void drawSymbol(Canvas canvas, String symb) {
        // Blank symbols draw nothing.
        if (TextUtils2.isBlank(symb)) {
            return;
        }

        float textWidth = textPaint.measureText(symb);
        // Centres the text horizontally. With a width of 100 and a text width of 30, x is 50 minus
        // 15, which is 35.
        float x = getWidth() / 2 - textWidth / 2;
        int height = getHeight();
        // Ascent is negative, so subtracting half of descent plus ascent centres the glyphs
        // vertically around the middle.
        float y = height / 2 - (textPaint.descent() + textPaint.ascent()) / 2;

        textPaint.setColor(symbolColor);
        // Alpha 50 out of 255 keeps the symbol faint behind the image.
        textPaint.setAlpha(50);
        // Text wider than the view starts at 0, and the baseline is kept no lower than the view's
        // height.
        canvas.drawText(symb, x < 0 ? 0 : x, y > height ? height : y, textPaint);
    }

}
