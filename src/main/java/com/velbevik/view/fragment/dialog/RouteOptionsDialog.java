/*
 * Offers ways to route to a destination POI: from the device location, a previous POI, a featured
 * accommodation POI, or by locating it on the map. showRouteDialog packs the ids and flags into
 * arguments, and onCreate reads them back. onViewCreated adds the child fragments, wires the
 * buttons and starts a button-only location request. It also loads the POIs and the map bounding
 * box in the background. Clicks check those points against the box and either open the in-app map
 * or show a MessageDialog. For the matching codes, logError builds an external directions URL.
 */
package com.velbevik.view.fragment.dialog;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.location2.LocationCache;
import com.velbevik.model.AppSection;
import com.velbevik.model.PlaceAction;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Subject;
import com.velbevik.ride.UberLinks;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.Typefaces;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.OnClickWhenDisableButton;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.WaitingGPSGreenFragment;
import com.velbevik.view.fragment.transport2.TransportModeFragment;
import com.tahiti.R;

public class RouteOptionsDialog extends LocationAwareDialog implements View.OnClickListener, TransportModeFragment.TransportModeListener {

    private static final String CURRENT_SUBJECT_KEY = "KY_CURRENT_SUBJECT";

    /**
     * Bounding box of the map area, loaded in the background. It stays null until that load
     * finishes and is cleared in onDestroy. Every in-app routing branch tests points against it.
     */
    private BoundingBox currentPoi;
    private int previousLocationId;
    private int endLocationId;
    private boolean showAccommodationButton;
    private boolean showPreviousButton;
    /**
     * True only when the previous button is shown and previousLocationId is positive.
     */
    private boolean previousEnabled;
    private int currentSubject;
    /**
     * Disabled when the view is built and enabled by the code-303 location callbacks once a fix
     * arrives.
     */
    private OnClickWhenDisableButton currentLocationButton;
    private View previousPoiButton;
    private WaitingGPSFragment gpsFragment;
    /**
     * The three POIs are assigned on the background thread in onViewCreated, so click handlers can
     * see null before that load completes.
     */
    private Poi previousLocation;
    private Poi endLocation;
    private Poi accommodationLocation;
    /**
     * Selects which locate-on-map branch runs in onClick.
     */
    private int mode;

