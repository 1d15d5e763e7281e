/*
 * Builds the add/edit form for a ground transport (car, private car, train, bus or another type)
 * and keeps the host's validate button in step with what the form holds. The fragment reads the
 * transport type and an optional JSON record from its arguments. It shapes the layout for that
 * type, fills the fields from the record on a background thread, and tracks picked places in view
 * tags: the departure LatLng sits on the name field, the departure UTC offset on the departure
 * field, and the arrival LatLng, offset and place name on the arrival field. Each place pick, text
 * change or date change ends in refreshSaveState, which decides whether the host may validate.
 * SaveTransportTask later reads these same fields and tags.
 */
package com.velbevik.view.fragment.transport;

import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.velbevik.ActivityNavigator;
import com.velbevik.api.TransportApi;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.calendar.TowDateTravelWithTimeFragment;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialog.FragmentCallbacks;
import com.velbevik.view.fragment.flight.FlightSearchCallbacks;
import com.tahiti.R;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as a place-list click listener, as the date picker's source of initial dates, and as a
 * progress callback for dialogs.
 */
public class AddTransportFragment extends MtripBaseFragment implements AdapterView.OnItemClickListener, TowDateTravelWithTimeFragment.SelectionProvider, FragmentCallbacks.ProgressCallback {

    /**
     * Argument key for an int that decides, after a save, whether the saved transport's detail
     * screen is opened.
     */
    public static final String ID_POI_KEY = "ID_POI_KEY";
    /**
     * Argument key for the existing transport as a JSON string; when it is absent or blank, the
     * form creates a new transport instead of editing one.
     */
    public static final String KY_DATA = "KY_DATA";
    /**
     * Argument key for the transport type string, which is compared case-insensitively against
     * "Car", "Private car", "Train" and "Bus" throughout.
     */
    public static final String KY_TRANSPORT_TYPE = "NETWORK_3G_PING_SPEED_ID";

    /**
     * Set once in onCreate from the arguments and read by every type-dependent branch, including
     * the background tasks.
     */
    String transportType;
    /**
     * Created in onActivityCreated and used only by SaveTransportTask to reverse-geocode chosen
     * locations into a city.
     */
    Geocoder geocoder;

    View coordinatorLayout;
    /**
     * Its plain tag holds the departure UTC offset in hours as a Double, and SaveTransportTask
     * sends it as departure_utc_offset.
     */
    EditTextAutoCompleteTVMtrip departureAddressField;
    EditTextMtrip confirmationField;
    TowDateFragment dateFragment;
    EditTextMtrip noteField;
    EditTextMtrip carTypeField;
    private WaitingButton saveButton;
    /**
     * Its plain tag holds the arrival LatLng, and its keyed tags R.string.utc_offset and
     * R.string.place_name hold the arrival offset in hours and the place name.
     */
    EditTextAutoCompleteTVMtrip arrivalAddressField;
    /**
     * Its plain tag holds the departure LatLng; refreshSaveState requires that tag, and
     * SaveTransportTask casts it to LatLng.
     */
    EditTextMtrip nameField;
    EditTextMtrip transportNumberField;

    /**
     * Only assigned for "Car" and "Private car", so any code that reads it must first check for
     * those types or for null.
     */
    SwitchButton sameAsPickUpSwitch;

