/*
 * Click handler for the event dialog's edit button: it reopens AddItemDialog with true, the
 * event's activity type and its raw JSON message.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.view.fragment.travel.additem.AddItemDialog;

final class DestinationFileCleaner implements View.OnClickListener {
    private final EventDetailDialog transportInfoFragment;
    private final String activityType;
    private final String messageJson;

    public DestinationFileCleaner(EventDetailDialog transportInfoFragment, String activityType, String messageJson) {
        this.transportInfoFragment = transportInfoFragment;
        this.activityType = activityType;
        this.messageJson = messageJson;
    }


    @Override
    public void onClick(View v) {
        // Shown through the event dialog's child fragment manager, so the add-item dialog is
        // nested under that dialog rather than the activity.
        AddItemDialog.showAddItem(true, activityType, messageJson, transportInfoFragment.getChildFragmentManager());
    }
}
