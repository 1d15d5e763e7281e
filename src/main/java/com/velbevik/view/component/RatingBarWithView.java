package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.tahiti.R;

/**
 * <p/>
 * this component display a simulation of a starbar from left to right indicating the rating notes / item position starting from left 0,..n where n, last
 * position is the bigger rating
 */
public class RatingBarWithView extends LinearLayout implements View.OnClickListener {

    /**
     * -1 means no star is selected. Otherwise this is the 0-based index of the last highlighted
     * star.
     */
    private float rating = -1;

    public RatingBarWithView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if(!isInEditMode()) {
            selectedColor = ContextCompat.getColor(getContext(), R.color.pref_color_stars_on);
            unselectedColor = ContextCompat.getColor(getContext(), R.color.pref_color_stars_off);
        }
        else{
            selectedColor = Color.BLUE;
            unselectedColor = Color.YELLOW;
        }
    }

    private int selectedColor;
    private int unselectedColor;

    @Override
    public void onClick(View view) {
        if (view instanceof StarsRatingBarWithToggleButton) {

            // Every child is cast to StarsRatingBarWithToggleButton, so any other child type
            // throws.
            int child = this.getChildCount();
            int i;
            // Highlights stars up to and including the clicked one. If no id matches, all are
            // highlighted and rating stays unchanged.
            for (i = 0; i < child; i++) {
                View childAt = this.getChildAt(i);
                StarsRatingBarWithToggleButton star = (StarsRatingBarWithToggleButton) childAt;
                star.setTextColor(selectedColor);
                // Matching is by id, so children need distinct ids. With duplicates, the first
                // match wins.
                if (childAt.getId() == view.getId()) {
                    rating = i;
                    break;
                }
            }

            // stars after the clicked one get the unselected color
            for (int j = i + 1; j < child; j++) {
                View childAt = this.getChildAt(j);
                StarsRatingBarWithToggleButton star = (StarsRatingBarWithToggleButton) childAt;
                star.setTextColor(unselectedColor);
            }
        }
    }

    public float getRatingPosition() {

        return rating;
    }

    /**
     *
     *
     * @param rating the position of the last highlighted star; -1 highlights none
     */
    public void setRating(float rating) {

        // The field keeps the raw value, while the local copy is clamped to 0 for the loop. So -1
        // highlights nothing, but -0.5 highlights star 0.
        this.rating = rating;
        if(rating<0) rating = 0;
        int childCount = this.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View childAt = this.getChildAt(i);

            StarsRatingBarWithToggleButton star = (StarsRatingBarWithToggleButton) childAt;
            if (this.rating > -1) {
                // Truncates, so 2.7 highlights indexes 0 to 2. Stars above it get the unselected
                // colour.
                if (i <= (int) rating) {
                    star.setTextColor(selectedColor);
                } else {
                    star.setTextColor(unselectedColor);
                }
            } else {
                star.setTextColor(unselectedColor);
            }

        }
    }

    @Override
    protected void onFinishInflate() {

        // set the click listener of all StarsRatingBarWithToggleButton
        super.onFinishInflate();
        int childCount = this.getChildCount();
        // Only star buttons get the listener.
        for (int i = 0; i < childCount; i++) {
            View childAt = this.getChildAt(i);
            if (childAt instanceof StarsRatingBarWithToggleButton) {
                childAt.setOnClickListener(this);
            }
        }
    }
}
