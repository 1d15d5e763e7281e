package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.tahiti.R;

/**
 * This component allows to add a responsive background to a scrollview (e.g. shading the background when you scroll down)
 */
public class ScrollViewBkgAnim extends ScrollView {

    private int bgRed, bgGreen, bgBlue;

    /**
     * Sets the alpha value on a fraction limiting the alpha value to the max (0.8)
     */
    private static int alphaFor(float fraction) {
        return Math.round(Color.alpha(Color.WHITE) * Math.min(fraction, 0.8f));
    }

    private void init(){

        this.setFadingEdgeLength(0); //to prevent the drawable in the scrollview to get dimmed at the top

        // get bkg color from resources and apply changes
        int bkgColorCompat = ContextCompat.getColor(this.getContext(), R.color.guideCellBkg);
        // Keep only the RGB channels. Alpha is recomputed on every scroll.
        bgRed = (bkgColorCompat >> 16) & 0xff ;
        bgGreen = (bkgColorCompat >> 8) & 0xff ;
        bgBlue = (bkgColorCompat >> 0) & 0xff ;
        // start with 0 alpha
        int bgColor = Color.argb(alphaFor(0), bgRed, bgGreen, bgBlue);
        this.setBackgroundColor(bgColor);
    }

    public ScrollViewBkgAnim(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    public ScrollViewBkgAnim(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // A max scroll amount of 0 always falls to the else branch, so the division never sees
        // zero.
        if(t < this.getMaxScrollAmount()){
            // E.g. with max 400 and t 100, the fraction is 0.25 and alpha is 64.
            int bgColor = Color.argb(alphaFor(t * 1f / this.getMaxScrollAmount() *  1f), bgRed, bgGreen, bgBlue );
            this.setBackgroundColor( bgColor);
        }
        else{
            int bgColor = Color.argb(alphaFor(1f ),  bgRed, bgGreen, bgBlue);
            this.setBackgroundColor(bgColor);
        }
    }
}
