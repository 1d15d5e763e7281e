/*
 * Turns on the favourite feature of the rating row by setting hasFavorite after the base
 * inflation.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

/**
* extension of RatingTextView with the favorite feature
* */
public class RatingFavoriteTextView extends RatingTextView {
public RatingFavoriteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        }


public RatingFavoriteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        }

@Override
protected final void initViews() {

        // The base initViews hides the favourite icon and separator while hasFavorite is still
        // false. Setting it afterwards lets updateVisibility show the icon only once
        // setFavorite(true) is followed by a rating, price or duration update.
        super.initViews();
        hasFavorite = true;


        }

        }
