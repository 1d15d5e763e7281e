/*
 * Shows one transport record, passed as a JSON string in the arguments, as a full-screen dialog
 * built on TransportInfoFragment. onViewCreated hands the JSON to bindTransportInfo, which fills
 * the header, route, company, arrival, reservation and vehicle sections. It also starts background
 * lookups for tags, travellers and ride-service availability, and wires the edit, delete, route,
 * weather and (for trains) update actions. departureLocation and departureAirportCode are set
 * during binding and read later by onLocationFound and UberPickupClickListener, so those actions
 * rely on a finished bind. The train update runs bindTransportInfo again with fresh JSON, so most
 * sections set their visibility on both branches rather than assuming the layout defaults.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.location.Location;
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
import com.velbevik.poi.TripDataHelper;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.Typefaces;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.poi.PoiDetailHelper;
import com.velbevik.view.fragment.transport.AddTransportFragment;
import com.velbevik.view.fragment.weather.WeatherNowFragment;
import com.tahiti.R;
import org.json.JSONObject;

/**
 * a fragment to show travel info
 */
public class TransportInfoDialog extends TransportInfoFragment {

    /**
     * Departure coordinates, built during binding from the departure airport object or from the
     * flat departure_lat/departure_lng fields. It is package-private because
     * UberPickupClickListener reads it directly as the pickup point. onLocationFound also uses it
     * as the target of the directions link.
     */
    Location departureLocation;
    /**
     * Departure airport code taken from the JSON. optString yields an empty string for a missing
     * key, so this field is never null after a bind. A non-blank code alone is enough to show the
     * directions block.
     */
    private String departureAirportCode;
    /**
     * Text view of the train update button. It stays null until a bind and again after onDestroy,
     * which is why updateButtonColors checks it before use.
     */
    private TextView updateButton;

    /**
     * Shows the transport described by mess as a full-screen dialog. presentFragment is called with
     * the same tag that show uses, before the new instance is added. from_edit is always false on
     * this path.
     */
    public static void showTransportDialog(String mess,FragmentManager fm) {
        presentFragment(fm, TransportInfoDialog.class.toString());
        TransportInfoDialog fragment = new TransportInfoDialog();
        // setStyle must run before show creates the dialog, otherwise the full-screen theme would
        // not be applied.
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putString("mess", mess);
        args.putBoolean("from_edit", false);
        fragment.setArguments(args);
        fragment.show(fm, TransportInfoDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.voyage_transport_dialog, container);
    }

    /**
     * Request code 305 comes only from the route button (RefreshClickListener). The found
     * location, departureLocation and the departure airport code together build the directions link opened
     * in a custom tab.
     */
    @Override
    public final void onLocationFound(int code, Location location) {
        super.onLocationFound(code, location);

        if (code == 305) {
            ActivityNavigator.openCustomTab(MapDao.directionsUrl(location, departureLocation, departureAirportCode),
                    (BaseMtripActivity) getActivity());
        }
    }

    @Override
    public void onViewCreated(View parent, Bundle savedInstanceState) {
        super.onViewCreated(parent, savedInstanceState);
        // Reads the "mess" argument set by showTransportDialog. A malformed JSON string is caught
        // and logged inside bindTransportInfo, so the view then stays unbound instead of crashing.
        bindTransportInfo(parent, getArguments().getString("mess"));
    }

    @Override
    public void onDestroy() {
        // The stored location, code and view reference are dropped once the fragment is destroyed.
        // Background callbacks check isActivityGone before they touch views.
        super.onDestroy();
        departureLocation = null;
        departureAirportCode = null;
        updateButton = null;
    }

    @Override
    protected final void bindViews(View view) {
        super.bindViews(view);
        // The delete waiting button starts hidden. bindTransportInfo shows it again only when the
        // current user created the transport.
        view.findViewById(R.id.waitingDeleteBtn).setVisibility(View.GONE);
    }

    @Override
    protected final void updateButtonColors() {
        super.updateButtonColors();
        if (updateButton != null) {
            // The update button copies the back button's text colors, so both change together
            // while the header animates.
            updateButton.setTextColor(backButton.getTextColors());
        }
    }

