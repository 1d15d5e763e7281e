/*
 * A text view that takes an optional font from its XML attributes and, whenever it has text,
 * outlines its own bounds with a hairline rectangle in the separator colour. Both constructors
 * call applyAttributes, which sets the font and always creates the stroke paint that onDraw checks
 * for. Without attributes only the font step is skipped.
 */
package com.velbevik.view.component.flight;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.velbevik.attrs.ResourceAttributes;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.tahiti.R;

public class DashedTextViewStyleBase extends AppCompatTextView {
    private Paint separatorPaint;

    public DashedTextViewStyleBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.applyAttributes(attrs);
    }

    public DashedTextViewStyleBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        if (attrs != null) {
            Context context = this.getContext();
            // Index 0 of this styleable holds the font name. A blank or missing name keeps the
            // inherited typeface.
            TypedArray array = context.obtainStyledAttributes(attrs, ResourceAttributes.Styleable.attrIds151, 0, 0);
            String fontName = array.getString(0);
            if (!TextUtils2.isBlank(fontName)) {
                // "defaultBold" maps to sans-serif bold. Any other
                // non-blank name is loaded through Typefaces.
                if ("defaultBold".equalsIgnoreCase(fontName))
                    this.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                else
                    this.setTypeface(Typefaces.loadFont(fontName, context));
            }

            // Returns the TypedArray for reuse. It must come after the last read from it.
            array.recycle();
        }

        // Created whether or not attributes were given, so every constructor path leaves onDraw
        // with a paint.
        this.separatorPaint = new Paint();
        // Yellow in the layout editor. On a device it uses the flight separator colour resource.
        int color = this.isInEditMode() ? Color.YELLOW : ContextCompat.getColor(this.getContext(), R.color.flight_separator_color);
        this.separatorPaint.setColor(color);
        this.getResources().getDimensionPixelSize(R.dimen.divider_size_vert);
        this.getResources().getDimensionPixelSize(R.dimen.divider_gap_vert);
        this.separatorPaint.setStyle(Paint.Style.STROKE);
        // This view is drawn in software.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The -1 keeps the right and bottom edges inside the bounds, so a
        // 100x40 view is outlined from (0,0) to (99,39).
        if (this.separatorPaint != null && this.getVisibility() == View.VISIBLE && !TextUtils2.isEmpty(this.getText())) {
            canvas.drawRect(0.0F, 0.0F, (float)(this.getMeasuredWidth() - 1), (float)(this.getMeasuredHeight() - 1), this.separatorPaint);
        }

    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
    }
}