    EditTextMtrip seatNumberField;
    EditTextMtrip classNumberField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments to be present; getArguments() is dereferenced without a null check
        // here, unlike getTransportData.
        transportType = getArguments().getString(KY_TRANSPORT_TYPE);
    }

    @Override
    public void onDestroy() {
        // Drops view and listener references once the fragment is destroyed;
        // SaveTransportTask.handleResult null-checks these fields for that reason before it
        // re-enables them.
        super.onDestroy();
        coordinatorLayout = null;
        departureAddressField = null;
        confirmationField = null;
        geocoder = null;
        saveButton = null;
        dateFragment = null;
        nameField = null;
        transportNumberField = null;
        arrivalPlaceListener = null;
        departurePlaceListener = null;
        sameAsPickUpSwitch = null;
        transportType = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.add_a_car_fragment, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The date picker is a child fragment, so it is looked up in the child fragment manager
        // and not in the inflated view.
        dateFragment = (TowDateFragment) getChildFragmentManager().findFragmentById(R.id.dateFragment);
        departureAddressField = (EditTextAutoCompleteTVMtrip) view.findViewById(R.id.addressDepETM);
        confirmationField = (EditTextMtrip) view.findViewById(R.id.confirmationNumberETM);
        noteField = (EditTextMtrip) view.findViewById(R.id.noteET);
        carTypeField = (EditTextMtrip) view.findViewById(R.id.type_of_car_etm);
        View trainLayout = view.findViewById(R.id.train_layout);
        nameField = (EditTextMtrip) view.findViewById(R.id.nameETM);
        transportNumberField = (EditTextMtrip) view.findViewById(R.id.transportNumberETM);
        arrivalAddressField = (EditTextAutoCompleteTVMtrip) view.findViewById(R.id.carRentalArrTV);
        // Place listeners must be attached before any suggestion is picked, because they are the
        // only code that writes the LatLng and offset tags.
        arrivalAddressField.setOnPlaceEvent(arrivalPlaceListener);
        departureAddressField.setOnPlaceEvent(departurePlaceListener);

        seatNumberField = (EditTextMtrip) view.findViewById(R.id.seat_number_ETM);
        classNumberField = (EditTextMtrip) view.findViewById(R.id.class_number_ETM);

        coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);

        nameField.setCleanBtnOnClickListener(new ValidateClickListener(this));
        arrivalAddressField.setCleanBtnOnClickListener(new ConfirmClickListener(this));
        departureAddressField.setCleanBtnOnClickListener(new CancelClickListener(this));

        TextView iconType = (TextView) view.findViewById(R.id.iconTypeTV);
        iconType.setText(TripHelper.getTransportIconGlyph(transportType));

        // Car and Train get type-specific hints; every other type keeps the layout's default hints
        // on these three fields.
        if ("Car".equalsIgnoreCase(transportType)) {
            nameField.setHint(getString(R.string.Car_rental_company));
            departureAddressField.setHint(getString(R.string.Pick_up_address));
            arrivalAddressField.setHint(getString(R.string.Drop_off_address));
        } else if ("Train".equalsIgnoreCase(transportType)) {
            nameField.setHint(getString(R.string.Railway_company));
            departureAddressField.setHint(getString(R.string.Departure_station));
            arrivalAddressField.setHint(getString(R.string.Arrival_station));
        }

        // The transport number field is shown only for Train and Bus, matching the types for which
        // SaveTransportTask sends transport_number.
        if ("Train".equalsIgnoreCase(transportType) || "Bus".equalsIgnoreCase(transportType)) {
            transportNumberField.setHint(getString(R.string.Transport__));
        } else {
            transportNumberField.setVisibility(View.GONE);
            view.findViewById(R.id.iconTransportNumberIV).setVisibility(View.GONE);
        }

        final View arrivalContainer = view.findViewById(R.id.arrivalContainerLL);
        // Train and Bus show the seat and class layout; Car uses the confirmation hint with that
        // layout hidden; every other type gets the reservation hint.
        if ("Train".equalsIgnoreCase(transportType) || "Bus".equalsIgnoreCase(transportType)) {
            confirmationField.setHint(getString(R.string.Confirmation__));
            trainLayout.setVisibility(View.VISIBLE);
        } else if ("Car".equalsIgnoreCase(transportType)) {
            //Car rental
            trainLayout.setVisibility(View.GONE);
            confirmationField.setHint(getString(R.string.Confirmation__));
        } else {
            trainLayout.setVisibility(View.GONE);
            confirmationField.setHint(getString(R.string.Reservation__));
        }


        // For types other than car and private car, the arrival block is always shown and the
        // same-as-pick-up row is hidden, so refreshSaveState then needs a real arrival place.
        if (!"Car".equalsIgnoreCase(transportType) && !"Private car".equalsIgnoreCase(transportType)) {
            carTypeField.setVisibility(View.GONE);
            View sameAsLL = view.findViewById(R.id.sameAsPickUpLL);
            sameAsLL.setVisibility(View.GONE);
            arrivalContainer.setVisibility(View.VISIBLE);
        } else {
            //car rental or private car
            carTypeField.setVisibility(View.VISIBLE);

            final TextView departureTitleTV = (TextView) view.findViewById(R.id.departureTitleTV);
            departureTitleTV.setText(R.string.Pick_up);
            TextView arrivalTitleTV = (TextView) view.findViewById(R.id.arrivalTitleTV);
            arrivalTitleTV.setText(R.string.Drop_off);

            // For car types the drop-off block starts hidden; the switch's listener is handed this
            // container so that it can show or hide it later.
            arrivalContainer.setVisibility(View.GONE);


            sameAsPickUpSwitch = (SwitchButton) view.findViewById(R.id.sameAsPickedUpSB);
            sameAsPickUpSwitch.setOnCheckedChangeListener(new CheckedChangeListener(arrivalContainer));
            View sameAsLL = view.findViewById(R.id.sameAsPickUpLL);
            sameAsLL.setOnClickListener(new ResetClickListener(this));
        }

        // The bottom button starts hidden and carries the delete task, so it can remove the
        // transport stored in the arguments.
        saveButton = (WaitingButton) view.findViewById(R.id.waitingDeleteBtn);
        saveButton.setVisibility(View.GONE);
        saveButton.setWaitingTask(new AddTransportFragment.DeleteTransportTask(this));

        // Computes the validate state right away only when the fragment is visible to the user;
        // otherwise the first refresh comes from later events.
        if (getUserVisibleHint()) {
            refreshSaveState();
        }
    }

    /**
     * Copies the chosen arrival place into the arrival field's text and tags, then re-evaluates
     * whether saving is allowed.
     */
    PlaceAutocompleteAdapter.PlaceSearchListener arrivalPlaceListener = new PlaceAutocompleteAdapter.PlaceSearchListener() {
        @Override
        public boolean shouldSearch() {
            return true;
        }

        @Override
        public void onPlaceSelected(Place place) {

            CharSequence address = place.getFormattedAddress();
            String charSequence = null;
            if (!CommonUtils.isBlank(address)) {
                charSequence = address.toString();
                arrivalAddressField.setTextSilently(charSequence);
            }

            // The offset comes in minutes and is stored in hours; for example 330 minutes becomes
            // 330 / 60.0 = 5.5.
            Integer utcOffsetTotalMunites = place.getUtcOffsetMinutes();
            if (utcOffsetTotalMunites != null) {
                double utcOffset = 0;
                utcOffset = utcOffsetTotalMunites / (double) 60;
                arrivalAddressField.setTag(R.string.utc_offset, Double.valueOf(utcOffset));
            }

            String name = place.getDisplayName();
            if (!TextUtils2.isBlank(name)) {
                arrivalAddressField.setTag(R.string.place_name, name);
            }

            LatLng latlng;
            latlng = place.getLocation();
            // The LatLng goes on the plain tag even when it is null, and a null tag keeps
            // refreshSaveState from enabling validation.
            arrivalAddressField.setTag(latlng);
            refreshSaveState();
        }

        @Override
        public void onResultsChanged(boolean loading) {

        }
    };

    /**
     * Does the same job for departure, but puts the offset on the departure field's plain tag and
     * the LatLng on the name field.
     */
    PlaceAutocompleteAdapter.PlaceSearchListener departurePlaceListener = new PlaceAutocompleteAdapter.PlaceSearchListener() {
        @Override
        public boolean shouldSearch() {
            return true;
        }

        @Override
        public void onPlaceSelected(Place place) {
            CharSequence address = place.getFormattedAddress();
            String charSequence = null;
            if (!CommonUtils.isBlank(address)) {
                charSequence = address.toString();
                departureAddressField.setTextSilently(charSequence);
            }
            Integer utcOffsetTotalMunites = place.getUtcOffsetMinutes();
            if (utcOffsetTotalMunites != null) {
                double utcOffset = 0;
                utcOffset = utcOffsetTotalMunites / (double) 60;
                // Stored in hours, like the arrival offset; -240 minutes, for example, becomes
                // -4.0.
                departureAddressField.setTag(Double.valueOf(utcOffset));
            }

            // the departure location is kept on the name field's tag
            LatLng latlng;
            latlng = place.getLocation();
            nameField.setTag(latlng);
            refreshSaveState();
        }

        @Override
        public void onResultsChanged(boolean loading) {

        }
    };

    /**
     * Removes all three arrival tags and empties the text, so the arrival side counts as unset
     * until a new place is picked.
     */
    void clearArrivalPlace() {
        arrivalAddressField.setTag(null);
        arrivalAddressField.setTag(R.string.utc_offset, null);
        arrivalAddressField.setTag(R.string.place_name, null);
        EditTextAutoCompleteTVMtrip arrival = arrivalAddressField;
        // The inner edit text may not exist yet, so the text is cleared only when it does; the
        // tags are cleared in either case.
        if (arrival.editText != null) {
            arrival.setTextSilently("");
        }
        refreshSaveState();
    }

    /**
     * Clears only the departure offset tag; the departure LatLng on nameField stays untouched
     * here.
     */
    void clearDeparturePlace() {
        departureAddressField.setTag(null);
        refreshSaveState();
    }

    /**
     * Checked means the drop-off equals the pick-up, so the separate arrival inputs are hidden.
     */
    static void setArrivalContainerVisibility(View arrivalContainer, boolean sameAsPickUp) {
        arrivalContainer.setVisibility(sameAsPickUp ? View.GONE : View.VISIBLE);
    }

    /**
     * Flips the switch, and that in turn fires the switch's own change listener.
     */
    void toggleSameAsPickUp() {
        SwitchButton sameAsPickUp = sameAsPickUpSwitch;
        sameAsPickUp.setChecked(!sameAsPickUp.isChecked());
    }

    /**
     * Blank departure text removes the departure LatLng from nameField, which turns validation off
     * until a place is picked again.
     */
    void onDepartureTextChanged(Editable editable) {
        if (CommonUtils.isBlank(editable)) {
            nameField.setTag(null);
        }
        refreshSaveState();
    }

    /**
     * Blank arrival text clears the same three tags that clearArrivalPlace clears, but leaves the
     * text as it is.
     */
    void onArrivalTextChanged(Editable editable) {
        if (CommonUtils.isBlank(editable)) {
            arrivalAddressField.setTag(null);
            arrivalAddressField.setTag(R.string.utc_offset, null);
            arrivalAddressField.setTag(R.string.place_name, null);
        }
        refreshSaveState();
    }

    /**
     * Waiting task behind the bottom button: it deletes the stored transport on a background
     * thread, then reports the outcome and notifies or closes the host.
     */
    private static class DeleteTransportTask implements WaitingButton.WaitingTask {

        final AddTransportFragment context;

        DeleteTransportTask(AddTransportFragment f) {
            context = f;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground() {
            return runRequest();
        }

        @Override
        public boolean onResult(Object result) {
            // runRequest never returns null, so this unboxing gets a value on every path.
            Boolean boolResult = (Boolean) result;
            boolean activityGone = context.isActivityGone();
            if (activityGone) {
                return false;
            }
            // On success the toast text depends on the type; the switch matches exactly, so "Bus",
            // "Private car" and any other value show the generic Done text.
            if (boolResult) {

                final String transportType = context.transportType;
                final String msg;
                switch (transportType) {
                    case "Train":
                        msg = context.getString(R.string.The_train_has_been_deleted);
                        break;
                    case "Car":
                        msg = context.getString(R.string.The_car_rental_has_been_deleted);
                        break;
                    case "Private car":
                    case "Bus":
                    default:
                        msg = context.getString(R.string.Done);
                        break;
                }
                TripHelper.showShortToast(msg, context.getActivity());
                String typeToSave = context.transportType;
                // The activity is asked before the parent fragment, and at most one FormListener
                // is told of the deletion.
                if (context.getActivity() instanceof FormListener) {
                    FormListener formListener = (FormListener) context.getActivity();
                    formListener.onDeleted();
                } else if (context.getParentFragment() instanceof FormListener) {
                    FormListener formListener = (FormListener) context.getParentFragment();
                    formListener.onDeleted();
                }
                // Here the parent fragment is checked before the activity, the reverse of the
                // FormListener order above.
                if (context.getParentFragment() instanceof FlightSearchCallbacks) {
                    ((FlightSearchCallbacks) context.getParentFragment()).close();
                } else if (context.getActivity() instanceof FlightSearchCallbacks) {
                    ((FlightSearchCallbacks) context.getActivity()).close();
                }
            } else {
                // On failure the activity is cast to BaseMtripActivity and shown the connection
                // error message.
                BaseMtripActivity mtripActivity = (BaseMtripActivity) context.getActivity();
                String format = context.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "feedback@support.example");
                ActivityNavigator.showCancelMessage(format, mtripActivity);
            }
            return boolResult;
        }

        /**
         * Returns TRUE only when stored data exists and the delete call gives a non-null response;
         * parse errors and exceptions are logged and give FALSE.
         */
        private Boolean runRequest() {
            try {
                if (context.getTransportData() != null && !TextUtils2.isBlank(context.getTransportData())) {
                    JSONObject previousTransport = new JSONObject(context.getTransportData());
                    SuggestionDao.getInstance(context.getContext());
                    MapManager.isOffline();
                    // optInt yields 0 when the record has no "id" field.
                    int id = previousTransport.optInt("id");
                    // The voyage id -1 is passed unchanged, and the same -1 goes to the voyage
                    // refresh that follows.
                    if (TransportApi.deleteTransport(-1, id, context.getContext()) != null) {
                        VoyageSync.refreshVoyage(-1, true, (BaseMtripActivity) context.getActivity());
                        return Boolean.TRUE;
                    }
                }
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
            return Boolean.FALSE;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The geocoder uses the device's default locale, so the city names that come back depend
        // on it.
        geocoder = new Geocoder(getActivity(), Locale.getDefault());

        // Asks whichever host implements FlightSearchCallbacks to validate once the activity
        // exists, trying the parent fragment first.
        if (getParentFragment() instanceof FlightSearchCallbacks) {
            ((FlightSearchCallbacks) getParentFragment()).validate();
        } else if (getActivity() instanceof FlightSearchCallbacks) {
            ((FlightSearchCallbacks) getActivity()).validate();
        }
    }

    /**
     * Returns null when there are no arguments or no stored record; callers also treat a blank
     * string as "no record".
     */
    String getTransportData() {
        return getArguments() != null ? getArguments().getString(KY_DATA) : null;
    }


    /**
     * Supplies the date picker's initial values: the stored record's dates when they parse, or
     * else a 12:00–13:00 slot on a default day.
     */
    @Override
    public TowDateTravelWithTimeFragment.DateSelection getSelection() {
        String transportData = getTransportData();

        if (!TextUtils2.isBlank(transportData)) {
            try {
                SimpleDateFormat isoDateFormat = IsoDateFormats.newDateTimeFormat();
                JSONObject poiAsJson = new JSONObject(transportData);
                TowDateTravelWithTimeFragment.DateSelection dates = new TowDateTravelWithTimeFragment.DateSelection();
                // The record's "departure" fills arrivalMillis and its "arrival" fills
                // departureMillis; SaveTransportTask writes them back the same way, as
                // departure_date and arrival_date.
                dates.arrivalMillis = isoDateFormat.parse(poiAsJson.optString("departure")).getTime();
                dates.departureMillis = isoDateFormat.parse(poiAsJson.optString("arrival")).getTime();

                SuggestionDao dao = SuggestionDao.getInstance(getContext());
                Date[] range = VoyageQueries.loadMainVoyage(false, false, dao).travelDates;

                if (range != null) {
                    // With a trip range, the earliest selectable time is the later of the stored
                    // start and the trip start, and the latest is the trip end.
                    dates.minMillis = Math.max(dates.arrivalMillis, range[0].getTime());
                    dates.maxMillis = range[1].getTime();
                }

                return dates;
            } catch (Exception ex) {
                ExceptionReporter.logException(ex, false);
            }
        }
        // Reached when there is no record or when parsing failed, since the catch above falls
        // through to here.
        SuggestionDao dao = SuggestionDao.getInstance(getContext());

        Date[] range = VoyageQueries.loadMainVoyage(false, false, dao).travelDates;

        Calendar calendar = Calendar.getInstance();
        // The day moves to max(now, trip start) when a trip range exists. Otherwise today is kept.
        if (range != null) {

            // Example: if now is an earlier day than a trip that begins later, the calendar jumps
            // to the trip's start day; if the trip has already begun, today is kept.
            long min = Math.max(calendar.getTimeInMillis(), range[0].getTime());
            calendar.setTimeInMillis(min);
        }

        TowDateTravelWithTimeFragment.DateSelection dates = new TowDateTravelWithTimeFragment.DateSelection();
        // The day keeps its date but the time is set to 12:00:00.000 for the start; the end
        // becomes 13:00 on the same day, one hour later.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        dates.arrivalMillis = calendar.getTime().getTime();

        calendar.set(Calendar.HOUR_OF_DAY, 13);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        dates.departureMillis = calendar.getTime().getTime();

        // The minimum becomes the default start itself, so times before noon on that day cannot be
        // chosen.
        if (range != null) {
            dates.minMillis = dates.arrivalMillis;
            dates.maxMillis = range[1].getTime();
        }
        return dates;
    }

    @Override
    public void onDateSelected(long start, boolean on) {
        refreshSaveState();
    }

    /**
     * Validation needs non-blank name text, a departure LatLng on nameField, and a date picker
     * arrival value of at least 2 (or no date picker at all).
     */
    void refreshSaveState() {
        boolean enabledSave = !TextUtils2.isBlank(nameField.getText().toString())
                && nameField.getTag() != null
                && (dateFragment == null || dateFragment.getArrivalMillis() >= 2);
        // For car types the arrival side passes when it has text and a LatLng tag, or when
        // same-as-pick-up is on; the switch exists only for these types.
        if ("Car".equalsIgnoreCase(transportType) || "Private car".equalsIgnoreCase(transportType)) {
            enabledSave = enabledSave && ((!TextUtils2.isBlank(arrivalAddressField.getText().toString())
                    && arrivalAddressField.getTag() != null)
                    || sameAsPickUpSwitch.isChecked());
        } else {
            enabledSave = enabledSave && !TextUtils2.isBlank(arrivalAddressField.getText().toString())
                    && arrivalAddressField.getTag() != null;
        }

        // The result goes to at most one host, with the parent fragment tried before the activity.
        if (getParentFragment() instanceof FlightSearchCallbacks){
            ((FlightSearchCallbacks) getParentFragment()).setValidateEnabled(enabledSave);
        } else if (getActivity() instanceof FlightSearchCallbacks){
            ((FlightSearchCallbacks) getActivity()).setValidateEnabled(enabledSave);
        }
    }

    /**
     * A suggestion click only re-evaluates validation, and only while the activity is still
     * around.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isActivityGone()) {
            return;
        }
        refreshSaveState();
    }

    /**
     * Parses the stored record off the main thread, then fills the form and attaches the text
     * listeners on the result callback.
     */
    @Override
    public void onSelectionChanged() {
        AsyncRunner.runInBackground(new BackgroundTask<JSONObject>() {
            @Override
            public JSONObject compute() throws Exception {
                // Returns null when there are no arguments, no record, or a record that fails to
                // parse; all three leave the form empty.
                if (getArguments() == null) {
                    return null;
                }
                String transportData = getTransportData();
                if (!TextUtils2.isBlank(transportData)) {
                    try {
                        JSONObject previousTransport = new JSONObject(transportData);
                        return previousTransport;
                    } catch (Exception ex) {
                        ExceptionReporter.logException(ex, false);
                    }
                }
                return null;
            }

            @Override
            public void onResult(JSONObject jsonObject) {
                super.onResult(jsonObject);
                // Stops here without touching views once the activity is gone, since the views may
                // already be null after onDestroy.
                if (isActivityGone()) {
                    //activity has finished, cancelling any further action ...
                    return;
                }
                // For a new transport, only the text listeners are attached and no field is
                // filled.
                if(jsonObject == null) {
                    departureAddressField.setOnTextChange(new AutoCompleteTextListener(AddTransportFragment.this));
                    arrivalAddressField.setOnTextChange(new ArrivalTextListener(AddTransportFragment.this));
                    return;
                }

                // The record's departure_airport fills the name field, which is the same field
                // SaveTransportTask sends as airline_company and departure_airport.
                nameField.replaceText(TextUtils2.emptyIfNull(jsonObject.optString("departure_airport")));
                if (jsonObject.has("departure_lat") && jsonObject.has("departure_lng")) {
                    // The departure LatLng is restored only when both coordinates exist, because
                    // refreshSaveState treats a null tag as unset.
                    nameField.setTag(new LatLng(jsonObject.optDouble("departure_lat"), jsonObject.optDouble("departure_lng")));
                }

                if ("Train".equalsIgnoreCase(transportType) || "Bus".equalsIgnoreCase(transportType)) {
                    transportNumberField.replaceText(TextUtils2.emptyIfNull(jsonObject.optString("transport_number")));
                }

                // Confirmation, seat and class come from the nested user_infos object; when it is
                // missing, all three fields are emptied.
                JSONObject myTraveler = jsonObject.optJSONObject("user_infos");
                if (myTraveler != null) {
                    confirmationField.replaceText(TextUtils2.emptyIfNull(myTraveler.optString("reservation_reference")));
                    seatNumberField.replaceText(TextUtils2.emptyIfNull(myTraveler.optString("seat_number")));
                    classNumberField.replaceText(TextUtils2.emptyIfNull(myTraveler.optString("transport_class")));
                } else {
                    confirmationField.replaceText("");
                    seatNumberField.replaceText("");
                    classNumberField.replaceText("");
                }

                // Addresses are filled silently, and their text-change listeners are attached only
                // after all fields have been filled.
                arrivalAddressField.setTextSilently(TextUtils2.emptyIfNull(jsonObject.optString("arrival_address")));

                departureAddressField.setTextSilently(TextUtils2.emptyIfNull(jsonObject.optString("departure_address")));
                // The offset is restored only when the key exists and is not null; a non-numeric
                // value becomes 0 through the optDouble default.
                if (jsonObject.has("departure_utc_offset") && jsonObject.opt("departure_utc_offset") != null) {
                    departureAddressField.setTag(Double.valueOf(jsonObject.optDouble("departure_utc_offset", 0)));
                }

                if (jsonObject.has("arrival_utc_offset") && jsonObject.opt("arrival_utc_offset") != null) {
                    arrivalAddressField.setTag(R.string.utc_offset, Double.valueOf(jsonObject.optDouble("arrival_utc_offset", 0)));
                }

                // Always writes a place name, and a missing arrival_airport becomes an empty
                // string, so this keyed tag is never null after a load.
                arrivalAddressField.setTag(R.string.place_name, TextUtils2.emptyIfNull(jsonObject.optString("arrival_airport")));

                if (jsonObject.has("arrival_lat") && jsonObject.has("arrival_lng")) {
                    arrivalAddressField.setTag(new LatLng(jsonObject.optDouble("arrival_lat"), jsonObject.optDouble("arrival_lng")));
                }

                if ("Car".equalsIgnoreCase(transportType) || "Private car".equalsIgnoreCase(transportType)) {
                    // Turns the switch on only when both arrival keys are present and both address
                    // and place name match the departure ones, ignoring case; e.g. "Main St" and
                    // "main st" count as equal.
                    boolean sameAddress = jsonObject.has("arrival_address") && jsonObject.has("arrival_airport");
                    sameAddress = sameAddress && jsonObject.optString("arrival_address").equalsIgnoreCase(jsonObject.optString("departure_address"));
                    sameAddress = sameAddress && jsonObject.optString("arrival_airport").equalsIgnoreCase(jsonObject.optString("departure_airport"));
                    sameAsPickUpSwitch.setChecked(sameAddress);
                }

                noteField.replaceText(TextUtils2.emptyIfNull(jsonObject.optString("comments")));

                carTypeField.replaceText(TextUtils2.emptyIfNull(jsonObject.optString("transport_craft")));

                // Validation is recomputed after every field and tag has been restored, so the
                // host sees the loaded state.
                refreshSaveState();

                // Attached last, so the fills above happen before this method registers any
                // text-change callback.
                departureAddressField.setOnTextChange(new AutoCompleteTextListener(AddTransportFragment.this));
                arrivalAddressField.setOnTextChange(new ArrivalTextListener(AddTransportFragment.this));
            }
        });
    }

    /**
     * Host callbacks; only onSaved and onDeleted are called in this code, first on the activity
     * and else on the parent fragment.
     */
    public interface FormListener {

        void onSaved();

        void onReset();

        void onDeleted();
    }
}
