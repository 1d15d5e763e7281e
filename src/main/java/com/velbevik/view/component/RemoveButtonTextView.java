/*
 * Draws a square remove button from an icon-font glyph on a fixed drawable background. It can
 * rotate the glyph by 90 degrees around its centre when the inherited rotated flag is set.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.velbevik.tools.Typefaces;
import com.tahiti.R;

public class RemoveButtonTextView extends AddRemoveButtonTextView {


    public RemoveButtonTextView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }

    @Override
    protected final void init() {
        this.setText("k");
        this.invalidate();
        // Clears the old background before applying the remove-button drawable.
        this.setBackgroundResource(0);
        this.setBackgroundResource(R.drawable.guide_html_remove_btn_bkg);
        this.setTypeface(Typefaces.getMtripFont(this.getContext()));
    }

    public RemoveButtonTextView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    @Override
    public final void refresh() {


        this.invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Squares the view on its larger side. A measured 40 by 24 becomes 40 by 40.
        int size = Math.max(this.getMeasuredHeight(), this.getMeasuredWidth());
        this.setMeasuredDimension(size, size);
        this.setText(this.getText()); // fix the size for the new measure

    }

    @Override
    public final boolean isRotated() {
        return rotated;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // save and restore keep the rotation from leaking into later drawing on the shared canvas.
        canvas.save();

        if (rotated) {
            canvas.rotate(90, this.getMeasuredWidth() / 2, this
                    .getMeasuredHeight() / 2);
        }
        super.onDraw(canvas);
        canvas.restore();
    }
}
