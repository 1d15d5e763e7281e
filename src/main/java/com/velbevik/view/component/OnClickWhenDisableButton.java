package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button that still reports a tap while it is disabled, through OnClickWhenEnabledListener. Taps
 * on the enabled button go to the normal click listener.
 */
public class OnClickWhenDisableButton extends AppCompatButton {

    /**
     * Told about a tap on the disabled button. Returning true consumes the touch event.
     */
    public interface OnClickWhenEnabledListener {
        boolean onClickWhenEnabled();
    }

    private OnClickWhenEnabledListener onClickWhenEnabledListener;

    public OnClickWhenDisableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnClickWhenDisableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnClickWhenEnabledListener(OnClickWhenEnabledListener listener) {
        this.onClickWhenEnabledListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() && event.getAction() == MotionEvent.ACTION_UP && onClickWhenEnabledListener != null
                && onClickWhenEnabledListener.onClickWhenEnabled()) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
