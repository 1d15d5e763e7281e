/*
 * Callback interface reporting a single new index value.
 */
package com.velbevik.view.fragment.map;

public interface MapEventListener {

    public void onIndexChanged(int newIndex);
}
