/*
 * A SwitchCompat that, when throttleEnabled is set, drops touch events arriving within 500 ms of
 * the last one it accepted.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

public class SwitchButton extends SwitchCompat {

    private boolean throttleEnabled = false;
    private long lastClickTime = -1;

    public interface SwitchCheckedListener extends CompoundButton.OnCheckedChangeListener {
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(!throttleEnabled){
            return super.dispatchTouchEvent(ev);
        }
        // lastClickTime starts at -1, so the first event is passed on and starts the window. Each
        // later event passes only if more than 500 ms have gone by, and dropped events return
        // false.
        if(lastClickTime < 1){
            lastClickTime = System.currentTimeMillis();
            return super.dispatchTouchEvent(ev);
        }
        else if(System.currentTimeMillis() - lastClickTime > 500){
            lastClickTime = System.currentTimeMillis();
            return super.dispatchTouchEvent(ev);
        }
        return false;
    }

}
