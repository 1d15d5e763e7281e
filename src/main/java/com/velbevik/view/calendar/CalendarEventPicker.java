/*
 * Reads the device calendar events between two dates into a full-screen dialog and sends the ones
 * the user ticks to the server. show stores both dates in the arguments. onViewCreated wires the
 * list and the add button, then either loads at once or first asks for the calendar permission,
 * whose grant comes back through onLocationCancelled. loadEvents refills the shared events list in
 * the background. EventHolder taps flip each event's selected flag, and addSelectedEvents reads
 * those flags.
 */
package com.velbevik.view.calendar;

import android.Manifest;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.ActivityNavigator;
import com.velbevik.api.Client;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.helpers.LifecycleHelper;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.model.calendar.DeviceCalendar;
import com.velbevik.model.calendar.CalendarEvent;
import com.velbevik.model.calendar.CalendarLoader;
import com.velbevik.model.calendar.EventLoader;
import com.velbevik.poi.PlaceJsonBuilder;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.poilist.SeparatorViewHolder;
import com.tahiti.R;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Lists the device calendar events that start between two dates, under one header per day. The
 * events the user ticks are added to the trip as activities.
 */
public class CalendarEventPicker extends DialogHelper {

    /**
     * Request code of the calendar permission; PermissionResultHandler hands a grant back through
     * onLocationCancelled and a denial to the calendar rationale.
     */
    private static final int CALENDAR_REQUEST = 794;

    /**
     * Null between onDestroyView and the next onViewCreated; background results check it before
     * touching the adapter.
     */
    private RecyclerView listView;
    /**
     * Holds headers and events in display order. The ticks live on these objects, so the adapter,
     * the holders and addSelectedEvents all share the same state.
     */
    private final ArrayList<CalendarEvent> events = new ArrayList<>();

    public static void show(long startDate, long endDate, FragmentManager fm) {
        // Called before the new picker is built, with the same tag that show uses below.
        presentFragment(fm, CalendarEventPicker.class.toString());
        CalendarEventPicker picker = new CalendarEventPicker();
        // setStyle has to run before the dialog is shown for the full-screen style to take effect.
        picker.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putLong("KY_START_DATE", startDate);
        args.putLong("KY_END_DATE", endDate);
        picker.setArguments(args);
        picker.show(fm, CalendarEventPicker.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calendar_event_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(new EventAdapter());
        view.findViewById(R.id.addBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSelectedEvents();
            }
        });
        // With the permission already held, the list loads straight away; otherwise loading waits
        // for the permission result.
        if (PermissionUtils.hasCalendarPermission(this)) {
            loadEvents();
        } else {
            LifecycleHelper.requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, CALENDAR_REQUEST, this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a background result arriving after the view is gone sees null and stops.
        listView = null;
    }

    @Override
    public void onLocationCancelled(int requestId) {
        // A granted calendar permission arrives here.
        if (requestId == CALENDAR_REQUEST) {
            loadEvents();
            return;
        }
        // Other request codes keep the base class's handling.
        super.onLocationCancelled(requestId);
    }

