/*
 * Shows a form for adding or editing a trip accommodation: city autocomplete, address, phone,
 * booking number, room type, comment and a two-date picker. A background load driven by the
 * "ID_POI_KEY" argument fills the dates, and for an existing visit also fills every field and
 * reveals the delete button. Choosing a place fills the address, phone, UTC offset and location,
 * which are kept in view tags. updateSaveState is rerun after each text change, place pick, date
 * pick and item click, and it shows the details panel and enables the host's validate action only
 * once a place and an arrival date exist. The listener classes and the save task read the
 * package-visible view fields, and onDestroy nulls them.
 */
package com.velbevik.view.fragment.transport;

import android.content.Context;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.google.android.libraries.places.api.model.Place;
import com.velbevik.ActivityNavigator;
import com.velbevik.api.AccommodationApi;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.poi.AccommodationEntity;
import com.velbevik.poi.Poi;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialog.FragmentCallbacks;
import com.velbevik.view.fragment.flight.FlightSearchCallbacks;
import com.tahiti.R;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Host callbacks are looked up on the parent fragment first and then the activity, and at most one
 * of them is called each time.
 */
public class AccommodationSearchFragment extends MtripBaseFragment implements AdapterView.OnItemClickListener, FragmentCallbacks.ProgressCallback {
    /**
     * Its tag carries the UTC offset in hours as a Double, which the save task sends as
     * utc_offset.
     */
    EditTextMtrip addressField;
    EditTextMtrip phoneField;
    EditTextMtrip reservationField;
    EditTextMtrip roomTypeField;
    EditTextMtrip commentField;
    /**
     * Its tag carries the chosen place's location as a LatLng; a null tag means no place is
     * chosen, even if text is present.
     */
    EditTextAutoCompleteTVMtrip cityField;
    private View additionalInfoLayout;
    private WaitingButton saveButton;
    private View coordinatorLayout;
    TowDateFragment datesFragment;
    /**
     * Created in onActivityCreated and used by the save task to reverse geocode the chosen
     * location.
     */
    Geocoder geocoder;


    /**
     * Because shouldSearch returns true, every text change may start a place search.
     */
    private PlaceAutocompleteAdapter.PlaceSearchListener placeSelectListener = new PlaceAutocompleteAdapter.PlaceSearchListener() {
        @Override
        public boolean shouldSearch() {
            return true;
        }
        @Override
        public void onResultsChanged(boolean searchInProgress) {

        }
        @Override
        public void onPlaceSelected(Place res) {
            CharSequence address = res.getFormattedAddress();
            if (!CommonUtils.isBlank(address)) {
                addressField.replaceText(address.toString());
            }
            // A null offset leaves any earlier tag in place.
            Integer utcOffsetMinutes = res.getUtcOffsetMinutes();
            if (utcOffsetMinutes != null) {
                // stored as an offset in hours
                double h = utcOffsetMinutes / 60d;
                addressField.setTag(h);
            }
            CharSequence phoneNumber = res.getInternationalPhoneNumber();
            if (!CommonUtils.isBlank(phoneNumber)) {
                phoneField.replaceText(phoneNumber.toString());
            }
            // Setting the location tag is what lets updateSaveState count the city as chosen.
            cityField.setTag(res.getLocation());
            updateSaveState();
        }
    };

