package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.velbevik.tools.Typefaces;

/**
 * Icon button with an added/removed state. Checking it marks it as added and rotated; subclasses
 * choose the look of each state in updateStyle and the drawing in onDraw.
 */
public class AddRemoveButtonTextView extends AppCompatTextView {

    /**
     * True once the item is added (checked).
     */
    protected boolean added;

    /**
     * Follows the checked state; subclasses draw the icon turned while it is set.
     */
    protected boolean rotated;

    public AddRemoveButtonTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AddRemoveButtonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Called from both constructors, before subclass fields are initialized.
     */
    protected void init() {
        setTypeface(Typefaces.getMtripFont(getContext()));
        updateStyle();
    }

    public void setChecked(boolean checked) {
        added = checked;
        rotated = checked;
        updateStyle();
        refresh();
    }

    public boolean isChecked() {
        return added;
    }

    /**
     * Applies the colours and background of the current state; the default keeps the XML look.
     */
    public void updateStyle() {
    }

    public void refresh() {
        invalidate();
    }

    public boolean isRotated() {
        return rotated;
    }
}
