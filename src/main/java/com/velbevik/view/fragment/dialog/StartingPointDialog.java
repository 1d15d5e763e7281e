/*
 * Offers three ways to choose a starting point: the featured accommodation, locating on the map,
 * or the device's current location. Each choice is reported to the parent fragment, or else to the
 * activity, through StartingPointListener. Once the activity exists, it starts location request
 * 303, which only updates the current-location button and the child GPS indicator. It also starts
 * a background task that loads the featured point and shows the accommodation row only when that
 * point exists and is in bounds. Tapping the current-location button issues request 304, and the
 * location it finds is passed to the listener before the dialog closes.
 */
package com.velbevik.view.fragment.dialog;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Poi;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.view.component.OnClickWhenDisableButton;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.WaitingGPSGreenFragment;
import com.tahiti.R;

public class StartingPointDialog extends LocationAwareDialog implements View.OnClickListener {

    public static interface StartingPointListener {
        void onYourAccommodationClicked();
        void onLocationSelected(Location location);
        void onLocateOnMapClicked();
    }

    private View locateOnMapRow;
    private Location lastLocation;
    private OnClickWhenDisableButton currentLocationButton;
    private View yourAccoButton;
    private View yourAccommodationRow;
    private org.mapsforge.geo.GeoPoint accommodation;
    private WaitingGPSFragment gpsFragment;

    /**
     * The class name's string form serves as the fragment tag.
     */
    public static void showStartingPoint(FragmentManager fm) {
        StartingPointDialog d = new StartingPointDialog();
        d.show(fm, StartingPointDialog.class.toString());
    }

    @Override
    public void onClick(View view) {
        // Exceptions from any handler are logged and not rethrown; if one is thrown, dismiss is
        // skipped.
        try {
            switch (view.getId()) {
                case R.id.yourAccoBtn:
                    // accommodation stays null until the background load finishes; a tap before
                    // then only closes the dialog.
                    if (accommodation != null) {
                        accommodation.asLocation();
                        if (getParentFragment() instanceof StartingPointDialog.StartingPointListener) {
                            ((StartingPointDialog.StartingPointListener) getParentFragment()).onYourAccommodationClicked();
                        } else if (getActivity() instanceof StartingPointDialog.StartingPointListener) {
                            ((StartingPointDialog.StartingPointListener) getActivity()).onYourAccommodationClicked();
                        }
                    }
                    dismiss();
                    break;
                case R.id.locateOnMapTR:
                    if (getParentFragment() instanceof StartingPointDialog.StartingPointListener) {
                        ((StartingPointDialog.StartingPointListener) getParentFragment()).onLocateOnMapClicked();
                    } else if (getActivity() instanceof StartingPointDialog.StartingPointListener) {
                        ((StartingPointDialog.StartingPointListener) getActivity()).onLocateOnMapClicked();
                    }
                    dismiss();

                    break;
                // The same request is also reached through CurrentLocationClickListener when the
                // button is enabled.
                case R.id.currentLocationBtn:
                    requestCurrentLocation();
                    break;
                default:
                    break;
            }


        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
    }

    /**
     * Id 304 tells onLocationFound to pass the result to the listener and close the dialog.
     */
    final void requestCurrentLocation() {
        requestLocation(304, true, false, true);
    }

    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.genius_starting_point_dialog_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // Reuses a GPS fragment already restored under the tag, so recreation does not add a
        // second one.
        gpsFragment = (WaitingGPSFragment)fm.findFragmentByTag("gps_container");
        if(gpsFragment == null) {
            gpsFragment = new WaitingGPSGreenFragment();
            fm.beginTransaction()
                .add(R.id.gpsContainer, gpsFragment, "gps_container")
                .commit();
        }

        currentLocationButton = view.findViewById(R.id.currentLocationBtn);
        currentLocationButton.setOnClickListener(this);
        // lastLocation is null in a new instance, so the button usually starts disabled. Later 303
        // results enable it through updateButtonState without checking permission again.
        currentLocationButton.setEnabled(CommonUtils.hasLocationPermission(getContext()) && lastLocation!= null);
        currentLocationButton.setOnClickWhenEnabledListener(new CurrentLocationClickListener(this));
        locateOnMapRow = view.findViewById(R.id.locateOnMapTR);
        locateOnMapRow.setOnClickListener(this);

        yourAccoButton = view.findViewById(R.id.yourAccoBtn);
        yourAccoButton.setOnClickListener(this);
        yourAccommodationRow = view.findViewById(R.id.yourAccommodationTR);
        // The row stays hidden until the featured point arrives and passes the bounds check.
        yourAccommodationRow.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Request 303 only refreshes the button state and the GPS indicator; it never closes the
        // dialog.
        requestLocation(303, false, false, true);
        AsyncRunner.runInBackground(new BackgroundTask<org.mapsforge.geo.GeoPoint>() {
            @Override
            public final void onResult(org.mapsforge.geo.GeoPoint result) {
                super.onResult(result);
                // Results that arrive after the activity is gone are ignored.
                if (isActivityGone()) return;
                accommodation = result;
                View view = getView();
                if(view != null) {
                    // Visible only when a point was loaded and lies within bounds; otherwise the
                    // button is disabled and the row hidden.
                    Boolean visible = result!= null && result.isInBounds();
                    view.findViewById(R.id.yourAccoBtn).setEnabled(visible);
                    view.findViewById(R.id.yourAccommodationTR).setVisibility(visible ? View.VISIBLE:View.GONE);
                }
            }

            @Override
            public final org.mapsforge.geo.GeoPoint compute() throws Exception {
                // When showPois is false, null is returned, so the accommodation row stays hidden.
                if (MapManager.obtain(getContext()).showPois) {
                    return Poi.loadFeatured(SuggestionDao.getInstance(getContext()));
                }
                return null;
            }
        });
    }

