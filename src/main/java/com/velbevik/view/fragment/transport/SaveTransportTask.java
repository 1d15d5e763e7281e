/*
 * Saves the transport form of AddTransportFragment as a waiting task on a button. It checks the
 * name and dates on the main thread and disables the inputs. On a background thread it builds a
 * JSON transport from the fragment's fields and view tags, reverse-geocodes cities, and calls the
 * update or create endpoint before it refreshes the voyage. Back on the main thread it notifies
 * the host, opens the saved transport or closes the screen, shows an error on failure, and
 * re-enables the inputs in every case.
 */
package com.velbevik.view.fragment.transport;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.velbevik.ActivityNavigator;
import com.velbevik.api.TransportApi;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.TripDataHelper;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.flight.FlightSearchCallbacks;
import com.velbevik.view.travel.TravelHelper;
import com.tahiti.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Reads the fragment's package-private fields and tags directly, so it depends on the tag layout
 * that AddTransportFragment sets up.
 */
final class SaveTransportTask implements WaitingButton.WaitingTask {

    final AddTransportFragment context;

    SaveTransportTask(AddTransportFragment f) {
        context = f;
    }

    /**
     * Each rule that fails shows its own snackbar and returns false; passing all of them comes
     * down to the activity's internet check.
     */
    @Override
    public boolean isReady() {
        if (TextUtils2.isBlank(context.nameField.getText().toString())) {
            Snackbar.make(context.coordinatorLayout, context.getString(R.string.Please_fill_every_fields), Snackbar.LENGTH_LONG).show();
            return false;
        }
        // Reads both times before any branch runs, so dateFragment must be non-null here.
        long arrivalTime = context.dateFragment.getArrivalMillis();
        long departureTime = context.dateFragment.getDepartureMillis();
        // Values below 2 count as no date chosen; the end date is checked only when it is above 2.
        if (arrivalTime < 2) {
            Snackbar.make(context.coordinatorLayout, context.getString(R.string.Please_select_your_trip_start_date_and_end_date), Snackbar.LENGTH_LONG).show();
            return false;
        } else if (departureTime > 2 && new Date(arrivalTime).after(new Date(departureTime))) {
            Snackbar.make(context.coordinatorLayout, context.getString(R.string.Your_departure_date_must_be_after_your_arrival_date), Snackbar.LENGTH_LONG).show();
            return false;
        } else {
            // The last gate is connectivity, and it needs the activity to be a BaseMtripActivity.
            return ((BaseMtripActivity) context.getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet);
        }
    }

    /**
     * Locks the inputs while the request runs; handleResult's finally block unlocks the same
     * fields.
     */
    @Override
    public void onPreExecute() {
        context.dateFragment.setArrowsEnabled(false);
        context.departureAddressField.setEnabled(false);
        context.arrivalAddressField.setEnabled(false);
        context.confirmationField.setEnabled(false);
        context.nameField.setEnabled(false);
    }

    @Override
    public Object doInBackground() {
        return buildTransportRequest();
    }

