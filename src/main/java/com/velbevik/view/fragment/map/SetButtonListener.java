/*
 * Click handler for the set button of PositionFromMapDialog that reports the map centre and closes
 * the dialog.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

final class SetButtonListener implements View.OnClickListener {

    private final PositionFromMapDialog owner;

    public SetButtonListener(PositionFromMapDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // The cast requires the child to be an AbstractMapFragment; a missing child makes the
        // click do nothing.
        AbstractMapFragment fragment = (AbstractMapFragment) owner.getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (fragment != null) {
            final org.mapsforge.geo.GeoPoint center = fragment.getCenterPoint();
            // With no centre the click does nothing and the dialog stays open.
            if (center == null) {
                return;
            }
            // The parent fragment wins over the activity; if neither listens, the dialog still
            // dismisses without reporting.
            if (owner.getParentFragment() instanceof PositionFromMapDialog.LocationPickerListener) {
                ((PositionFromMapDialog.LocationPickerListener) owner.getParentFragment()).onPositionPicked(center.getLatitude(), center.getLongitude());
            } else if (owner.getActivity() instanceof PositionFromMapDialog.LocationPickerListener) {
                ((PositionFromMapDialog.LocationPickerListener) owner.getActivity()).onPositionPicked(center.getLatitude(), center.getLongitude());
            }
            owner.dismiss();
        }
    }

}