    /**
     * Drops the view, location and point references so nothing outlives the dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        currentLocationButton = null;
        lastLocation = null;
        yourAccoButton = null;
        yourAccommodationRow = null;
        locateOnMapRow = null;
        accommodation = null;
        gpsFragment = null;
    }


    @Override
    public final void onLocationTimeout(int id) {
        super.onLocationTimeout(id);
        // The GPS fragment may already be released, so it is checked for null before each update.
        if(gpsFragment != null) {
            gpsFragment.setBlinking(true);
        }
    }

    @Override
    public final void onLocationError(int id) {
        super.onLocationError(id);
        if(gpsFragment != null) {
            gpsFragment.setBlinking(false);
        }
    }

    @Override
    public final void onLocationFound(int id, Location location) {
        super.onLocationFound(id, location);
        lastLocation = location;
        if(gpsFragment != null) {
            // Mode 801 is used for a non-null location and 802 for null, the same mode used for
            // partial fixes.
            gpsFragment.applyGpsMode(location != null ? 801 : 802);
        }
        // For request 304, the listener receives the location even when it is null, and the early
        // return skips the 303 handling.
        if(id == 304) {
            if (getParentFragment() instanceof StartingPointDialog.StartingPointListener) {
                ((StartingPointDialog.StartingPointListener) getParentFragment()).onLocationSelected(location);
            } else if (getActivity() instanceof StartingPointDialog.StartingPointListener) {
                ((StartingPointDialog.StartingPointListener) getActivity()).onLocationSelected(location);
            }
            dismiss();
            return;
        }
        if(id == 303) {
            updateButtonState(true, location);
        }
    }

    @Override
    public final void onLocationPartial(int id, Location location) {
        super.onLocationPartial(id, location);
        if(gpsFragment != null) {
            gpsFragment.applyGpsMode(802);
        }
        // A partial fix updates lastLocation and the button only for request 303; for request 304
        // only the GPS mode changes.
        if(id == 303) {
            lastLocation = location;
            updateButtonState(false, location);
        }
    }

    /**
     * Enables the button exactly when a location is known. A full fix uses dark grey text and a
     * partial fix light grey. Needs currentLocationButton, so it only works between onViewCreated
     * and onDestroy.
     */
    private void updateButtonState(boolean strict, Location location) {
        MapManager.isDebug();
        currentLocationButton.setEnabled(location != null);
        currentLocationButton.setTextColor(strict ?
            ContextCompat.getColor(getContext(), R.color.darkGreyColor):
            ContextCompat.getColor(getContext(), R.color.lightGreyColor)
        );
    }
}