    /**
     * After this, callbacks that are still running meet null fields, which is why the save task's
     * cleanup checks each one for null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        placeSelectListener = null;
        coordinatorLayout = null;
        addressField = null;
        phoneField = null;
        reservationField = null;
        roomTypeField = null;
        commentField = null;
        geocoder = null;
        additionalInfoLayout = null;
        saveButton = null;
        datesFragment = null;
        cityField = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_acco_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        additionalInfoLayout = view.findViewById(R.id.additionalAccoInfoLL);
        // The dates picker is a child fragment found by id, so the layout must embed it under that
        // id.
        datesFragment = (TowDateFragment) getChildFragmentManager().findFragmentById(R.id.dateFragment);
        addressField = (EditTextMtrip) view.findViewById(R.id.addressETM);
        phoneField = (EditTextMtrip) view.findViewById(R.id.phoneETM);
        reservationField = (EditTextMtrip) view.findViewById(R.id.reservationETM);
        roomTypeField = (EditTextMtrip) view.findViewById(R.id.typeOfRoomETM);
        commentField = (EditTextMtrip) view.findViewById(R.id.commentETM);

        cityField = (EditTextAutoCompleteTVMtrip) view.findViewById(R.id.depCityET);
        cityField.setOnPlaceEvent(placeSelectListener);
        coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);

        cityField.setCleanBtnOnClickListener(new CleanButtonListener(this));

        cityField.setOnTextChange(new CityTextChangeListener(this));

        saveButton = (WaitingButton) view.findViewById(R.id.waitingDeleteBtn);
        // Hidden until the initial load returns an existing visit.
        saveButton.setVisibility(View.GONE);
        saveButton.setWaitingTask(new WaitingButton.WaitingTask() {

            // Works only for an existing visit: the poi id maps to an accommodation id in the
            // local database, and both must be positive. A non-null API response counts as
            // success, after which the local trip is synced and the voyage refreshed. Any
            // exception is logged and reported as false.
            private Boolean performDelete() {
                try {
                    int poiId = getArguments().getInt("ID_POI_KEY");
                    if (poiId > 0) {
                        Context ctx = getContext();
                        int accommodationId = AccommodationEntity.findAccommodationIdByPoi(poiId, SuggestionDao.getInstance(getContext()));
                        if (accommodationId > 0) {
                            SuggestionDao.getInstance(getContext());
                            MapManager.isOffline();
                            if (AccommodationApi.deleteAccommodation(accommodationId, ctx) != null) {
                                Poi poi = new Poi(poiId);
                                SuggestionDao.getInstance(getContext()).syncTrip(poi, SuggestionDao.getInstance(getContext()));
                                VoyageSync.refreshVoyage(-1, true, (BaseMtripActivity) getActivity());
                                return true;
                            }
                        }
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return false;
            }

            @Override
            public void onPreExecute() {

                clearFocusAndHideKeyboard();
            }

            @Override
            public boolean isReady() {

                return true;
            }

            @Override
            public Object doInBackground() {

                return performDelete();
            }

            @Override
            public boolean onResult(Object o) {

                // Nothing is shown once the activity is gone.
                if (isActivityGone()) return false;
                // performDelete always returns a boxed Boolean, so this unboxing cannot meet null.
                Boolean stat = (Boolean) o;
                if (stat) {

                    TripHelper.showShortToast(getString(R.string.The_accommodation_has_been_deleted), getActivity());

                    // After a delete, the host is told the form closed.
                    if (getParentFragment() instanceof AddItemCallback) {
                        ((AddItemCallback) getParentFragment()).notifyClosed();
                    } else if (getActivity() instanceof AddItemCallback) {
                        ((AddItemCallback) getActivity()).notifyClosed();
                    }
                } else {
                    BaseMtripActivity mtripActivity = (BaseMtripActivity) getActivity();

                    String emailContact = "feedback@app.example";
                    // Shows the generic connection-failure message with the contact string filled
                    // in.
                    ActivityNavigator.showCancelMessage(getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, emailContact), mtripActivity);

                }

                return stat;
            }
        });
        // When the fragment is not visible the check is left to the background load, whose result
        // handler always runs it.
        if (getUserVisibleHint()) {
            updateSaveState();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AnalyticsReporter.logActivityView("Search accomodation");

        geocoder = new Geocoder(getActivity(), Locale.getDefault());

        if (getParentFragment() instanceof FlightSearchCallbacks) {
            ((FlightSearchCallbacks) getParentFragment()).validate();
        } else if (getActivity() instanceof FlightSearchCallbacks) {
            ((FlightSearchCallbacks) getActivity()).validate();
        }

        // The loaded array holds the travel dates at index 0 and, for an existing visit, the Poi
        // at index 1. It is null when loading failed.
        AsyncRunner.runInBackground(new BackgroundTask<Object[]>() {
            @Override
            public Object[] compute() {
                return loadInitialData();
            }

            @Override
            public void onResult(Object[] o) {
                Object[] initialData = (Object[])o;
                super.onResult(initialData);
                if (isActivityGone()) return;
                if (initialData != null) {
                    if (initialData.length > 0) {
                        Date[] dates = (Date[]) initialData[0];
                        if (dates != null) {

                            // Expects arrival at index 0 and departure at index 1.
                            datesFragment.setDates(dates[0].getTime(), dates[1].getTime(), true, getContext());
                        }
                    }
                    if (initialData.length > 1) {
                        Poi poi = (Poi) initialData[1];
                        if (poi != null) {
                            addressField.replaceText(poi.address);
                            // Restores the UTC offset that loadInitialData carried in
                            // poi.altitude.
                            if (poi.altitude != null) {
                                addressField.setTag(poi.altitude);
                            }
                            phoneField.replaceText(poi.phone);
                            reservationField.replaceText(poi.reservationCode);
                            cityField.setTextSilently(poi.name);
                            // The location tag is restored alongside the name, so an existing
                            // visit already counts as having a chosen place.
                            cityField.setTag(poi.asLatLng());
                            roomTypeField.replaceText(poi.roomType);
                            commentField.replaceText(poi.comments);


                            // Only an existing visit can be deleted.
                            saveButton.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Runs even when the load failed, so the panel and validate state always match the
                // form.
                updateSaveState();
            }

            // Three outcomes: an existing visit with a stored period returns that period's dates
            // and the Poi; an existing visit without one falls back to the main voyage's travel
            // dates; a new entry returns only the voyage dates.
            private Object[] loadInitialData() {
                try {

                    Bundle args = getArguments();
                    int poiId = args.getInt("ID_POI_KEY");
                    boolean takeFirstCurrentDayNumber = args.getBoolean("takeFirstCurrentDayNumber");
                    SuggestionDao dbHelper = SuggestionDao.getInstance(getContext());
                    if (poiId > 0) {
                        Poi poi = Poi.loadVisit(poiId, takeFirstCurrentDayNumber, dbHelper);
                        List<DatesOffset> loadAccommodationPeriods = TripVisitDao.loadAccommodationPeriods(SuggestionDao.getInstance(getContext()), poi);
                        // Only the first stored period is used, and its offset is carried to the
                        // UI thread in poi.altitude.
                        if (loadAccommodationPeriods.size() > 0) {
                            DatesOffset accommodationPeriod = loadAccommodationPeriods.get(0);
                            poi.altitude = accommodationPeriod.utcOffset;
                            return new Object[]{accommodationPeriod.dates, poi};
                        } else {
                            Date[] datesArr = VoyageQueries.loadMainVoyage(false, false, dbHelper).travelDates;

                            return new Object[]{datesArr, poi};
                        }

                    } else {
                        Date[] datesArr = VoyageQueries.loadMainVoyage(false, false, dbHelper).travelDates;
                        // A one-element array, so the result handler skips the Poi branch.
                        return new Object[]{datesArr};
                    }

                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                // On any exception the form stays empty and only the save check runs.
                return null;
            }
        });

    }

    /**
     * Example: typing a city without picking a suggestion leaves the tag null, so the panel stays
     * hidden and validation stays off until a suggestion is picked.
     */
    final void updateSaveState() {
        if (TextUtils2.isBlank(cityField.getText().toString()) || cityField.getTag() == null) {
            setAdditionalInfoVisible(false);
        } else {
            // an arrival value below 2 means no date has been picked
            if (datesFragment != null && datesFragment.getArrivalMillis() < 2) {
                setAdditionalInfoVisible(false);
            } else {
                setAdditionalInfoVisible(true);
            }
        }
    }

