/*
 * Reports a geofence id, state and action, plus closing.
 */
package com.velbevik.view.guide.adapter;

public interface OnGeofenceChangeListener
{
    void onGeofenceChanged(int id, int state, int action);

    void onClose();
}