    /**
     * Reads the events of every device calendar off the main thread.
     */
    void loadEvents() {
        // Both dates are read on the main thread before the task starts; a missing key reads as 0.
        final long startDate = getArguments().getLong("KY_START_DATE");
        final long endDate = getArguments().getLong("KY_END_DATE");
        AsyncRunner.runInBackground(new BackgroundTask<ArrayList<CalendarEvent>>() {
            @Override
            protected ArrayList<CalendarEvent> compute() throws Exception {
                ArrayList<CalendarEvent> found = new ArrayList<>();
                // Events from every calendar go into one list in calendar order, and this loop
                // does no sorting of its own.
                for (DeviceCalendar calendar : CalendarLoader.loadCalendars(getContext())) {
                    found.addAll(EventLoader.loadEvents(calendar.id, startDate, endDate, getContext()));
                }
                return found;
            }

            @Override
            public void onResult(ArrayList<CalendarEvent> found) {
                super.onResult(found);
                // The dialog may be closed, or its view destroyed, while loading; the result is
                // then dropped.
                if (isActivityGone() || listView == null) {
                    return;
                }
                // The list is cleared and refilled rather than replaced, because the adapter reads
                // this same object.
                events.clear();
                events.addAll(found);
                listView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Sends each ticked event as a new activity, as the add-item form does, then refreshes the
     * voyage and closes.
     */
    void addSelectedEvents() {
        final ArrayList<CalendarEvent> selected = new ArrayList<>();
        for (CalendarEvent event : events) {
            // Header rows are skipped even if flagged, since they are not events.
            if (event.selected && !event.header) {
                selected.add(event);
            }
        }
        // With nothing ticked, the dialog closes without any network call.
        if (selected.isEmpty()) {
            dismiss();
            return;
        }
        final BaseMtripActivity activity = (BaseMtripActivity) getActivity();
        // When checkInternet returns false, the dialog stays open with the ticks intact.
        if (!activity.checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        AsyncRunner.runInBackground(new BackgroundTask<Object>() {
            @Override
            protected Object compute() throws Exception {
                try {
                    // Each ticked event becomes one place object, and each place is sent in its
                    // own createActivity call. A failure partway through therefore leaves the
                    // earlier activities created.
                    JSONArray places = PlaceJsonBuilder.buildPlaces(selected, new Geocoder(activity.getApplicationContext()));
                    for (int i = 0; i < places.length(); i++) {
                        Client.createActivity(places.getJSONObject(i), activity.getApplicationContext());
                    }
                    // Runs only once every createActivity call has returned without throwing.
                    VoyageSync.refreshVoyage(-1, true, activity);
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    // The exception is returned rather than thrown, so onResult can tell a failure
                    // from the null of success.
                    return e;
                }
                return null;
            }

            @Override
            public void onResult(Object result) {
                super.onResult(result);
                if (isActivityGone()) {
                    return;
                }
                // On failure the dialog stays open with the ticks kept, so the user can send
                // again.
                if (result instanceof Exception) {
                    ActivityNavigator.showCancelMessage(getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "feedback@support.example"), activity);
                    return;
                }
                // Closes only on full success.
                dismiss();
            }
        });
    }

    final class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // View type 0 is a header and 1 an event row; onCreateViewHolder relies on this
            // mapping.
            return events.get(position).header ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 0) {
                return new SeparatorViewHolder(inflater.inflate(R.layout.trip_list_fragment_header_row, parent, false));
            }
            return new EventHolder(inflater.inflate(R.layout.list_view_v3_item_checked_only, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CalendarEvent event = events.get(position);
            // The holder's type decides the binding, and it came from the same getItemViewType
            // check.
            if (holder instanceof SeparatorViewHolder) {
                ((SeparatorViewHolder) holder).separatorText.setText(event.title);
            } else {
                ((EventHolder) holder).bind(event);
            }
        }

        @Override
        public int getItemCount() {
            return events.size();
        }
    }

    /**
     * A tap ticks or unticks the event.
     */
    static final class EventHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView titleView;
        private final ToggleButton checkBox;
        private CalendarEvent event;

        EventHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.itemBtn1);
            checkBox = view.findViewById(R.id.checkVisiteIV);
            // The row and the toggle share one listener, so a tap on either flips the same flag.
            view.setOnClickListener(this);
            checkBox.setOnClickListener(this);
        }

        void bind(CalendarEvent event) {
            this.event = event;
            titleView.setText(event.title);
            checkBox.setChecked(event.selected);
        }

        @Override
        public void onClick(View v) {
            event.selected = !event.selected;
            // Setting the toggle from the flag after the flip keeps the two in step, even when the
            // tap landed on the toggle itself.
            checkBox.setChecked(event.selected);
        }
    }
}
