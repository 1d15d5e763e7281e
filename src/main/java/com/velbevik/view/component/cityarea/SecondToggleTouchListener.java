/*
 * Touch listener for the second toggle button: on each touch event it passes the item tagged on
 * that button, the area item, to the fragment's selectCity.
 */
package com.velbevik.view.component.cityarea;

import android.view.MotionEvent;
import android.view.View;

import com.velbevik.view.fragment.dialog.ItemPickerDialog;

final class SecondToggleTouchListener implements View.OnTouchListener {
    private final CityAreaFragment fragment;

    public SecondToggleTouchListener(CityAreaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // The tag is set in onLoadFinished and stays null until the first load finishes.
        ItemPickerDialog.PickItem areaItem = (ItemPickerDialog.PickItem) fragment.toggle.secondButton.getTag();
        fragment.selectCity(areaItem);
        // Consuming every event means down, move and up each call selectCity.
        return true;
    }
}
