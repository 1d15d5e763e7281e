/*
 * Shows the current list element's toString in a TextView label. Arrows that are IconTextViews are
 * colored with the active or inactive color, and every arrow is enabled or disabled to match.
 * Every selection change and every setItems call refreshes the label.
 */
package com.velbevik.view.component.navigation;

import android.view.View;
import android.widget.TextView;

import com.velbevik.view.component.IconTextView;

import java.util.ArrayList;

public class TextListNavigator<T> extends ListNavigator<T> {
    protected TextView label;

    public TextListNavigator(ArrayList<T> items, View prevArrowView, View nextArrowView, int position, TextView label) {
        super(items, prevArrowView, nextArrowView, position);
        // The super constructor runs setItems while label is still null, so the label is filled
        // here once it is assigned.
        this.label = label;
        setLabelText(getCurrent());
    }

    /**
     * A null label or a null value leaves the label text unchanged.
     */
    protected void setLabelText(T value) {
        if (label != null && value != null)
            label.setText(value.toString());
    }

    @Override
    public void onPreviousSelected() {
        setLabelText(getCurrent());
    }

    @Override
    public void onNextSelected() {
        setLabelText(getCurrent());
    }

    @Override
    public void stylePrevArrow(View prevArrowView, boolean isEnabled) {
        // Only IconTextView arrows are recolored, but any arrow view is still enabled or disabled.
        if (prevArrowView instanceof IconTextView) {
            if (isEnabled) {
                ((IconTextView) prevArrowView).setTextColor(activeColor);
            } else {
                ((IconTextView) prevArrowView).setTextColor(inactiveColor);
            }
        }
        prevArrowView.setEnabled(isEnabled);
    }

    @Override
    public final void styleNextArrow(View nextArrowView, boolean isEnabled) {
        if (nextArrowView instanceof IconTextView) {
            if (isEnabled) {
                ((IconTextView) nextArrowView).setTextColor(activeColor);
            } else {
                ((IconTextView) nextArrowView).setTextColor(inactiveColor);
            }
        }
        nextArrowView.setEnabled(isEnabled);
    }

    @Override
    public void setItems(ArrayList<T> items, int position) {
        super.setItems(items, position);
        setLabelText(getCurrent());
    }
}
