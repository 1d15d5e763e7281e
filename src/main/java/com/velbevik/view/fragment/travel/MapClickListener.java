/*
 * Click handler for the event dialog's map button. It opens LocatePositionDialog at the event's
 * coordinates, with the event name and activity type, on the activity's fragment manager.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.view.fragment.map.LocatePositionDialog;

final class MapClickListener implements View.OnClickListener {
    private final EventDetailDialog transportInfoFragment;
    private final double latitude;
    private final double longitude;
    private final String activityType;

    public MapClickListener(EventDetailDialog transportInfoFragment, double latitude, double longitude, String activityType) {
        this.transportInfoFragment = transportInfoFragment;
        this.latitude = latitude;
        this.longitude = longitude;
        this.activityType = activityType;
    }


    @Override
    public void onClick(View v) {
        // eventName is read from the dialog at click time rather than at construction, so it holds
        // whatever that field contains when the button is tapped.
        LocatePositionDialog.showLocateMapWithOptions(latitude, longitude, transportInfoFragment.eventName, true, true, activityType, transportInfoFragment.getActivity().getSupportFragmentManager());
    }
}
