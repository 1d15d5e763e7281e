/*
 * Shows one ground transport booking as a full-screen dialog, read from a JSON string passed in
 * the "mess" argument. newInstance creates and shows the dialog. onViewCreated parses the JSON
 * once, fills the header, company, departure, arrival, duration, comment and car model rows, and
 * starts background tasks for travellers, tags and the ride-service button. The pickup location
 * and departure airport it stores in fields are shared with the click listeners and with
 * onLocationFound, which answers the route button's location request; onDestroy clears both. Edit
 * and delete are offered only when the JSON's creator id matches the current user.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.ActivityNavigator;
import com.velbevik.api.TransportApi;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.TagTravelSync;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.Typefaces;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.poi.PoiDetailHelper;
import com.velbevik.view.fragment.transport.AddTransportFragment;
import com.velbevik.view.fragment.weather.WeatherNowFragment;
import com.tahiti.R;
import org.json.JSONObject;

public class TransportDialogFragment extends TransportInfoFragment {

    /**
     * Calls presentFragment with the same tag that show uses below, then builds the dialog with a
     * full-screen style and from_edit set to false; the JSON string is stored as is and is parsed
     * only in onViewCreated.
     */
    public static TransportDialogFragment newInstance(final String mess, final FragmentManager fragmentManager) {
        presentFragment(fragmentManager, TransportDialogFragment.class.toString());

        final TransportDialogFragment frag = new TransportDialogFragment();
        frag.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle args = new Bundle();
        args.putString("mess", mess);
        args.putBoolean("from_edit", false);
        frag.setArguments(args);
        frag.show(fragmentManager, TransportDialogFragment.class.toString());

        return frag;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.voyage_transport_car_dialog, container);
    }

    /**
     * Departure airport kept from onViewCreated so that onLocationFound can add it to the
     * directions URL after that method returns.
     */
    private String departureAirport;

    @Override
    public final void onLocationFound(final int requestType, final Location location) {
        // The superclass handles every request first; only request 305, sent by
        // LocationRequestClickListener, gets further handling here.
        super.onLocationFound(requestType, location);

        switch (requestType) {
            case 305:

                // Builds a directions URL from the found device location to the stored pickup
                // location and departure airport, and opens it in a custom tab; the cast needs the
                // host activity to be a BaseMtripActivity.
                ActivityNavigator.openCustomTab(MapDao.directionsUrl(location, pickupLocation, departureAirport), (BaseMtripActivity) getActivity());
                break;
        }
    }

    /**
     * Package-private so that OpenMapClickListener can read it at click time; it is set from
     * departure_lat and departure_lng further down in onViewCreated.
     */
    Location pickupLocation;

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All binding steps run inside one try, so an exception, such as malformed JSON in "mess",
        // is logged and every step after it is skipped.
        try {
            final Context context = view.getContext();
            final JSONObject args = new JSONObject(getArguments().getString("mess"));
            final String transportType = args.optString("transport_type");


            String logoUrl = args.optString("company_logo_small");

            final ImageView img = view.findViewById(R.id.hearderTransportLogoIV);

            if (!TextUtils2.isBlank(logoUrl)) {
                img.setVisibility(View.VISIBLE);
                // The cache file name is a fixed prefix plus the lowercased file name taken from
                // the logo URL.
                final String fileName = "picture_company_logo_img_"
                        + (FileUtil.fileNameFromUrl(logoUrl)).toLowerCase();


                ImageLoader.loadWithCacheDir(fileName, logoUrl, img, StoragePaths.getInstance(context).getGraphicsDir());
            } else {
                img.setVisibility(View.GONE);
            }

            final String departureLabel = args.optString("departure_city");
            final String arrivalLabel = args.optString("arrival_city");


            ((TextView) view.findViewById(R.id.departureTitleHeaderTV)).setText(R.string.Pick_up);
            ((TextView) view.findViewById(R.id.arrivalTitleHeaderTV)).setText(R.string.Drop_off);
            ((ImageView) view.findViewById(R.id.travelHeaderIV)).setImageResource(TripHelper.getTransportIconRes(transportType));

            final TextView transportMode = view.findViewById(R.id.iconTransportMode);
            transportMode.setText(TripHelper.getTransportIconGlyph(transportType));
            transportMode.setTypeface(Typefaces.getMtripFont(context));

            ((TextView) view.findViewById(R.id.departureTitleTV)).setText(TextUtils2.emptyIfNull(departureLabel));
            ((TextView) view.findViewById(R.id.arrivalTitleTV)).setText(TextUtils2.emptyIfNull(arrivalLabel));

            final String airlineFullName = args.optString("airline_company");
            final boolean noCompany = TextUtils2.isBlank(airlineFullName);
            final String fltNumber = args.optString("transport_number");
            final boolean noIdNumber = TextUtils2.isBlank(fltNumber);

            // All four company and number views are made visible first, so the branches below only
            // have to hide what is missing.
            final View compNumView = view.findViewById(R.id.transportNumberContainer);
            compNumView.setVisibility(View.VISIBLE);
            final TextView compNumVal = view.findViewById(R.id.transporNumberValueTV);
            compNumVal.setVisibility(View.VISIBLE);
            final TextView compVal = view.findViewById(R.id.companyValueTV);
            compVal.setVisibility(View.VISIBLE);
            final View bah = view.findViewById(R.id.compNumberTL);
            bah.setVisibility(View.VISIBLE);

            // Both blank hides the whole table; a company alone hides the number container and
            // shows only the company text; a number alone hides the company text and shows only
            // the number.
            if (noCompany || noIdNumber) {
                if (TextUtils2.isBlank(airlineFullName) && TextUtils2.isBlank(fltNumber)) {
                    bah.setVisibility(View.GONE);
                    compNumView.setVisibility(View.GONE);
                } else if (!noCompany) {
                    compNumView.setVisibility(View.GONE);
                    compVal.setText(airlineFullName);
                } else if (!noIdNumber) {
                    compVal.setVisibility(View.GONE);
                    compNumVal.setText(fltNumber);
                }
            } else {
                compNumVal.setText(fltNumber);
                compVal.setText(airlineFullName);
            }

            // Stored in the field as well as in this local so that onLocationFound can use it
            // later.
            final String departureAirport = args.optString("departure_airport");
            this.departureAirport = departureAirport;
            final String departureTerminalCode = args.optString("departure_terminal");
            final String departureAddress = args.optString("departure_address");
            final boolean noDepartureAirport = TextUtils2.isBlank(departureAirport);
            // The terminal row counts as present if either the terminal code or the address is
            // set; the address is displayed, or the terminal code when there is no address.
            final boolean noDepartureTerminal = (TextUtils2.isBlank(departureTerminalCode)) && (TextUtils2.isBlank(departureAddress));

            bindDeparture(args, view);

            // The departure block is hidden entirely only when both the airport and the terminal
            // row are blank; otherwise each of the two rows is hidden or filled on its own.
            if (noDepartureAirport && noDepartureTerminal) {
                view.findViewById(R.id.depInfoLL).setVisibility(View.GONE);
                view.findViewById(R.id.depInfoTitle).setVisibility(View.GONE);
            } else {
                if (noDepartureAirport) {
                    view.findViewById(R.id.departureCityNameTV).setVisibility(View.GONE);
                } else {
                    ((TextView) view.findViewById(R.id.departureCityNameTV)).setText(departureAirport);
                }
                if (noDepartureTerminal) {
                    view.findViewById(R.id.departureTerminalNumberTV).setVisibility(View.GONE);
                } else {
                    // When the address repeats the airport name, ignoring case, the terminal row
                    // is hidden so the name is not shown twice; for example, airport "JFK" with
                    // address "jfk" leaves only the airport row.
                    if (!noDepartureAirport && departureAirport.equalsIgnoreCase(departureAddress)) {
                        view.findViewById(R.id.departureTerminalNumberTV).setVisibility(View.GONE);
                    } else {
                        ((TextView) view.findViewById(R.id.departureTerminalNumberTV)).setText(TextUtils2.isBlank(departureAddress)
                                ? departureTerminalCode : departureAddress);
                    }
                }
            }

            bindArrival(args, view);

            final String arrivalAirport = args.optString("arrival_airport");
            final String arrivalTerminalCode = args.optString("arrival_terminal");
            final String arrivalAddress = args.optString("arrival_address");
            final boolean noArrivalAirport = TextUtils2.isBlank(arrivalAirport);
            final boolean noArrivalTerminal = (TextUtils2.isBlank(arrivalTerminalCode)) && (TextUtils2.isBlank(arrivalAddress));

            // Same rules as the departure block, applied to the arrival fields.
            if (noArrivalAirport && noArrivalTerminal) {
                view.findViewById(R.id.arrInfoLL).setVisibility(View.GONE);
                view.findViewById(R.id.arrInfoTitle).setVisibility(View.GONE);
            } else {
                if (noArrivalAirport) {
                    view.findViewById(R.id.arrivalCityNameTV).setVisibility(View.GONE);
                } else {
                    ((TextView) view.findViewById(R.id.arrivalCityNameTV)).setText(arrivalAirport);
                }
                if (noArrivalTerminal) {
                    view.findViewById(R.id.arrivalTerminalNumberTV).setVisibility(View.GONE);
                } else {
                    if (!noArrivalAirport && arrivalAirport.equalsIgnoreCase(arrivalAddress)) {
                        view.findViewById(R.id.arrivalTerminalNumberTV).setVisibility(View.GONE);
                    } else {
                        ((TextView) view.findViewById(R.id.arrivalTerminalNumberTV)).setText(TextUtils2.isBlank(arrivalAddress)
                                ? arrivalTerminalCode : arrivalAddress);
                    }
                }
            }

            // compute only obtains the SuggestionDao instance and returns false, or returns null
            // when the fragment has no context by then.
            AsyncRunner.runInBackground(new BackgroundTask<Boolean>() {
                @Override
                public Boolean compute() throws Exception {
                    final Context context = getContext();
                    if (context == null) return null;
                    SuggestionDao.getInstance(context);

                    return false;
                }

                @Override
                public void onResult(final Boolean result) {
                    super.onResult(result);
                    // Stops here when the activity, view or context is gone, because the task can
                    // finish after the fragment has been torn down.
                    if (isActivityGone() || getView() == null || getContext() == null) return;

                    // Main travellers are bound only when user_infos is present and compute
                    // returned false; a null result skips them, but other travellers are still
                    // bound below.
                    if (args.has("user_infos")) {
                        if (result != null && !result) {
                            TransportInfoFragment.bindTravellers(false, TravelUtils.getReservationReference(args), args,
                                    getView(), getContext(), getChildFragmentManager());
                        }
                    }
                    TransportInfoFragment.bindOtherTravellers(false, args, getView(), getContext(), getChildFragmentManager());

                }
            });

            bindDuration(view, args, context);

            // The result is kept for the tag task, which decides whether the additional-info
            // header shows from comments and tags together.
            final boolean hasComment = bindComments(view, args);

            // This runs after the company and number block and overrides it: the number
            // container's visibility and text now follow only the reservation reference, so a
            // blank reference hides the container even when transport_number was set.
            final String compNum = TravelUtils.getReservationReference(args);
            if (!TextUtils2.isBlank(compNum)) {
                view.findViewById(R.id.transportNumberContainer).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.transporNumberValueTV)).setText(compNum);
            } else {
                view.findViewById(R.id.transportNumberContainer).setVisibility(View.GONE);
            }

            final String carModel = args.optString("transport_craft");
            if (!TextUtils2.isBlank(carModel)) {
                view.findViewById(R.id.modelCarLL).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.carModelTV)).setText(carModel);

            } else {
                view.findViewById(R.id.modelCarLL).setVisibility(View.GONE);
            }

            // Attach tag names to the transport
            AsyncRunner.runInBackground(new BackgroundTask<String>() {
                @Override
                public String compute() throws Exception {
                    final Context context = getContext();
                    final SuggestionDao sd = SuggestionDao.getInstance(context);
                    return TagTravelSync.loadTagNames(args.optJSONArray("tags"), sd);
                }

                @Override
                public void onResult(final String result) {
                    super.onResult(result);
                    if (isActivityGone()) return;

                    // The tags are filled into the view captured from onViewCreated; the
                    // additional-info header is hidden only when there is neither a comment nor a
                    // non-blank tag string.
                    PoiDetailHelper.fillTags((FlexboxLayout) view.findViewById(R.id.tagFL),
                            result, false);

                    final boolean hasTag = !TextUtils2.isBlank(result);
                    if (!hasComment && !hasTag) {
                        view.findViewById(R.id.additionalInfoTV).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.additionalInfoTV).setVisibility(View.VISIBLE);
                    }
                }
            });

            // Edit and delete controls start hidden and are shown below only for the creator;
            // editButton and deleteButton are fields of the superclass.
            view.findViewById(R.id.editBtn).setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            final WaitingButton waitingDeleteBtn = view.findViewById(R.id.waitingDeleteBtn);
            waitingDeleteBtn.setVisibility(View.GONE);

            // The has check keeps a missing id from matching, because optInt would return 0 for
            // it; the id is compared with the position of the current user's info.
            if (args.has("hk_and_creator_id")
                    && args.optInt("hk_and_creator_id") == AppSettings.getInstance(context).getUserInfo(context).position) {
                editButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                waitingDeleteBtn.setVisibility(View.VISIBLE);

                editButton.setOnClickListener(new ShowDetailsClickListener(this, transportType, args));
                // The delete button is disabled while the request runs and is re-enabled only on
                // failure; on success it stays disabled because the dialog is dismissed.
                waitingDeleteBtn.setWaitingTask(new WaitingButton.WaitingTask() {
                    @Override
                    public void onPreExecute() {
                        deleteButton.setEnabled(false);
                    }

                    @Override
                    public Object doInBackground() {
                        // Exceptions are logged rather than thrown, and the result is the delete
                        // call's response; the voyage is refreshed only when it is non-null.
                        HttpResponse<String> deleted = null;
                        try {
                            final int voyageId = args.optInt("voyage_id");
                            deleted = TransportApi.deleteTransport(voyageId, args.optInt("id"), context);
                            // Any non-null response triggers a voyage refresh, even one that
                            // onResult later treats as unsuccessful.
                            if (deleted != null) {
                                VoyageSync.refreshVoyage(voyageId, false, (BaseMtripActivity) getActivity());
                            }
                        } catch (Exception ex) {
                            ExceptionReporter.logException(ex, true);
                        }
                        return deleted;
                    }

                    @Override
                    public boolean onResult(final Object result) {
                        if (isActivityGone()) return false;
                        if (!HttpResponse.isSuccessResponse((HttpResponse) result)) {
                            deleteButton.setEnabled(true);
                            return false;
                        }
                        deleteButton.setEnabled(false);

                        // On success, the parent fragment is notified when it implements
                        // FormListener, otherwise the activity is, never both; the dialog then
                        // dismisses itself. onResult returns false on every path.
                        if (getParentFragment() instanceof AddTransportFragment.FormListener) {
                            ((AddTransportFragment.FormListener) getParentFragment())
                                    .onDeleted();
                        } else if (getActivity() instanceof AddTransportFragment.FormListener) {
                            ((AddTransportFragment.FormListener) getActivity())
                                    .onDeleted();
                        }
                        dismiss();
                        return false;
                    }

                    @Override
                    public boolean isReady() {
                        // Reports ready at all times, so the delete task has no extra
                        // precondition.
                        return true;
                    }
                });
            }


            // Each pass that reaches this line creates the pickup location, even without
            // coordinates, so the listeners see a non-null location until onDestroy.
            pickupLocation = new Location(LocationManager.NETWORK_PROVIDER);

            // -500 marks a missing coordinate
            double departLat = -500.0D;
            double departLng = -500.0D;

            // Both keys must be present; with only one of them, both coordinates stay -500.
            // optDouble yields NaN for a value that is not a number.
            if (args.has("departure_lat") && args.has("departure_lng")) {
                departLat = args.optDouble("departure_lat");
                departLng = args.optDouble("departure_lng");
            }

            pickupLocation.setLongitude(departLng);
            pickupLocation.setLatitude(departLat);


            final boolean hasValidLocation = GeoUtils.isValidLocation(pickupLocation);

            final View uberButton = view.findViewById(R.id.uberRB);

            // The ride button starts hidden and becomes visible only when the background check
            // below returns true.
            uberButton.setVisibility(View.GONE);

            // The directions row is hidden only when there is neither a valid pickup location nor
            // a departure airport; otherwise the route button is wired and the ride button may be
            // offered.
            if (!hasValidLocation && TextUtils2.isBlank(departureAirport)) {
                view.findViewById(R.id.directionLL).setVisibility(View.GONE);
            } else {
                // Built from three string resources; when the result is blank, the ride button
                // gets no listener and no check runs, so it stays hidden.
                String ou = TripHelper.buildThreePartString(R.string.ua_sk, R.string.ua_em, R.string.ua_ss, getContext());
                if (!TextUtils2.isBlank(ou)) {
                    uberButton.setOnClickListener(new OpenMapClickListener(this, args, ou));
                    AsyncRunner.runInBackground(new BackgroundTask<Boolean>() {

                        @Override
                        public void onResult(final Boolean result) {
                            super.onResult(result);
                            // A null or false result, or a gone activity, leaves the button
                            // hidden.
                            if (result == null) return;
                            if (!isActivityGone()) {
                                if (result) uberButton.setVisibility(View.VISIBLE);
                            }

                        }

                        @Override
                        public Boolean compute() throws Exception {
                            Boolean result;
                            // Any exception from the query counts as disabled, so the button stays
                            // hidden and the error never reaches onResult.
                            try {
                                final SuggestionDao dao = SuggestionDao.getInstance(getContext());
                                result = VoyageQueries.isUberCarServiceEnabled(dao);
                            } catch (Exception ex) {
                                result = false;
                            }
                            return result;
                        }
                    });
                }
                // The route button requests the device location; the answer arrives in
                // onLocationFound with code 305.
                view.findViewById(R.id.mapRouteBtn).setOnClickListener(new LocationRequestClickListener(this));

            }


            // The child transaction is committed only when a weather fragment is added to it.
            final FragmentTransaction ft = getChildFragmentManager().beginTransaction();

            try {

                double arrLat = -500.0D;
                double arrLng = -500.0D;

                if (args.has("arrival_lat") && args.has("arrival_lng")) {

                    arrLat = args.optDouble("arrival_lat");
                    arrLng = args.optDouble("arrival_lng");
                }

                // Weather is shown when the arrival coordinates are valid or the arrival city is
                // set; for example, no coordinates but city "Oslo" still adds the fragment, with
                // the label and -500 for both coordinates.
                final boolean hasWeather
                        = CoordinateValidator.isValidCoordinate(arrLat, arrLng)
                        || !TextUtils2.isBlank(arrivalLabel);

                if (hasWeather) {
                    ft.add(R.id.fragment_container_weather, WeatherNowFragment.newInstance(arrivalLabel, arrLat, arrLng));
                    ft.commit();
                }

            } catch (Exception ex) {
                // Weather errors are caught here so that they are logged without skipping the
                // share-button and motion-layout steps that follow.
                ExceptionReporter.logException(ex, false);
            }

            // Hide share button
            view.findViewById(R.id.shareBtn).setVisibility(View.GONE);


            {

                final MotionLayout layout = view.findViewById(R.id.transportMotionLayout);
                // All four transition callbacks call updateButtonColors, so the button colors are
                // recalculated at the start of a transition, on each progress change, on
                // completion and on triggers.
                layout.setTransitionListener(new MotionLayout.TransitionListener() {
                    @Override
                    public void onTransitionStarted(final MotionLayout motionLayout, int startId, int endId) {
                        updateButtonColors();
                    }

                    @Override
                    public void onTransitionChange(final MotionLayout motionLayout, int startId, int endId, final float v) {
                        updateButtonColors();
                    }

                    @Override
                    public void onTransitionCompleted(final MotionLayout motionLayout, int currentId) {
                        updateButtonColors();
                    }

                    @Override
                    public void onTransitionTrigger(final MotionLayout motionLayout, int triggerId, boolean positive, float progress) {
                        updateButtonColors();
                    }
                });


            }


        } catch (final Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both fields are released here, so a ride-button click or a late location result after
        // this point works with null values.
        pickupLocation = null;
        departureAirport = null;
    }
}
