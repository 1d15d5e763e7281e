/*
 * Callback receiving an integer value's previous and new value whenever it changes.
 */
package com.velbevik.view.fragment.dialog;

public interface ValueChangeListener {
    void onValueChanged(int oldValue, int newValue);
}
