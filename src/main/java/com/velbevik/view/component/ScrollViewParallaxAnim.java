package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.tahiti.R;

/**
 * This component allows to apply a parallax effect to a scrollview
 */
public class ScrollViewParallaxAnim extends ScrollView {

    private View parallaxTarget;
    private ScrollChangedListener listener;
    /**
     * -1 means no target, and onScrollChanged then does nothing.
     */
    private int parallaxViewId = -1;
    private int bgRed, bgGreen, bgBlue;

    public ScrollViewParallaxAnim(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public ScrollViewParallaxAnim(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init();
    }

    private void init(){

        this.setFadingEdgeLength(0); //to prevent the drawable in the scrollview to get dimmed at the top

        // Layout preview skips the resource lookup, leaving the background untouched.
        if(!isInEditMode()) {
            // get bkg color from resources and apply changes
            int bkgColorCompat = ContextCompat.getColor(this.getContext(), R.color.guideCellBkg);
            bgRed = (bkgColorCompat >> 16) & 0xff;
            bgGreen = (bkgColorCompat >> 8) & 0xff;
            bgBlue = (bkgColorCompat >> 0) & 0xff;
            // start with 0 alpha
            float alphaFactor = Math.min(0f, 0.8f);
            int bgColor = Color.argb(Math.round(Color.alpha(Color.WHITE) * alphaFactor), bgRed, bgGreen, bgBlue);
            this.setBackgroundColor(bgColor);
        }

        // Default target id. setParallaxView can replace it, but a target already found keeps
        // being used.
        setParallaxView(R.id.pictureRL);
    }

    public void setParallaxView(int targetViewId){
        this.parallaxViewId = targetViewId;
    }

    public void setOnScrollChangedListener(ScrollChangedListener scrollChangedListener){
        this.listener = scrollChangedListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(parallaxTarget == null){
            if(parallaxViewId == -1){
                return;
            }
        }

        // lazily find the view we need to modify
        if(parallaxTarget == null){
            // Searched among this view's descendants and cached once found.
            parallaxTarget = this.findViewById(parallaxViewId);
        }
        if(parallaxTarget == null){
            // target view not found
            return;
        }

        // Past the max scroll amount the translation stays at its last value.
        if(t < this.getMaxScrollAmount()){
            // E.g. with max 400 and t 100, the offset is 50 px.
            float yOffset = t * 200f / this.getMaxScrollAmount() *  1f;
            //yOffset goes from 0 to 200
            this.parallaxTarget.setTranslationY(yOffset);
        }

        // The listener is reached only when the target view was found.
        if(listener != null){
            listener.onScrolled(t);
        }

    }

    public interface ScrollChangedListener{
        public void onScrolled(int scrollY);
    }
}
