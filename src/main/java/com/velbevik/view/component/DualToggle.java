package com.velbevik.view.component;

import android.view.View;
import android.widget.ToggleButton;

/**
 * Two toggle buttons kept mutually exclusive: releasing a touch on either checks it and unchecks
 * the other.
 */
public final class DualToggle {


    public final ToggleButton firstButton;
    public final ToggleButton secondButton;


    public DualToggle(ToggleButton firstButton, ToggleButton secondButton) {
        this.firstButton = firstButton;
        this.secondButton = secondButton;

        // Default listeners with no delegate give exclusive behaviour even when no custom listener
        // is set.
        setFirstTouchListener(null);
        setSecondTouchListener(null);
    }


    /**
     * Replaces any earlier listener; the custom listener is called only for ACTION_UP.
     */
    public final void setFirstTouchListener(View.OnTouchListener customListener) {
        firstButton.setOnTouchListener(new FirstToggleTouchListener(this, customListener));
    }


    public final void setSecondTouchListener(View.OnTouchListener customListener) {
        secondButton.setOnTouchListener(new SecondToggleTouchListener(this, customListener));
    }

    /**
     * Ensures that exactly one toggle is turned on at a time (mutually exclusive).
     */
    static void setExclusiveChecked(ToggleButton selectedButton, ToggleButton otherButton) {
        selectedButton.setChecked(true);
        otherButton.setChecked(false);
    }

    /**
     * Sets the label text of the first toggle button.
     */
    public final void setFirstText(final String text){
        // The same text for both states keeps the label unchanged when checked state flips.
        firstButton.setText(text);
        firstButton.setTextOn(text);
        firstButton.setTextOff(text);
    }

    public final void setSecondText(final String text){
        secondButton.setText(text);
        secondButton.setTextOn(text);
        secondButton.setTextOff(text);
    }



    /**
     * Sets which button is active.
     * Pass true to select the first button, false for the second.
     */
    public final void setFirstChecked(boolean shouldSelectFirst) {
        firstButton.setChecked(shouldSelectFirst);
        secondButton.setChecked(!shouldSelectFirst);
    }
}
