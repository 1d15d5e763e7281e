/*
 * Touch listener that asks the registration fragment to hide the soft keyboard and returns its
 * false result, so the touch is not consumed.
 */
package com.velbevik.view.fragment.login;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hide Keyboard
 */
final class HideKeyboardOnTouchListener implements View.OnTouchListener {

    private final RegisterGuideFragment fragment;

    public HideKeyboardOnTouchListener(RegisterGuideFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return fragment.hideKeyboard();
    }
}