    /**
     * Reads every field with optString, optDouble or optInt, so missing keys give empty strings or
     * defaults instead of exceptions. Only a JSON parse failure or a missing view stops the bind,
     * and the outer catch then logs it and leaves the remaining sections as they were. This method
     * is called from onViewCreated and again by the train update's onResult.
     */
    private void bindTransportInfo(final View parent, String transportJson) {
        try {
            final Context context = parent.getContext();
            final JSONObject transportInfo = new JSONObject(transportJson);
            //logo
            String companyLogo = transportInfo.optString("company_logo_small");
            ImageView logo = (ImageView) parent.findViewById(R.id.hearderTransportLogoIV);
            if (!TextUtils2.isBlank(companyLogo)) {
                logo.setVisibility(View.VISIBLE);
                // The cache name is a fixed prefix plus the lowercased file name of the logo URL,
                // so the same URL always maps to the same cached file in the graphics directory.
                String name = "picture_company_logo_img_" + FileUtil.fileNameFromUrl(companyLogo).toLowerCase();
                ImageLoader.loadWithCacheDir(name, companyLogo, logo, StoragePaths.getInstance(context).getGraphicsDir());
            } else {
                logo.setVisibility(View.GONE);
            }

            String transportType = transportInfo.optString("transport_type");
            ImageView transportIcon = (ImageView) parent.findViewById(R.id.travelHeaderIV);
            // The drawable icon and the font glyph below are both chosen from transport_type, so
            // the two stay consistent.
            transportIcon.setImageResource(TripHelper.getTransportIconRes(transportType));


            TextView iconFont = (TextView) parent.findViewById(R.id.iconTransportMode);
            iconFont.setText(TripHelper.getTransportIconGlyph(transportType));
            iconFont.setTypeface(Typefaces.getMtripFont(context));

            //from - to
            String departureCity = transportInfo.optString("departure_city");
            String arrivalCity = transportInfo.optString("arrival_city");
            boolean hasDepartureCity = !TextUtils2.isBlank(departureCity);
            boolean hasArrivalCity = !TextUtils2.isBlank(arrivalCity);
            TextView from = (TextView) parent.findViewById(R.id.departureTitleTV);
            TextView to = (TextView) parent.findViewById(R.id.arrivalTitleTV);
            // There are four cases, and a blank city always gets an empty text rather than keeping
            // text from an earlier bind. For example, departure "Oslo" with a blank arrival gives
            // from = "Oslo" and to = "".
            if (hasDepartureCity & hasArrivalCity) {
                from.setText(departureCity);
                to.setText(arrivalCity);
            } else if (hasDepartureCity) {
                from.setText(departureCity);
                to.setText("");
            } else if (hasArrivalCity) {
                from.setText("");
                to.setText(arrivalCity);
            } else {
                to.setText("");
                from.setText("");
            }

            String airlineCompany = transportInfo.optString("airline_company");
            boolean hasAirlineCompany = !TextUtils2.isBlank(airlineCompany);
            String transportNumber = transportInfo.optString("transport_number");
            boolean hasTransportNumber = !TextUtils2.isBlank(transportNumber);

            View transportNumberLayout = parent.findViewById(R.id.transportNumberContainer);
            // All four views are made visible first because the branches below only ever hide.
            // Without this reset, a rebind could leave a row hidden from a previous record.
            transportNumberLayout.setVisibility(View.VISIBLE);
            TextView numberView = (TextView) parent.findViewById(R.id.transporNumberValueTV);
            numberView.setVisibility(View.VISIBLE);
            TextView compagnyNameTV = (TextView) parent.findViewById(R.id.companyValueTV);
            compagnyNameTV.setVisibility(View.VISIBLE);
            View tableRow = parent.findViewById(R.id.compNumberTL);
            tableRow.setVisibility(View.VISIBLE);
            // Both values present fills both views. Neither present hides the whole row and the
            // number container. Company only hides the number container. Number only hides the
            // company text.
            if (hasAirlineCompany & hasTransportNumber) {
                numberView.setText(transportNumber);
                compagnyNameTV.setText(airlineCompany);
            } else if (TextUtils2.isBlank(airlineCompany) && TextUtils2.isBlank(transportNumber)){
                tableRow.setVisibility(View.GONE);
                transportNumberLayout.setVisibility(View.GONE);
            } else if (hasAirlineCompany) {
                transportNumberLayout.setVisibility(View.GONE);
                compagnyNameTV.setText(airlineCompany);
            } else if (hasTransportNumber) {
                compagnyNameTV.setVisibility(View.GONE);
                numberView.setText(transportNumber);
            }

            // Stored in the field so it can be used by the directions visibility check below and
            // by the route link in onLocationFound.
            departureAirportCode = transportInfo.optString("departure_airport");
            String departureAddress = transportInfo.optString("departure_address");
            String departureTerminal = transportInfo.optString("departure_terminal");

            boolean hasDepartureAirportCode = !TextUtils2.isBlank(departureAirportCode);
            boolean hasDepartureatTerminalOrAddress = !TextUtils2.isBlank(departureTerminal) || !TextUtils2.isBlank(departureAddress);
            bindDeparture(transportInfo,parent);
            View depInfoLayout =  parent.findViewById(R.id.depInfoLL);
            View depInfoTitle =  parent.findViewById(R.id.depInfoTitle);
            // The departure info block is hidden after bindDeparture, whatever the record
            // contains.
            depInfoLayout.setVisibility(View.GONE);
            depInfoTitle.setVisibility(View.GONE);

            bindArrival(transportInfo,parent);
            String arrivalAirportCode = transportInfo.optString("arrival_airport");
            String arrivalAddress = transportInfo.optString("arrival_address");

            boolean hasArrivalAirportCode = !TextUtils2.isBlank(arrivalAirportCode);
            boolean hasArrivalatTerminalOrAddress =
                    !TextUtils2.isBlank(transportInfo.optString("arrival_terminal")) || !TextUtils2.isBlank(arrivalAddress);
            TextView arrivalCityNameTV = (TextView) parent.findViewById(R.id.arrivalCityNameTV);
            TextView arrivalTerminalNumberTV = (TextView) parent.findViewById(R.id.arrivalTerminalNumberTV);
            // Both arrival lines and the block are reset to visible before the cases below hide
            // parts of them.
            arrivalCityNameTV.setVisibility(View.VISIBLE);
            arrivalTerminalNumberTV.setVisibility(View.VISIBLE);
            View arrInfoLayout =  parent.findViewById(R.id.arrInfoLL);
            View arrInfoTitle =  parent.findViewById(R.id.arrivalInfoTitle);
            arrInfoLayout.setVisibility(View.VISIBLE);
            arrInfoTitle.setVisibility(View.VISIBLE);
            // With no airport code, terminal or address, the block falls back to the arrival city.
            // If the city is blank too, the block and its title are hidden.
            if (!hasArrivalAirportCode && !hasArrivalatTerminalOrAddress) {
                if (TextUtils2.isBlank(arrivalCity)) {
                    arrInfoLayout.setVisibility(View.GONE);
                    arrInfoTitle.setVisibility(View.GONE);
                } else {
                    arrivalCityNameTV.setText(arrivalCity);
                    arrivalTerminalNumberTV.setVisibility(View.GONE);
                }
            } else {
                if (hasArrivalAirportCode) {
                    arrivalCityNameTV.setText(arrivalAirportCode);
                } else {
                    arrivalCityNameTV.setVisibility(View.GONE);
                }
                // The second line shows the address, or the terminal when the address is blank. It
                // is hidden when it would repeat the airport code. For example, arrival_airport
                // "CDG" with arrival_address "cdg" shows "CDG" once and hides the second line.
                if (hasArrivalatTerminalOrAddress && (!hasArrivalAirportCode || !arrivalAirportCode.equalsIgnoreCase(arrivalAddress))) {
                    arrivalTerminalNumberTV.setText(TextUtils2.isBlank(arrivalAddress)
                            ? transportInfo.optString("arrival_terminal") : arrivalAddress);
                } else {
                    arrivalTerminalNumberTV.setVisibility(View.GONE);
                }
            }

            //travellers
            bindTravellers(transportInfo);
            bindDuration(parent, transportInfo, context);

            // The boolean from bindComments says whether comment content exists. The tag callback
            // below combines it with the tags and the vehicle model to decide whether the
            // additional info block is shown.
            boolean additionalInfo = bindComments(parent, transportInfo);
            String reservationNumber = TravelUtils.getReservationReference(transportInfo);
            // The reservation row is shown only when a non-blank reference is found.
            if (!TextUtils2.isBlank(reservationNumber)) {
                parent.findViewById(R.id.reservationContainer).setVisibility(View.VISIBLE);
                ((TextView) parent.findViewById(R.id.reservationRefTV)).setText(reservationNumber);
            } else {
                parent.findViewById(R.id.reservationContainer).setVisibility(View.GONE);
            }

            String transportCraft = transportInfo.optString("transport_craft");
            boolean hasCarModel = !TextUtils2.isBlank(transportCraft);
            View modelCarRow = parent.findViewById(R.id.modelCarLL);
            if (hasCarModel) {
                modelCarRow.setVisibility(View.VISIBLE);
                ((TextView) parent.findViewById(R.id.carModelTV)).setText(transportCraft);
            } else {
                modelCarRow.setVisibility(View.GONE);
            }

            // Tag names are resolved off the main thread. Any failure is logged and turned into a
            // null result.
            AsyncRunner.runInBackground(new BackgroundTask<String>() {
                @Override
                public final String compute() throws Exception {
                    try {
                        return TagTravelSync.loadTagNames(transportInfo.optJSONArray("tags"),
                                SuggestionDao.getInstance(getContext()));
                    } catch (Exception ex) {
                        ExceptionReporter.logException(ex, false);
                        return null;
                    }
                }

                @Override
                public final void onResult(String tagNames) {
                    super.onResult(tagNames);
                    // The dialog may have closed before the lookup finishes, so views are touched
                    // only while the activity is still present.
                    if (!isActivityGone()) {
                        //tags
                        FlexboxLayout tagsFL = (FlexboxLayout) parent.findViewById(R.id.tagFL);
                        PoiDetailHelper.fillTags(tagsFL, tagNames, false);

                        boolean hasTags = !TextUtils2.isBlank(tagNames);
                        // This visibility can only be decided here because it needs the tag
                        // result; hasCarModel and additionalInfo are captured from the bind above.
                        if (additionalInfo || hasTags || hasCarModel) {
                            parent.findViewById(R.id.additionalInfoLL).setVisibility(View.VISIBLE);
                        } else {
                            parent.findViewById(R.id.additionalInfoLL).setVisibility(View.GONE);
                        }
                    }
                }
            });

            final WaitingButton deleteWaitingButton = ((WaitingButton) parent.findViewById(R.id.waitingDeleteBtn));
            // Hidden before the ownership check so that a rebind for a record owned by someone
            // else does not keep the delete button visible.
            deleteWaitingButton.setVisibility(View.GONE);
            // The has() check matters because optInt returns 0 for a missing key, which would
            // otherwise match a user whose position is 0. Edit and delete are offered only on a
            // match.
            if (transportInfo.has("hk_and_creator_id")
                    && transportInfo.optInt("hk_and_creator_id") == AppSettings.getInstance(context).getUserInfo(context).position) {
                editButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                deleteWaitingButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(new TransportInfoDialogClickListener(this, transportType, transportInfo));
                deleteWaitingButton.setWaitingTask(new WaitingButton.WaitingTask() {
                    @Override
                    public void onPreExecute() {
                        // The delete button is disabled for the duration of the request. onResult
                        // enables it again only when the response is not a success.
                        deleteButton.setEnabled(false);
                    }

                    @Override
                    public final Object doInBackground() {
                        // The voyage is refreshed only when deleteTransport returns non-null.
                        // Failures are logged and the response is returned, so onResult keeps the
                        // dialog open unless the delete succeeded.
                        HttpResponse<String> deleted = null;
                        try {
                            int voyageId = transportInfo.optInt("voyage_id");
                            deleted = TransportApi.deleteTransport(voyageId, transportInfo.optInt("id"), context);
                            if (deleted != null) {
                                VoyageSync.refreshVoyage(voyageId, false, (BaseMtripActivity) getActivity());
                            }
                        } catch (Exception e) {
                            ExceptionReporter.logException(e, true);
                        }
                        return deleted;
                    }

                    @Override
                    public boolean onResult(Object object) {
                        if (!isActivityGone()) {
                            if (!HttpResponse.isSuccessResponse((HttpResponse) object)) {
                                deleteButton.setEnabled(true);
                                return false;
                            }
                            deleteButton.setEnabled(false);
                            // On success the parent fragment is notified first if it implements
                            // FormListener, otherwise the activity. The dialog is then dismissed.
                            // onResult returns false on every path.
                            if (getParentFragment() instanceof AddTransportFragment.FormListener) {
                                transportInfo.optString("transport_type");
                                ((AddTransportFragment.FormListener) getParentFragment()).onDeleted();
                            } else if (getActivity() instanceof AddTransportFragment.FormListener) {
                                transportInfo.optString("transport_type");
                                ((AddTransportFragment.FormListener) getActivity()).onDeleted();
                            }
                            dismiss();
                        }
                        return false;
                    }

                    @Override
                    public boolean isReady() {
                        return true;
                    }
                });
            }

            //location
            departureLocation = new Location("network");
            double lat, lng;
            JSONObject deptAirport = transportInfo.optJSONObject("transport_departure_airport");
            if (deptAirport != null) {
                lat = deptAirport.optDouble("latitude", -500.0);
                lng = deptAirport.optDouble("longitude", -500.0);
            } else {
                lat = transportInfo.optDouble("departure_lat", -500.0);
                lng = transportInfo.optDouble("departure_lng", -500.0);
            }
            departureLocation.setLongitude(lng);
            departureLocation.setLatitude(lat);

            boolean hasLocation = GeoUtils.isValidLocation(departureLocation);
            final View uberRB = parent.findViewById(R.id.uberRB);
            // The ride button starts hidden on each bind. It becomes visible only after the
            // background check below reports the service as enabled.
            uberRB.setVisibility(View.GONE);
            // The directions block is shown when either a valid departure location or a departure
            // airport code exists. Its route button leads to onLocationFound.
            if (!(hasLocation || !TextUtils2.isBlank(departureAirportCode))) {
                parent.findViewById(R.id.directionLL).setVisibility(View.GONE);
            } else {
                parent.findViewById(R.id.directionLL).setVisibility(View.VISIBLE);
                final String uberLabel = TripHelper.buildThreePartString(R.string.ua_sk, R.string.ua_em, R.string.ua_ss, getContext());
                // The ride availability query runs only when the label built from three string
                // resources is non-blank. Any exception in the query counts as unavailable.
                if (!TextUtils2.isBlank(uberLabel)) {
                    AsyncRunner.runInBackground(new BackgroundTask<Boolean>() {
                        @Override
                        public final Boolean compute() throws Exception {
                            try {
                                return VoyageQueries.isUberCarServiceEnabled(SuggestionDao.getInstance(getContext()));
                            } catch (Exception ex) {
                                return false;
                            }
                        }

                        @Override
                        public final void onResult(Boolean available) {
                            super.onResult(available);
                            // The ride button shows only for a non-null true result while the
                            // activity is still present. The listener receives the departure
                            // airport object to build the pickup address.
                            if (available != null && !isActivityGone() && available) {
                                uberRB.setVisibility(View.VISIBLE);
                                uberRB.setOnClickListener(new UberPickupClickListener(TransportInfoDialog.this, uberLabel, deptAirport));
                            }
                        }
                    });
                }
                parent.findViewById(R.id.mapRouteBtn).setOnClickListener(new RefreshClickListener(this));
            }

            //weather
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            try {
                double alat = -500, alng = -500;
                JSONObject arrivalAirport = transportInfo.optJSONObject("transport_arrival_airport");
                if (arrivalAirport != null) {
                    alat = arrivalAirport.optDouble("latitude", -500.0);
                    alng = arrivalAirport.optDouble("longitude", -500.0);
                } else {
                    alat = transportInfo.optDouble("arrival_lat", -500.0);
                    alng = transportInfo.optDouble("arrival_lng", -500.0);
                }

                WeatherNowFragment fragment =
                        (WeatherNowFragment) getChildFragmentManager().findFragmentByTag(WeatherNowFragment.class.toString());
                // The arrival counts as located when its coordinates are valid or when the arrival
                // city is non-blank. Adding happens only when no weather fragment exists yet. An
                // existing one is updated, or removed when no location is left. With neither a
                // fragment nor a location, nothing happens.
                boolean hasArrivalLocation = CoordinateValidator.isValidCoordinate(alat, alng) || !TextUtils2.isBlank(arrivalCity);
                if (fragment == null && hasArrivalLocation) {
                    transaction.add(R.id.fragment_container_weather,
                            WeatherNowFragment.newInstance(arrivalCity, alat, alng),
                            WeatherNowFragment.class.toString());
                    transaction.commit();
                } else if (fragment != null) {
                    if (hasArrivalLocation) {
                        fragment.updateLocation(arrivalCity, alat, alng);
                    } else {
                        transaction.remove(fragment).commit();
                    }
                }
            } catch (Exception ex) {
                ExceptionReporter.logException(ex, false);
            }


            //share
            parent.findViewById(R.id.shareBtn).setVisibility(View.GONE);
            WaitingButton updateButtonWB = ((WaitingButton) parent.findViewById(R.id.waitingUpdateBtn));
            // The update action and the disclaimer below apply only when transport_type equals
            // "Train", ignoring case.
            boolean isTrain = "Train".equalsIgnoreCase(transportType);
            // Assigned on every bind so that updateButtonColors and the update task always use the
            // current view.
            updateButton = (TextView) parent.findViewById(R.id.updateBtn);
            if (isTrain) {
                updateButtonWB.setVisibility(View.VISIBLE);
                updateButtonWB.setWaitingTask(new WaitingButton.WaitingTask() {
                    @Override
                    public void onPreExecute() {
                        updateButton.setEnabled(false);
                    }

                    @Override
                    public Object doInBackground() {
                        String result = null;
                        try {
                            int voyageId = transportInfo.optInt("voyage_id");

                            VoyageSync.refreshVoyage(voyageId, false, (BaseMtripActivity) getActivity());
                            result = TripDataHelper.getDestinationVisits(transportInfo.optInt("id"),
                                    SuggestionDao.getInstance(getContext()));
                        } catch (Exception ex) {
                            ExceptionReporter.logException(ex, true);
                        }
                        return result;
                    }

                    @Override
                    public boolean isReady() {
                        return true;
                    }

                    @Override
                    public boolean onResult(Object object) {
                        String transportJson = (String) object;
                        // The dialog is rebound only when the activity is present and the new JSON
                        // is non-blank. The button is re-enabled and FormListener.onReset is
                        // called only in that case.
                        if (!(isActivityGone() || TextUtils2.isBlank(transportJson))) {
                            updateButton.setEnabled(true);
                            bindTransportInfo(getView(), transportJson);
                            if (!isActivityGone()) {
                                if (getParentFragment() instanceof AddTransportFragment.FormListener) {
                                    ((AddTransportFragment.FormListener) getParentFragment()).onReset();
                                } else if (getActivity() instanceof AddTransportFragment.FormListener) {
                                    ((AddTransportFragment.FormListener) getActivity()).onReset();
                                }
                            }
                        }
                        return false;
                    }
                });
            } else {
                updateButtonWB.setVisibility(View.GONE);
            }


            MotionLayout motionLayout = (MotionLayout) parent.findViewById(R.id.transportMotionLayout);
            // Every transition callback recomputes the button colors, so they follow the header
            // while the motion runs and not only at its end.
            motionLayout.setTransitionListener(new MotionLayout.TransitionListener() {
                @Override
                public void onTransitionStarted(MotionLayout motionLayout, int i, int i1) {
                    updateButtonColors();
                }

                @Override
                public void onTransitionChange(MotionLayout motionLayout, int i, int i1, float v) {
                    updateButtonColors();
                }

                @Override
                public void onTransitionCompleted(MotionLayout motionLayout, int i) {
                    updateButtonColors();
                }

                @Override
                public void onTransitionTrigger(MotionLayout motionLayout, int i, boolean b, float v) {
                    updateButtonColors();
                }
            });

            if (isTrain) {
                parent.findViewById(R.id.disclamerTV).setVisibility(View.VISIBLE);
            } else {
                parent.findViewById(R.id.disclamerTV).setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }

    }

    /**
     * Runs a background step, then binds travellers on the main thread. With a context, compute
     * returns FALSE, so the main travellers are bound whenever user_infos is present. If there is
     * no context, compute returns null and the main travellers are skipped. Other travellers are
     * bound in every case that passes the guards.
     */
    private void bindTravellers(final JSONObject transportInfo) {
        AsyncRunner.runInBackground(new BackgroundTask<Boolean>() {
            @Override
            public final Boolean compute() throws Exception {
                Context context = getContext();
                if (context == null){
                    return null;
                }
                SuggestionDao.getInstance(context);
                return Boolean.FALSE;
            }

            @Override
            public final void onResult(Boolean inProfile) {
                super.onResult(inProfile);

                // The dialog may have been closed during the background step, so the activity, the
                // view and the context are each checked before binding.
                if (isActivityGone()) {
                    return;
                }
                View parent = getView();
                if (parent == null) {
                    return;
                }
                Context context = getContext();
                if (context == null) {
                    return;
                }

                //check if it should be bound as a traveller or as an others traveller
                if (transportInfo.has("user_infos") && inProfile != null && !inProfile) {
                    TransportInfoFragment.bindTravellers(false, TravelUtils.getReservationReference(transportInfo), transportInfo, parent, context,
                            getChildFragmentManager());
                }
                TransportInfoFragment.bindOtherTravellers(false, transportInfo, parent, context, getChildFragmentManager());
            }
        });
    }
}
