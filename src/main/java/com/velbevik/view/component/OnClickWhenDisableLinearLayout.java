/*
 * Passes a finger lift on this layout while it is disabled to the listener type of
 * OnClickWhenDisableButton. All other touches, and any lift the listener declines, follow
 * LinearLayout's normal path.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * LinearLayout that still reports a tap while it is disabled, like OnClickWhenDisableButton.
 */
public class OnClickWhenDisableLinearLayout extends LinearLayout {

    private OnClickWhenDisableButton.OnClickWhenEnabledListener onClickWhenEnabledListener;

    public OnClickWhenDisableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnClickWhenDisableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnClickWhenEnabledListener(OnClickWhenDisableButton.OnClickWhenEnabledListener listener) {
        this.onClickWhenEnabledListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP counts, so one tap reports once; without a listener, the disabled layout
        // behaves like a plain one.
        if (!isEnabled() && event.getAction() == MotionEvent.ACTION_UP && onClickWhenEnabledListener != null
                && onClickWhenEnabledListener.onClickWhenEnabled()) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
