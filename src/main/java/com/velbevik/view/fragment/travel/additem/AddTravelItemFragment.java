/*
 * Shows a form for creating or editing one travel item, fills it from a picked place or from the
 * item JSON stored under "KY_DATA" in the arguments, and lets an existing item be deleted on the
 * server. onCreate reads the item type and edit flag from the arguments. onViewCreated binds the
 * views that the package's helper classes later reach through package-private fields. The date
 * fragment asks getSelection for its first range, and each onSelectionChanged runs
 * LoadActivityTask, which fills the fields and attaches the text listeners. Every input change
 * calls updateButtonState, which enables or disables the host's validate action through
 * FlightSearchCallbacks, with a parent fragment taking precedence over the activity.
 */
package com.velbevik.view.fragment.travel.additem;

import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.velbevik.ActivityNavigator;
import com.velbevik.api.Client;
import com.velbevik.background.AsyncRunner;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.calendar.TowDateTravelWithTimeFragment;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialog.FragmentCallbacks;
import com.velbevik.view.fragment.flight.FlightSearchCallbacks;
import com.velbevik.view.fragment.transport.PlaceAutocompleteAdapter;
import com.tahiti.R;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AddTravelItemFragment extends MtripBaseFragment
        implements AdapterView.OnItemClickListener, TowDateTravelWithTimeFragment.SelectionProvider,
        FragmentCallbacks.ProgressCallback {
    View coordinatorLayout;
    EditTextMtrip titleInput, noteInput, phoneInput, websiteInput, emailInput;
    EditTextAutoCompleteTVMtrip venueInput, addressInput;
    TowDateFragment dateFragment;
    /**
     * Built in onActivityCreated and handed to PlaceJsonBuilder when SaveWaitingTask builds the
     * activity JSON.
     */
    Geocoder geocoder;
    WaitingButton deleteButton;
    /**
     * Read from the arguments; it selects the icon glyph, is passed to every TravelItemListener
     * callback except onSaveComplete, and goes to PlaceJsonBuilder on save.
     */
    String itemType;
    /**
     * Chooses whether getSelection reads the stored dates, and whether a successful save calls
     * onSaveFinished or onSaveComplete.
     */
    boolean editMode;
    /**
     * Shared by the venue and address inputs, so picking a place in either field fills both of
     * them.
     */
    private final PlaceAutocompleteAdapter.PlaceSearchListener placeListener = new PlaceAutocompleteAdapter.PlaceSearchListener() {
        @Override
        public boolean shouldSearch() {
            return true;
        }

        @Override
        public void onPlaceSelected(Place place) {
            final CharSequence address = place.getFormattedAddress();
            if (!CommonUtils.isBlank(address)) {
                addressInput.setText(address.toString());
            }
            final LatLng latLng = place.getLocation();
            if (latLng != null) {
                // The LatLng tag is what SaveWaitingTask casts and sends as the coordinates; the
                // address text alone gives none.
                addressInput.setTag(latLng);
            }
            final Integer utcOffset = place.getUtcOffsetMinutes();
            if (utcOffset != null) {
                // Stored in hours, so 330 minutes becomes 5.5 and -240 becomes -4.0.
                // SaveWaitingTask casts this tag to Double, so it must hold a Double or null.
                venueInput.setTag(utcOffset / 60.0);
            }
            // Let's autofill title if user hasn't filled it yet.
            if (titleInput.isTextBlank()) {
                titleInput.setText(TextUtils2.emptyIfNull(place.getDisplayName()));
            }
            // The phone is replaced on every pick, while the website below keeps its old text when
            // the place has no URI.
            phoneInput.setText(TextUtils2.emptyIfNull(place.getInternationalPhoneNumber()));
            final Uri websiteUri = place.getWebsiteUri();
            if (websiteUri != null) {
                websiteInput.setText(websiteUri.toString());
            }
            // Autofilling the title may turn the host's validate action on.
            updateButtonState();
        }

        @Override
        public void onResultsChanged(boolean loading) {
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            itemType = args.getString("NETWORK_3G_PING_SPEED_ID");
            editMode = args.getBoolean("is_edit_mode");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        coordinatorLayout = null;
        geocoder = null;
        deleteButton = null;
        dateFragment = null;
        itemType = null;
        titleInput = null;
        websiteInput = null;
        addressInput = null;
        venueInput = null;
        emailInput = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_travel_item_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The date fragment is declared in the layout, so it can only be found once the view
        // exists; SaveWaitingTask reads the arrival and departure times from it.
        dateFragment = (TowDateFragment) getChildFragmentManager().findFragmentById(R.id.dateFragment);
        final TextView iconView = view.findViewById(R.id.iconTypeTV);
        iconView.setText(TripHelper.getTransportIconGlyph(itemType));
        titleInput = view.findViewById(R.id.titleET);
        venueInput = view.findViewById(R.id.venueET);
        venueInput.setOnPlaceEvent(placeListener);
        addressInput = view.findViewById(R.id.addressET);
        addressInput.setOnPlaceEvent(placeListener);
        phoneInput = view.findViewById(R.id.phoneET);
        websiteInput = view.findViewById(R.id.websiteET);
        emailInput = view.findViewById(R.id.emailET);
        noteInput = view.findViewById(R.id.noteET);
        coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);
        deleteButton = view.findViewById(R.id.waitingDeleteBtn);
        // Stays hidden for a new item; LoadActivityTask shows it only after it has parsed existing
        // item JSON.
        deleteButton.setVisibility(View.GONE);
        deleteButton.setWaitingTask(new WaitingButton.WaitingTask<Boolean>() {
            @Override
            public Boolean doInBackground() {
                // Despite its name, the helper below deletes the stored activity.
                return this.saveVoyage();
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void onPreExecute() {
            }

            @Override
            public boolean onResult(Boolean serverResponse) {
                // If the activity is gone, no callback or message is sent.
                if (isActivityGone()) {
                    return false;
                }
                // On success the parent fragment is told first, otherwise the activity, and only
                // when it implements TravelItemListener. On failure a connection error message is
                // shown.
                if (serverResponse) {
                    if (getParentFragment() instanceof AddTravelItemFragment.TravelItemListener) {
                        final AddTravelItemFragment.TravelItemListener listener = (AddTravelItemFragment.TravelItemListener) getParentFragment();
                        listener.onSaveStarted(itemType);
                    } else if (getActivity() instanceof AddTravelItemFragment.TravelItemListener) {
                        final AddTravelItemFragment.TravelItemListener listener = (AddTravelItemFragment.TravelItemListener) getActivity();
                        listener.onSaveStarted(itemType);
                    }
                } else {
                    final BaseMtripActivity activity = (BaseMtripActivity) getActivity();
                    ActivityNavigator.showCancelMessage(getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "feedback@support.example"), activity);
                }
                return serverResponse;
            }

            @WorkerThread
            private Boolean saveVoyage() {
                try {
                    // The delete needs KY_DATA; if it is blank, the task returns false and the
                    // failure message is shown.
                    final String jsonString = getArguments().getString("KY_DATA");
                    if (!TextUtils2.isBlank(jsonString)) {
                        final JSONObject json = new JSONObject(jsonString);
                        final int voyageId = json.optInt("voyage_id");
                        // The activity id is read from the nested "activities" object. If that
                        // object is missing, the exception lands in the catch below and the task
                        // returns false.
                        final HttpResponse response = Client.deleteActivity(voyageId, json.optJSONObject("activities").optInt("id"), getContext());
                        if (HttpResponse.isSuccessResponse(response)) {
                            // The voyage is refreshed only after the server accepts the delete.
                            VoyageSync.refreshVoyage(voyageId, true, (BaseMtripActivity) getActivity());
                            return true;
                        }
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return false;
            }
        });
        // When the hint is not set, the host's validate state is left as it was until the next
        // input event.
        if (getUserVisibleHint()) {
            updateButtonState();
        }
    }

    /**
     * Reports to the host whether a title has been entered.
     */
    void updateButtonState() {
        // A blank or whitespace-only title turns the host's validate action off, and any other
        // title turns it on; this is the only check made before saving.
        setProgressVisible(!TextUtils2.isBlank(titleInput.getText().toString()));
    }

    private void setProgressVisible(boolean visible) {
        // If neither the parent fragment nor the activity implements FlightSearchCallbacks, the
        // call does nothing.
        if (getParentFragment() instanceof FlightSearchCallbacks) {
            final FlightSearchCallbacks callbacks = (FlightSearchCallbacks) getParentFragment();
            callbacks.setValidateEnabled(visible);
        } else if (getActivity() instanceof FlightSearchCallbacks) {
            final FlightSearchCallbacks callbacks = (FlightSearchCallbacks) getActivity();
            callbacks.setValidateEnabled(visible);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        geocoder = new Geocoder(getActivity(), Locale.getDefault());
        // call back parent
        if (getParentFragment() instanceof FlightSearchCallbacks) {
            final FlightSearchCallbacks callbacks = (FlightSearchCallbacks) getParentFragment();
            // The host's validate is called once, when the activity is created.
            callbacks.validate();
        } else if (getActivity() instanceof FlightSearchCallbacks) {
            final FlightSearchCallbacks callbacks = (FlightSearchCallbacks) getActivity();
            callbacks.validate();
        }
    }

    @Override
    public TowDateTravelWithTimeFragment.DateSelection getSelection() {
        // In edit mode the range comes from the stored "start_date" and "end_date". If either is
        // missing or unparseable, the error is logged and the defaults below are used.
        if (editMode) {
            final String jsonString = getArguments() != null ? getArguments().getString("KY_DATA") : null;
            if (!TextUtils2.isBlank(jsonString)) {
                try {
                    final SimpleDateFormat format = IsoDateFormats.newDateTimeFormat();
                    final JSONObject json = new JSONObject(jsonString);
                    final JSONObject jsonActivity = json.optJSONObject("activities");
                    final TowDateTravelWithTimeFragment.DateSelection selection = new TowDateTravelWithTimeFragment.DateSelection();
                    selection.arrivalMillis = format.parse(jsonActivity.optString("start_date")).getTime();
                    selection.departureMillis = format.parse(jsonActivity.optString("end_date")).getTime();
                    // Index 0 is the voyage start and index 1 the voyage end.
                    final Date[] voyageDates = VoyageQueries.loadMainVoyage(false, false, SuggestionDao.getInstance(getContext())).travelDates;
                    if (voyageDates != null) {
                        // The lower bound is never earlier than the stored arrival, even when the
                        // voyage starts earlier.
                        selection.minMillis = Math.max(selection.arrivalMillis, voyageDates[0].getTime());
                        selection.maxMillis = voyageDates[1].getTime();
                    }
                    return selection;
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
            }
        }
        // Otherwise, set up defaults for a new item.
        Date[] voyageDates;
        // For a new item the range starts on today or on the voyage start, whichever is later,
        // from 12:00 to 13:00 local time. For a voyage starting in three days, that is noon to 1
        // p.m. on its first day.
        voyageDates = VoyageQueries.loadMainVoyage(false, false, SuggestionDao.getInstance(getContext())).travelDates;
        final Calendar calendar = Calendar.getInstance();
        if (voyageDates != null) {
            calendar.setTimeInMillis(Math.max(calendar.getTimeInMillis(), voyageDates[0].getTime()));
        }
        final TowDateTravelWithTimeFragment.DateSelection selection = new TowDateTravelWithTimeFragment.DateSelection();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        selection.arrivalMillis = calendar.getTime().getTime();
        calendar.set(Calendar.HOUR_OF_DAY, 13);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        selection.departureMillis = calendar.getTime().getTime();
        if (voyageDates != null) {
            // Times before the default noon arrival cannot be picked, and nothing after the voyage
            // end can be picked.
            selection.minMillis = selection.arrivalMillis;
            selection.maxMillis = voyageDates[1].getTime();
        }
        return selection;
    }

    @Override
    public void onSelectionChanged() {
        // Loads the edited item's data in the background.
        AsyncRunner.runInBackground(new LoadActivityTask(this));
    }

    @Override
    public void onDateSelected(long millis, boolean forward) {
        // A date change only rechecks the title; the date order is checked in
        // SaveWaitingTask.isReady.
        updateButtonState();
    }

    /**
     * Asks the host to close the form once a save has been handled.
     */
    void notifyParentReady() {
        if (getParentFragment() instanceof FlightSearchCallbacks) {
            final FlightSearchCallbacks callbacks = (FlightSearchCallbacks) getParentFragment();
            callbacks.close();
        } else if (getActivity() instanceof FlightSearchCallbacks) {
            final FlightSearchCallbacks callbacks = (FlightSearchCallbacks) getActivity();
            callbacks.close();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (isActivityGone()) {
            return;
        }
        updateButtonState();
    }

    /**
     * onSaveStarted follows a successful delete, onSaveFinished a successful edit, and
     * onSaveComplete a successful creation.
     */
    public interface TravelItemListener {
        void onSaveStarted(String itemType);

        void onSaveFinished(String itemType);

        void onSaveComplete();
    }

}
