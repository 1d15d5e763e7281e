/*
 * A SwitchButton with only the two-argument constructor and no behaviour of its own.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

public class SwitchButtonSmall extends SwitchButton {

    public SwitchButtonSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
