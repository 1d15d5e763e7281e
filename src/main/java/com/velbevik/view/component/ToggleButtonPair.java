/*
 * Links two ToggleButtons so that lifting a finger on either one flips it and unchecks the other,
 * using touch listeners built in the setters. setChecked instead sets both buttons at once to
 * opposite states.
 */
package com.velbevik.view.component;

import android.view.View;
import android.widget.ToggleButton;

public final class ToggleButtonPair {
    public final ToggleButton firstToggle;
    public final ToggleButton secondToggle;

    public final void setFirstTouchListener(View.OnTouchListener onTouchListener) {
        this.firstToggle.setOnTouchListener(new PrimaryToggleTouchListener(this, onTouchListener));
    }

    public final void setSecondTouchListener(View.OnTouchListener onTouchListener) {
        this.secondToggle.setOnTouchListener(new SecondaryToggleTouchListener(this, onTouchListener));
    }

    /**
     * Flips the first button and always unchecks the second. Both can end up unchecked, for
     * example after a lift on an already checked button.
     */
    static void selectExclusive(ToggleButton toggleButton, ToggleButton toggleButton2) {
        toggleButton.setChecked(!toggleButton.isChecked());
        toggleButton2.setChecked(false);
    }

    public ToggleButtonPair(ToggleButton firstToggle, ToggleButton secondToggle) {
        this.firstToggle = firstToggle;
        this.secondToggle = secondToggle;
        // Installs both listeners with no delegate. Calling a setter later replaces a listener but
        // keeps the toggling.
        setFirstTouchListener(null);
        setSecondTouchListener(null);
    }

    public final void setChecked(boolean checked) {
        this.firstToggle.setChecked(checked);
        this.secondToggle.setChecked(!checked);
    }
}
