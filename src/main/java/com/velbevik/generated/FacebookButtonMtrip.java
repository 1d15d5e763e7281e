/*
 * Subclass of ButtonBaseStyle that adds no behaviour of its own; both constructors pass the
 * context, attributes and optional default style attribute straight to the parent.
 */
package com.velbevik.generated;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.view.component.police.ButtonBaseStyle;

public class FacebookButtonMtrip extends ButtonBaseStyle {
    public FacebookButtonMtrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FacebookButtonMtrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
