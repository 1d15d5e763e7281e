/*
 * Routes location and permission results into LocationRequester and PermissionResultHandler,
 * passing this dialog as the callback. Subclasses get empty defaults for each location outcome, so
 * they override only the ones they need.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Intent;
import android.location.Location;

import com.velbevik.location.LocationRequester;
import com.velbevik.helpers.permissions.PermissionResultHandler;

public abstract class LocationAwareDialog extends BaseDialogFragment implements LocationRequester.LocationResultCallback {

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // The resultCode is not forwarded; only the request code and data reach LocationRequester.
        LocationRequester.getInstance().onActivityResult(requestCode, data, this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionResultHandler.handlePermissionResult(requestCode, permissions, grantResults, this);
	}

	public final void requestLocation(int requestId, boolean displaySuccessMessage, boolean allowCachedData, boolean includeNetworkLocation) {
		// Always passes true as the fourth argument; the other flags come from the caller
		// unchanged.
		LocationRequester.getInstance().requestLocation(requestId, displaySuccessMessage, allowCachedData, true, includeNetworkLocation, this);
	}

	@Override
	public void onLocationPartial(int requestId, Location location) {}

	@Override
	public void onLocationFound(int requestId, Location location) {}

	@Override
	public void onLocationError(int requestId) {}

	@Override
	public void onLocationTimeout(int requestId) {}

	@Override
	public void onLocationCancelled(int requestId) {
		// A cancelled request is resumed under the same request id rather than ended.
		LocationRequester.getInstance().resumeRequest(requestId, this);
	}

	@Override
	public void onLocationDisabled(int requestId) {
		LocationRequester.getInstance();
	}

}
