/*
 * Draws a price string in an "on" colour followed by a suffix in an "off" colour on one line,
 * using the icon font. The TextView's own text is made transparent, so only what onDraw paints
 * with pricePaint shows. The background is forced to transparent through the setBackgroundColor
 * override.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.velbevik.tools.Typefaces;
import com.tahiti.R;

public class PriceIconTextView extends AppCompatTextView {

    /**
     * paint with default textSize and different color to render dollar values
     */
    private Paint pricePaint;
    private boolean whiteMode = true;
    private int colorOn;
    private int colorOff;
    private float scale;
    private Rect textBounds = new Rect();
    private String priceText = "";
    private String suffixText = "";

    public PriceIconTextView(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    public PriceIconTextView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setText("jjj");
        Typeface iconFont = Typefaces.getMtripFont(this.getContext());
        setTypeface(iconFont);
        setBackgroundColor(0);
        // Outside the editor the text colour is 0, fully transparent, which hides the fixed text.
        // In the editor it is -1, opaque white.
        setTextColor(isInEditMode() ? -1 : 0);
        setWillNotDraw(false);

        int flag = Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG;
        pricePaint = new Paint(flag);
        // pricePaint copies the view's text size as it is when init runs.
        float textSize = getTextSize();
        pricePaint.setTextSize(textSize);
        pricePaint.setTypeface(iconFont);

        // whiteMode is true when init runs, so the white-mode colour resources are the ones used.
        colorOn = ContextCompat.getColor(getContext(), whiteMode ? R.color.pref_color_dollar_on_white_mode_draw : R.color.pref_color_dollar_on_draw);
        colorOff = ContextCompat.getColor(getContext(), whiteMode ? R.color.pref_color_dollar_off_white_mode_draw : R.color.pref_color_dollar_off_draw);

        pricePaint.setColor(colorOn);
        pricePaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public void setBackgroundColor(int color) {

        // Any colour passed in is ignored, and the background stays transparent.
        super.setBackgroundColor(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        canvas.drawColor(0);
        if (pricePaint != null && priceText != null) {
            // Vertically centres the text. With a height of 100, ascent -40 and descent 10, the
            // baseline is 50 minus -15, which is 65.
            int baseline = (int) (canvas.getHeight() / 2 - (pricePaint.descent() + pricePaint.ascent()) / 2);

            if (isInEditMode()) {
                canvas.drawText("jjj", 1,
                        baseline, pricePaint);
                return;
            }
            // scale is capped at 3, and drawing happens only when it is at least 1.
            if (scale > 3) {
                scale = 3;
            }
            if (scale >= 1) {
                textBounds.setEmpty();
                pricePaint.getTextBounds(priceText, 0, priceText.length(), textBounds);
                float widthText = pricePaint.measureText(priceText);
                pricePaint.setColor(colorOn);

                // The price is drawn from x 0 in colorOn. The suffix then starts at the measured
                // price width, so "$$" followed by "$" reads as one line with two colours.
                canvas.drawText(priceText, 0,
                        baseline, pricePaint);
                pricePaint.setColor(colorOff);
                canvas.drawText(suffixText, widthText, baseline, pricePaint);
            }
        }
    }
}
