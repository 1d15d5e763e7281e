/*
 * Dialog fragment that shows the remember-ship-location layout and, when its root view is tapped,
 * asks for the location with request code 304; if location is disabled for that code, it shows the
 * location-denied rationale dialog.
 */
package com.velbevik.view.travel.locationdialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.velbevik.helpers.permissions.PermissionRationaleDialogs;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.dialog.LocationAwareDialog;
import com.tahiti.R;

public class LocationDialog extends LocationAwareDialog {

    public static void showDialog(final FragmentManager fragmentManager) {
        // Both calls use the class name as the fragment tag, and presentFragment runs before the
        // new instance is shown.
        DialogHelper.presentFragment(fragmentManager, LocationDialog.class.getName());
        new LocationDialog().show(fragmentManager, LocationDialog.class.getName());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.remenber_ship_location_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 304: request code for remembering the ship location
        view.setOnClickListener(v -> requestLocation(304, true, true, true));
    }

    @Override
    public final void onLocationDisabled(int requestCode) {
        super.onLocationDisabled(requestCode);
        // Other request codes get only the base class handling.
        if (requestCode == 304) {
            PermissionRationaleDialogs.showLocationDeniedDialog(requestCode, getChildFragmentManager(),
                    getContext());
        }

    }
}