    /**
     * Moving focus to the coordinator layout keeps any edit text from holding focus while the
     * keyboard is dismissed.
     */
    public final void clearFocusAndHideKeyboard() {
        if (getView() != null) {
            View focusedChild = getView().findFocus();
            if (focusedChild != null) {
                focusedChild.clearFocus();
            }
        }
        if (coordinatorLayout != null) {
            coordinatorLayout.requestFocus();
            coordinatorLayout.requestFocusFromTouch();
        }
        hideKeyboard(getActivity(), coordinatorLayout);
    }

    private void setAdditionalInfoVisible(boolean visible) {
        // INVISIBLE keeps the panel's space in the layout, so the screen does not jump when it
        // toggles.
        additionalInfoLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        if (getParentFragment() instanceof FlightSearchCallbacks) {
            ((FlightSearchCallbacks) getParentFragment()).setValidateEnabled(visible);
        } else if (getActivity() instanceof FlightSearchCallbacks) {
            ((FlightSearchCallbacks) getActivity()).setValidateEnabled(visible);
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    public static void hideKeyboard(Context ctx, View editText) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    public final void onDateSelected(long newArrivalMillis, boolean alsoChangeNbNights) {
        updateSaveState();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (isActivityGone()) return;
        updateSaveState();
    }

    /**
     * Holds one stored stay's dates and its optional UTC offset in hours, as read by
     * loadInitialData.
     */
    public static final class DatesOffset {
        public final Date[] dates;
        public final Double utcOffset;

        public DatesOffset(Date[] dates, Double utcOffset) {
            this.utcOffset = utcOffset;
            this.dates = dates;
        }
    }
}