    public static void showRouteDialog(int mode, int end, int start, int currentSubjectId, boolean showAccommodationButton,
                                       boolean showPrevious, FragmentManager fragmentManager) {
        // Uses the same tag that show() uses below.
        DialogHelper.presentFragment(fragmentManager, RouteOptionsDialog.class.getName());

        RouteOptionsDialog dialog = new RouteOptionsDialog();
        Bundle b = new Bundle();
        b.putBoolean("show_acco_btn", showAccommodationButton);
        b.putBoolean("show_previous_btn", showPrevious);
        b.putInt("end_location_id", end);
        // The start argument is stored as the previous location id.
        b.putInt("previous_location_id", start);
        b.putInt(CURRENT_SUBJECT_KEY, currentSubjectId);
        b.putInt("MODE_KEY", mode);

        dialog.setArguments(b);
        dialog.show(fragmentManager, RouteOptionsDialog.class.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Without arguments, every field keeps its Java default of 0 or false rather than -1.
        // previousEnabled therefore stays false.
        if (args == null)
            return;

        previousLocationId = args.getInt("previous_location_id", -1);
        showPreviousButton = args.getBoolean("show_previous_btn", false);
        // For example, show_previous_btn true with id 0 or -1 gives false, while id 42 gives true.
        previousEnabled = showPreviousButton && previousLocationId > 0;
        currentSubject = args.getInt(CURRENT_SUBJECT_KEY, -1);
        endLocationId = args.getInt("end_location_id", -1);
        showAccommodationButton = args.getBoolean("show_acco_btn", false);
        mode = args.getInt("MODE_KEY", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog attaches the returned view itself.
        return inflater.inflate(R.layout.dialog_route_user_dialog, container, false);
    }

    /**
     * The three codes handled here are the values passed as the first argument to
     * MessageDialog.presentWithTitle elsewhere in this class. Any other code is ignored.
     */
    @Override
    public final void logError(int tabTitle, String message, Object extra) {
        // 1001: previous location route, 100: accommodation route
        if (tabTitle == R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries
                || tabTitle == 1001
                || tabTitle == 100) {
            // When offline, no URL is built and nothing else happens.
            if (!((BaseMtripActivity) getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
                return;
            }

            AsyncRunner.runInBackground(new BackgroundTask() {

                @Override
                public Object compute() throws Exception {
                    return resolveText();
                }

                private String resolveText() {
                    try {
                        // The outside-bounds code uses the most recent cached device location as
                        // the origin, and the other two codes use a stored POI.
                        if (tabTitle == R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries)
                            return MapDao.directionsUrlFromPoint(LocationCache.getInstance().getRecentLocation(), endLocation);
                        else if (tabTitle == 1001)
                            return MapDao.directionsUrlWithMode(previousLocation, endLocation, getContext());
                        else if (tabTitle == 100)
                            return MapDao.directionsUrlWithMode(accommodationLocation, endLocation, getContext());
                    } catch (Exception e) {
                        // A failure is reported as non-fatal, and the method falls through to
                        // return null.
                        ExceptionReporter.logException(e, false);
                    }

                    return null;
                }

                @Override
                public void onResult(Object result) {
                    final String text = (String) result;
                    super.onResult(text);

                    // A null or blank URL, or a gone activity, leaves the dialog open.
                    if (isActivityGone() || TextUtils2.isBlank(text))
                        return;

                    dismiss();
                    ActivityNavigator.openUrlInBrowser(text, (BaseMtripActivity) getActivity());
                }
            });
        }
    }

    @Override
    public final void logInfo(int tabTitle, String message, Object extra) {

    }

    @Override
    public final void onProgress(int tabTitle) {

    }

    @Override
    public final void onModeSelected(int mode) {
        // Only mode 4 has an effect; every other mode value is ignored here.
        if (mode == 4) {
            // The origin text comes from three string resources. If it is blank, or the
            // destination has not loaded yet, nothing opens.
            String from = TripHelper.buildThreePartString(R.string.ua_sk, R.string.ua_em, R.string.ua_ss, getContext());

            if (TextUtils2.isBlank(from) || endLocation == null)
                return;

            // A null POI name is passed as an empty string.
            UberLinks.openUberPickup(
                    endLocation.asLocation(),
                    "",
                    from,
                    TextUtils2.emptyIfNull(endLocation.name),
                    getActivity());
        }
    }

    /**
     * Any exception thrown in a branch is reported as non-fatal, and the dialog stays open.
     */
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.locateOnMapTR:
                    // In this mode the dialog is dismissed even when endLocation is still null,
                    // and in that case no map opens.
                    if (mode == 543) {
                        if (endLocation != null) {

                            double latitude = endLocation.getLatitude();
                            double longitude = endLocation.getLongitude();
                            // With maxZoom 15 the zoom becomes 16. Without a box, both the zoom
                            // and the city id are -1.
                            int mapZoom = currentPoi != null ? currentPoi.maxZoom + 1 : -1;
                            int cityId = currentPoi != null ? currentPoi.cityId : -1;

                            ActivityNavigator.openLocateOnMap(latitude,
                                    longitude,
                                    mapZoom,
                                    endLocationId,
                                    cityId,
                                    PlaceAction.FOR_ROUTAGE_POI_DETAIL,
                                    getParentFragment(),
                                    getActivity());
                        }
                        dismiss();
                    } else if (mode == 465) {
                        // The destination must lie inside the box. Otherwise a MessageDialog is
                        // shown under the outside-bounds string id, and logError later handles
                        // that code. Modes other than 543 and 465 do nothing.
                        if (currentPoi != null && currentPoi.contains(endLocation)) {
                            double latitude = endLocation.getLatitude();
                            double longitude = endLocation.getLongitude();
                            int mapZoom = currentPoi.maxZoom + 1;
                            int endId = endLocation.id;
                            int cityId = currentPoi.cityId;

                            ActivityNavigator.openLocateOnMap(latitude,
                                    longitude,
                                    mapZoom,
                                    endId,
                                    cityId,
                                    PlaceAction.FOR_ROUTAGE_TRIP,
                                    getParentFragment(),
                                    getActivity());
                            dismiss();
                        } else {
                            MessageDialog.presentWithTitle(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries,
                                    getString(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries),
                                    getString(R.string.Cancel),
                                    getString(R.string.OK),
                                    getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
                                    null,
                                    getChildFragmentManager());
                        }
                    }
                    break;
                case R.id.previousPoiBtn:
                    // A non-positive id makes the click do nothing.
                    if (previousLocationId > 0) {
                        getContext();
                        MapManager.isDebug();

                        // The origin and the destination must both be inside the box. If either
                        // fails, or the box is not loaded yet, code 1001 is sent to the
                        // MessageDialog instead.
                        if (currentPoi != null && currentPoi.contains(previousLocation) && currentPoi.contains(endLocation)) {
                            ActivityNavigator.saveMapSettingsAndOpen(endLocationId, previousLocationId, AppSection.ROUTAGE, getActivity());

                            dismiss();
                        } else {
                            MessageDialog.presentWithTitle(1001, getString(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries),
                                    getString(R.string.Cancel),
                                    getString(R.string.OK),
                                    getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
                                    null,
                                    getChildFragmentManager());


                        }
                    }

                    break;
                case R.id.yourAccoBtn:
                    getContext();
                    MapManager.isDebug();

                    // This branch dismisses before navigating, whereas the previous-POI branch
                    // navigates first.
                    if (currentPoi.contains(accommodationLocation) && currentPoi.contains(endLocation)) {
                        dismiss();
                        ActivityNavigator.saveMapSettingsAndOpen(endLocationId, accommodationLocation.id, AppSection.ROUTAGE, getActivity());
                    } else {
                        MessageDialog.presentWithTitle(100, getString(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries),
                                getString(R.string.Cancel),
                                getString(R.string.OK),
                                getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
                                null,
                                getChildFragmentManager());

                    }
                    break;
                // The same request is started by GpsRequestListener.
                case R.id.currentLocationBtn:
                    getContext();
                    MapManager.isDebug();

                    requestGps();
                    break;
            }


        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

    }

    // 305: current location request for routing
    final void requestGps() {
        // Results come back through the onLocation* callbacks below under code 305.
        requestLocation(305, true, false, true);
    }

    @Override
    public final void onLocationTimeout(int requestCode) {
        super.onLocationTimeout(requestCode);
        // For code 305 the button is disabled and the GPS fragment blinks.
        if (requestCode == 305)
            setGpsWaiting(true);

    }

    @Override
    public final void onLocationError(int requestCode) {
        super.onLocationError(requestCode);
        if (requestCode == 305) {
            // On an error the button is re-enabled and the blinking stops.
            setGpsWaiting(false);
        }
    }

    @Override
    public final void onLocationFound(int requestCode, Location location) {
        super.onLocationFound(requestCode, location);
        if (requestCode == 305) {
            // GPS_MODE is stored as 2 here, and as 802 for a partial fix.
            AppSettings.getInstance(getContext()).putInt("GPS_MODE", 2);
            dismiss();
            // The platform Location is wrapped in a GeoPoint. The early return keeps the code-303
            // handling below from touching a dismissed dialog.
            ActivityNavigator.saveLocationAndOpenMap(endLocationId, true, new org.mapsforge.geo.GeoPoint(location), AppSection.ROUTAGE, getActivity());
            return;
        }
        // 303: location request that only updates the current location button
        if (requestCode == 303)
            updateLocationButton(true, location);
    }

    @Override
    public final void onLocationPartial(int requestCode, Location location) {
        super.onLocationPartial(requestCode, location);

        // A partial fix for routing does not open the in-app map. It shows a MessageDialog under
        // the outside-bounds string id, which is the same code logError handles with the cached
        // recent location.
        if (requestCode == 305) {
            AppSettings.getInstance(getContext()).putInt("GPS_MODE", 802);

            MessageDialog.presentWithTitle(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries,
                    getString(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries),
                    getString(R.string.Cancel),
                    getString(R.string.OK),
                    getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
                    null,
                    getChildFragmentManager());

            return;
        }
        // A partial fix for code 303 enables the button but colours it light grey.
        if (requestCode == 303)
            updateLocationButton(false, location);

    }

    /**
     * The button is enabled exactly when a location is given. It is dark grey for a full fix and
     * light grey for a partial one.
     */
    private void updateLocationButton(boolean accurate, Location location) {
        getContext();
        MapManager.isDebug();
        currentLocationButton.setEnabled(location != null);
        currentLocationButton.setTextColor(accurate
                ? ContextCompat.getColor(getContext(), R.color.darkGreyColor)
                : ContextCompat.getColor(getContext(), R.color.lightGreyColor));
    }

    /**
     * The button is disabled while waiting, and the GPS fragment's blinking follows the same flag.
     */
    private void setGpsWaiting(boolean waiting) {
        currentLocationButton.setEnabled(!waiting);
        gpsFragment.setBlinking(waiting);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager childFragmentManager = getChildFragmentManager();
        // Looking the fragment up by tag first avoids adding a second TransportModeFragment when
        // the view is rebuilt and the child manager still holds one.
        if (childFragmentManager.findFragmentByTag("route_mode_container") == null)
            childFragmentManager.beginTransaction()
                    .add(R.id.routeModeContainer, new TransportModeFragment(), "route_mode_container")
                    .commit();


        // The field is kept across view rebuilds. If it is null, an existing child under
        // gps_container is reused before a new one is created.
        if (gpsFragment == null) {
            gpsFragment = (WaitingGPSFragment) childFragmentManager.findFragmentByTag("gps_container");
            if (gpsFragment == null) {
                gpsFragment = new WaitingGPSGreenFragment();
                childFragmentManager.beginTransaction()
                        .add(R.id.gpsContainer, gpsFragment, "gps_container")
                        .commit();
            }
        }


        currentLocationButton = view.findViewById(R.id.currentLocationBtn);

        // The transport row stays visible only when MapManager reports offlineMode.
        boolean showTransport = MapManager.getInstance(getContext()).offlineMode;
        if (!showTransport)
            view.findViewById(R.id.transPortInfoRow).setVisibility(View.GONE);

        currentLocationButton.setOnClickListener(this);
        currentLocationButton.setEnabled(false);
        // Plain clicks go to onClick, while the enabled-click listener routes to requestGps.
        currentLocationButton.setOnClickWhenEnabledListener(new GpsRequestListener(this));


        view.findViewById(R.id.locateOnMapTR)
                .setOnClickListener(this);


        previousPoiButton = view.findViewById(R.id.previousPoiBtn);
        previousPoiButton.setOnClickListener(this);
        previousPoiButton.setEnabled(previousEnabled);
        view.findViewById(R.id.previousTR)
                .setVisibility(showPreviousButton ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.tableRow5Sep)
                .setVisibility(showPreviousButton ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.yourAccoBtn)
                .setOnClickListener(this);

        // The accommodation row stays hidden until the background result enables it.
        view.findViewById(R.id.yourAccommodationTR)
                .setVisibility(View.GONE);

        // Code 303 only updates the current-location button.
        requestLocation(303, false, false, true);

        AsyncRunner.runInBackground(new BackgroundTask<Object>() {
            @Override
            public Object compute() throws Exception {
                return resolveValues();
            }

            private Object[] resolveValues() {
                String subject = "";
                try {
                    // The subtitle is loaded only when the previous button is enabled. Otherwise
                    // the text stays empty.
                    if (previousEnabled)
                        subject = Subject.loadSubjectInfo(SuggestionDao.getInstance(getContext()), currentSubject).subtitle;


                    // These fields are written on the background thread and read later by the
                    // click handlers on the main thread.
                    previousLocation = Poi.loadPoiBasic(previousLocationId, SuggestionDao.getInstance(getContext()));
                    endLocation = Poi.loadPoiBasic(endLocationId, SuggestionDao.getInstance(getContext()));
                    currentPoi = BoundingBox.getDefaultBox(SuggestionDao.getInstance(getContext()));


                    if (MapManager.getInstance(getContext()).showPois && showAccommodationButton)
                        accommodationLocation = Poi.loadFeatured(SuggestionDao.getInstance(getContext()));

                    // Returns [accommodationEnabled, subtitle]. For example, an accommodation
                    // whose id equals endLocationId gives false.
                    if (!isActivityGone() && MapManager.getInstance(getContext()).showPois && showAccommodationButton)
                        return new Object[]{
                                accommodationLocation != null && accommodationLocation.isInBounds() && accommodationLocation.id != endLocationId,
                                subject
                        };

                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }

                // Reached on failure, or when POIs or the accommodation button are off. The
                // subtitle may already be filled in.
                return new Object[]{false, subject};
            }

            @Override
            public void onResult(Object result) {
                Object[] objects = (Object[]) result;

                super.onResult(objects);
                // The callback can arrive after the activity or the view is gone, so it returns
                // early in those cases.
                if (isActivityGone() || objects == null || objects.length != 2)
                    return;

                View rootView = getView();
                if (rootView == null)
                    return;
                // objects[0] is always a Boolean, so parsing its string form gives the same value.
                boolean accommodationEnabled = Boolean.parseBoolean(objects[0].toString());
                rootView.findViewById(R.id.yourAccoBtn)
                        .setEnabled(accommodationEnabled);

                rootView.findViewById(R.id.yourAccommodationTR)
                        .setVisibility(accommodationEnabled ? View.VISIBLE : View.GONE);

                TextView previousTextView = (TextView) rootView.findViewById(R.id.previousITV);

                // The text is set even when empty, which blanks the label.
                previousTextView.setText(objects[1].toString());
                previousTextView.setTypeface(Typefaces.getMtripSubjectsFont(getContext()));

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // References are dropped so the destroyed dialog does not keep views, fragments or POIs
        // alive.
        currentPoi = null;
        currentLocationButton = null;
        previousPoiButton = null;
        gpsFragment = null;
        previousLocation = null;
        endLocation = null;
        accommodationLocation = null;
    }


}
