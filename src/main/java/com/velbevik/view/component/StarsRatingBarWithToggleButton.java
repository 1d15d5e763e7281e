/*
 * A text view that shows the single character "6", centered, in the font from
 * Typefaces.getMtripFont and coloured from R.color.pref_color_stars_off.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.velbevik.tools.Typefaces;
import com.tahiti.R;

public class StarsRatingBarWithToggleButton extends AppCompatTextView {

    private void init(){

        //Apply font
        Typeface face = Typefaces.getMtripFont(this.getContext().getApplicationContext());
        this.setTypeface(face);

        // In the layout editor the resource colour is not looked up, and a fixed yellow is used
        // instead.
        if(!isInEditMode()) {
            int theColor = ContextCompat.getColor(this.getContext(), R.color.pref_color_stars_off);
            this.setTextColor(theColor);
        }
        else{
            this.setTextColor(Color.YELLOW);
        }

        //Set font char:
        this.setText("6");
        this.setGravity(Gravity.CENTER);
    }

    public StarsRatingBarWithToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public StarsRatingBarWithToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init();
    }
}