    /**
     * Returns the HTTP response, or null when any exception escapes the steps below.
     */
    private HttpResponse<String> buildTransportRequest() {
        try {
            JSONObject transport = new JSONObject();
            // The transport is always sent as not active for every traveler.
            transport.put("active_for_every_traveler", false);
            transport.put("transport_type", context.transportType);

            // The name text fills both the company and departure_airport; AddTransportFragment
            // reloads the name field from departure_airport.
            String nameFieldText = TextUtils2.toStringOrEmpty((Object) (context.nameField.getText()));
            transport.put("airline_company", nameFieldText);
            transport.put("departure_airport", nameFieldText);

            String noteText = TextUtils2.toStringOrEmpty((Object) (context.noteField.getText()));
            transport.put("comments", noteText);

            // The car type is sent only for "Car"; a private car's type field is shown but not
            // sent.
            if ("Car".equalsIgnoreCase(context.transportType)) {
                String carText = TextUtils2.toStringOrEmpty((Object) (context.carTypeField.getText()));
                transport.put("transport_craft", carText);
            }

            String numberText = TextUtils2.toStringOrEmpty((Object) (context.transportNumberField.getText()));
            if ("Train".equalsIgnoreCase(context.transportType) || "Bus".equalsIgnoreCase(context.transportType)) {
                transport.put("transport_number", numberText);
            }

            // The switch is null for types other than car, so for those types the addresses are
            // always taken from their own fields.
            boolean returnToDepatureAirport = false;
            if (context.sameAsPickUpSwitch != null) {
                returnToDepatureAirport = context.sameAsPickUpSwitch.isChecked();
            }

            String arrivalPlaceName = "";
            // With same-as-pick-up on, both addresses are the departure text, and the arrival
            // field's text is ignored.
            if (returnToDepatureAirport) {
                arrivalPlaceName = TextUtils2.toStringOrEmpty((Object) (context.departureAddressField.getText()));
                transport.put("arrival_address", arrivalPlaceName);
                transport.put("departure_address", arrivalPlaceName);
            } else {
                transport.put("arrival_address", TextUtils2.emptyIfNull(context.arrivalAddressField.getText().toString()));
                transport.put("departure_address", TextUtils2.emptyIfNull(context.departureAddressField.getText().toString()));
            }

            // The departure LatLng is read from nameField's tag, where the departure place
            // listener stores it.
            LatLng departureLatLng = (LatLng) context.nameField.getTag();
            if (departureLatLng != null) {
                JSONObject locationDepartureJson = new JSONObject();
                locationDepartureJson.put("latitude", departureLatLng.latitude);
                locationDepartureJson.put("longitude", departureLatLng.longitude);
                transport.put("departure_location", locationDepartureJson);
                // A round trip reuses the departure location object and name for the arrival side.
                if (returnToDepatureAirport) {
                    transport.put("arrival_location", locationDepartureJson);
                    transport.put("arrival_airport", nameFieldText);
                }

                //get locality
                String locality = "";
                // Asks for at most one address; unlike the arrival lookup, an exception here falls
                // to the outer catch and the whole method returns null.
                List<Address> addressList = context.geocoder.getFromLocation(departureLatLng.latitude, departureLatLng.longitude, 1);
                if (addressList != null && addressList.size() > 0) {
                    Address address = addressList.get(0);
                    String localityTemp = address.getLocality();
                    String administrativeArea = address.getAdminArea();
                    String postalCode = address.getPostalCode();
                    // The city falls back from locality to admin area to postal code; if all three
                    // are blank, no city key is sent.
                    if (!TextUtils2.isBlank(localityTemp)) {
                        locality = localityTemp;
                    } else if (!TextUtils2.isBlank(administrativeArea)) {
                        locality = administrativeArea;
                    } else if (!TextUtils2.isBlank(postalCode)) {
                        locality = postalCode;
                    }
                    if (!TextUtils2.isBlank(locality)) {
                        transport.put("departure_city", locality);
                        if (returnToDepatureAirport) {
                            transport.put("arrival_city", locality);
                        }
                    }
                }
            }

            // The arrival side is filled only when drop-off differs; the place name tag may be
            // null, and then an empty string is sent.
            if (!returnToDepatureAirport) {
                transport.put("arrival_airport", TextUtils2.toStringOrEmpty((Object) (context.arrivalAddressField.getTag(R.string.place_name))));
                LatLng latLng = (LatLng) context.arrivalAddressField.getTag();
                if (latLng != null) {
                    JSONObject locationArrivalJson = new JSONObject();
                    locationArrivalJson.put("latitude", latLng.latitude);
                    locationArrivalJson.put("longitude", latLng.longitude);
                    transport.put("arrival_location", locationArrivalJson);

                    // A geocoding failure for arrival is logged and skipped, so the save still
                    // goes ahead without arrival_city.
                    try {
                        //get locality
                        String locality = "";
                        List<Address> addressList = context.geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                        if (addressList != null && addressList.size() > 0) {
                            Address address = addressList.get(0);
                            String localityTemp = address.getLocality();
                            String administrativeArea = address.getAdminArea();
                            String postalCode = address.getPostalCode();
                            if (!TextUtils2.isBlank(localityTemp)) {
                                locality = localityTemp;
                            } else if (!TextUtils2.isBlank(administrativeArea)) {
                                locality = administrativeArea;
                            } else if (!TextUtils2.isBlank(postalCode)) {
                                locality = postalCode;
                            }
                            if (!TextUtils2.isBlank(locality)) {
                                transport.put("arrival_city", locality);
                            }
                        }
                    } catch (Exception e) {
                        ExceptionReporter.logException(e, true);
                    }
                }
            }
            // Both dates are formatted as ISO strings in UTC; a value of 0 or below leaves its key
            // out.
            SimpleDateFormat isoDateFormat = IsoDateFormats.newIsoUtcFormat();
            try {
                long arrivalTime = context.dateFragment.getArrivalMillis();
                // The picker's arrival value is sent as departure_date and its departure value as
                // arrival_date.
                if (arrivalTime > 0) {
                    transport.put("departure_date", isoDateFormat.format(arrivalTime));
                }
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }

            try {
                long departureTime = context.dateFragment.getDepartureMillis();
                if (departureTime > 0) {
                    transport.put("arrival_date", isoDateFormat.format(departureTime));
                }
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }

            // The departure offset is the Double, in hours, that the place listener or the loaded
            // record left on the departure field's tag.
            Object departureObject = context.departureAddressField.getTag();
            if (departureObject != null) {
                transport.put("departure_utc_offset", departureObject);
            }
            Object arrivalUTCOffset = context.arrivalAddressField.getTag(R.string.utc_offset);
            if (arrivalUTCOffset != null) {
                transport.put("arrival_utc_offset", arrivalUTCOffset);
            }

            // The array always holds exactly one traveler object, which may be empty when the type
            // is not train or bus and no confirmation is entered.
            JSONArray myTravellers = new JSONArray();
            JSONObject myTraveller = new JSONObject();
            if ("Train".equalsIgnoreCase(context.transportType) || "Bus".equalsIgnoreCase(context.transportType)) {
                String seatNumber = TextUtils2.toStringOrEmpty((Object) (context.seatNumberField.getText()));
                myTraveller.put("seat_number", seatNumber);
                String classNumber = TextUtils2.toStringOrEmpty((Object) (context.classNumberField.getText()));
                myTraveller.put("class", classNumber);
            }

            // A blank confirmation is left out instead of being sent as an empty string.
            String confirmation = TextUtils2.toStringOrEmpty((Object) (context.confirmationField.getText()));
            if (!TextUtils2.isBlank(confirmation)) {

                myTraveller.put("reservation_reference", confirmation);
            }

            myTravellers.put(myTraveller);

            transport.put("travelers_details", myTravellers);
            HttpResponse result;

            SuggestionDao.getInstance(context.getContext());
            MapManager.isOffline();
            // With a stored record, the transport is updated under that record's voyage_id and id;
            // otherwise a new one is created.
            if (context.getTransportData() != null && !TextUtils2.isBlank(context.getTransportData())) {
                JSONObject previousTransport = new JSONObject(context.getTransportData());
                int voyageId = previousTransport.optInt("voyage_id");

                // The voyage refresh runs whatever the update response is, before success is
                // checked.
                result = TransportApi.updateTransport(voyageId, previousTransport.optInt("id"), transport, context.getContext());
                VoyageSync.refreshVoyage(previousTransport.optInt("voyage_id"), true, ((BaseMtripActivity) context.getActivity()));

                // On a successful update, the response body is replaced by destination visits
                // loaded for this transport id, and handleResult then parses that body.
                if (result != null && result.isSuccess()) {
                    result.body = TripDataHelper.getDestinationVisits(previousTransport.optInt("id"), SuggestionDao.getInstance(context.getContext()));
                }
            } else {
                // New transports go to the create endpoint, and the voyage refresh uses -1.
                result = TransportApi.createTransport(transport, context.getContext());
                VoyageSync.refreshVoyage(-1, true, ((BaseMtripActivity) context.getActivity()));
            }

            return result;
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, true);
        }
        return null;
    }

    /**
     * The cast holds because doInBackground returns either null or an HttpResponse.
     */
    @Override
    public boolean onResult(Object result) {
        return handleResult((HttpResponse<String>) result);
    }

    /**
     * Returns false on every path; a null or unsuccessful response shows the connection error
     * dialog.
     */
    private boolean handleResult(HttpResponse<String> response) {
        if (context.isActivityGone()) {
            return false;
        }
        try {
            if (response != null && response.isSuccess()) {

                // With a positive id argument, the host is notified and the saved transport is
                // then opened when the body carries a positive id.
                if (context.getArguments().getInt(AddTransportFragment.ID_POI_KEY) > 0) {
                    if (context.getActivity() instanceof AddTransportFragment.FormListener) {
                        AddTransportFragment.FormListener formListener = (AddTransportFragment.FormListener) context.getActivity();
                        formListener.onSaved();
                    } else if (context.getParentFragment() instanceof AddTransportFragment.FormListener) {
                        AddTransportFragment.FormListener formListener = (AddTransportFragment.FormListener) context.getParentFragment();
                        formListener.onSaved();
                    }
                    String body = response.body;
                    // A blank body, or a body without a positive id, falls through to closing the
                    // screen instead of opening the transport.
                    JSONObject o = TextUtils2.isBlank(body) ? null : new JSONObject(body);
                    if (o != null && o.optInt("id") > 0) {
                        TravelHelper.openTransportFragment(body, o.optString("transport_type"), o.optInt("id"), context.getFragmentManagerOrNull(), context.getContext());
                    } else if (context.getParentFragment() instanceof FlightSearchCallbacks) {
                        ((FlightSearchCallbacks) context.getParentFragment()).close();
                    } else if (context.getActivity() instanceof FlightSearchCallbacks) {
                        ((FlightSearchCallbacks) context.getActivity()).close();
                    }
                } else {

                    // Without that id argument, the host is notified and the screen is closed,
                    // with the parent fragment tried before the activity.
                    if (context.getActivity() instanceof AddTransportFragment.FormListener) {
                        AddTransportFragment.FormListener formListener = (AddTransportFragment.FormListener) context.getActivity();
                        formListener.onSaved();
                    } else if (context.getParentFragment() instanceof AddTransportFragment.FormListener) {
                        AddTransportFragment.FormListener formListener = (AddTransportFragment.FormListener) context.getParentFragment();
                        formListener.onSaved();
                    }

                    if (context.getParentFragment() instanceof FlightSearchCallbacks) {
                        ((FlightSearchCallbacks) context.getParentFragment()).close();
                    } else if (context.getActivity() instanceof FlightSearchCallbacks) {
                        ((FlightSearchCallbacks) context.getActivity()).close();
                    }
                }
                return false;
            } else {
                // A failed or null response shows the connection error on the activity, which must
                // be a BaseMtripActivity.
                BaseMtripActivity mtripActivity = (BaseMtripActivity) context.getActivity();
                String format = context.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "feedback@support.example");
                ActivityNavigator.showCancelMessage(format, mtripActivity);
            }
        } catch (Exception e) {
            // Errors while handling the response, such as a body that is not JSON, are logged and
            // produce the same error dialog.
            ExceptionReporter.logException(e, false);
            BaseMtripActivity mtripActivity = (BaseMtripActivity) context.getActivity();
            String format = context.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "feedback@support.example");
            ActivityNavigator.showCancelMessage(format, mtripActivity);
        } finally {
            // Re-enables what onPreExecute disabled, with null checks because onDestroy may have
            // cleared these fields.
            if (context.dateFragment != null) {
                context.dateFragment.setArrowsEnabled(true);
            }
            if (context.confirmationField != null) {
                context.confirmationField.setEnabled(true);
            }
            if (context.departureAddressField != null) {
                context.departureAddressField.setEnabled(true);
            }
            if (context.arrivalAddressField != null) {
                context.arrivalAddressField.setEnabled(true);
            }
            if (context.nameField != null) {
                context.nameField.setEnabled(true);
            }
        }
        // Reached after the error paths; together with the success return, every result returns
        // false.
        return false;
    }
}
