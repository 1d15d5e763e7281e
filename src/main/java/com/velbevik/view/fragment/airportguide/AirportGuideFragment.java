/*
 * Shows a full-screen airport guide dialog with a map fragment on top and a
 * FlightGuideListFragment in a draggable bottom sheet. Both children are built from the same
 * arguments bundle that showAirportGuide fills. While the dialog is resumed, a title banner shows
 * the departure info, the time left and the gate. loadFlightInfo fills it once, and the refresher
 * task fills it again later. The banner is hidden once departure is more than 30 minutes past. Map
 * events from the list child come up to this fragment, which as MapHost relays them to the map
 * child, and selections are pushed down to the list.
 */
package com.velbevik.view.fragment.airportguide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior;

import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.RepeatingTask;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.velbevik.view.fragment.map.advice.SkobblerMapFragment;
import com.velbevik.view.fragment.map.balloon.AirportMapFragment;
import com.velbevik.view.web.HtmlHelper;
import com.tahiti.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class AirportGuideFragment extends DialogHelper implements
        com.velbevik.view.fragment.airport.AirportMapFragment.MapHost,
        SkobblerMapFragment.PoiSelectionListener {

    /**
     * Map child, found by tag or created in onViewCreated; it is null before that and after
     * onDestroy, so every relay method checks it first.
     */
    private AbstractMapFragment mapFragment;
    /**
     * Parser for the departure_date argument in loadFlightInfo; set to null in onDestroy.
     */
    private SimpleDateFormat timeFormat = IsoDateFormats.newDateTimeFormat();

    /**
     * Builds the dialog and its arguments, then shows it under the class-name tag. The same bundle
     * later reaches both child fragments through getArguments, so its keys are shared with them.
     * The departure argument is stored as delay_info and becomes the bold lead text of the title.
     * excludeFlightId is stored as previous_flight_id.
     */
    public static void showAirportGuide(
            final FragmentManager fm,
            final String iata,
            final String departure,
            final String departureGate,
            final String departureDate,
            final String gate,
            final String terminal,
            final boolean isArrival,
            final int excludeFlightId
    ) {
        // Called with the same tag that show uses below.
        presentFragment(fm, AirportGuideFragment.class.toString());
        final AirportGuideFragment f = new AirportGuideFragment();
        f.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle args = new Bundle();
        // These key names must match the ones read back in onResume, loadFlightInfo and
        // FlightGuideListFragment.createSubjectFragment.
        final String IATA = "iata";
        final String DELAY_INFOT = "delay_info";
        final String DEPARTURE_GATE = "estimated_departureGate";
        final String DEPARTURE_DATE = "departure_date";
        final String GATE = "gate";
        final String TERMINAL = "terminal";
        final String IS_ARRIVAL = "is_arrival";
        final String previous_flight_id = "previous_flight_id";
        args.putString(IATA, iata);
        args.putString(DELAY_INFOT, departure);
        args.putString(DEPARTURE_GATE, departureGate);
        args.putString(DEPARTURE_DATE, departureDate);
        args.putString(GATE, gate);
        args.putString(TERMINAL, terminal);
        args.putBoolean(IS_ARRIVAL, isArrival);
        args.putInt(previous_flight_id, excludeFlightId);
        f.setArguments(args);
        f.show(fm, AirportGuideFragment.class.toString());
    }

    private TextView titleView;

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.airport_guide_layout, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final FragmentManager fm = getChildFragmentManager();

        // All heights derive from the screen height. With h = 1600, the map and the sheet start at
        // 800, peekHeight is 400 and the map may grow to at most 1200.
        final int h = AppSettings.getInstance(getContext()).screenHeight;
        final int halfHeight = h / 2;
        final int peekHeight = h / 4;
        final int max = h - peekHeight;

        final View mapContainer = view.findViewById(R.id.airport_map_fragment_container);
        mapContainer.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, halfHeight));


        // Children are looked up by tag first, so a recreated dialog reuses the fragments the
        // child manager restored instead of adding duplicates.
        mapFragment = (AbstractMapFragment) fm.findFragmentByTag("CURRENT_FRAGMENT_MAP");

        if (mapFragment == null) {
            mapFragment = new AirportMapFragment();
            // The map child receives this dialog's own arguments bundle.
            mapFragment.setArguments(getArguments());
        }

        final FragmentTransaction fragmentTransaction = fm.beginTransaction();

        // Adding an already-added fragment throws, so a fragment that is already attached is only
        // shown.
        if (!mapFragment.isAdded()) {
            fragmentTransaction
                    .add(R.id.airport_map_fragment_container, mapFragment, "CURRENT_FRAGMENT_MAP");
        } else {
            fragmentTransaction
                    .show(mapFragment);
        }

        final View bottomSheet = view.findViewById(R.id.airport_guide_fragment_container);
        bottomSheet.getLayoutParams().height = halfHeight;
        // peekHeight and STATE_EXPANDED are handed to the behaviour below, and the anonymous
        // callback assigned to k holds the layout logic this file owns.
        final ViewPagerBottomSheetBehavior<View> behavior = ViewPagerBottomSheetBehavior.a(bottomSheet);
        behavior.c(peekHeight);
        behavior.k = new ViewPagerBottomSheetBehavior.a_2() {
            @Override
            public final void a(final View bottomSheet) {
                mapContainer.setLayoutParams(new CoordinatorLayout.LayoutParams(
                        mapContainer.getMeasuredWidth(),
                        Math.min(max, bottomSheet.getTop())
                ));
            }

            @Override
            public final void a(final int newState) {
            }
        };
        behavior.d(ViewPagerBottomSheetBehavior.STATE_EXPANDED);

        guideFragment = (FlightGuideListFragment) fm.findFragmentByTag("CURRENT_FRAGMENT_GUIDE");

        if (guideFragment == null) {
            guideFragment = new FlightGuideListFragment();
            guideFragment.setArguments(getArguments());
        }

        if (!guideFragment.isAdded()) {
            fragmentTransaction
                    .add(R.id.airport_guide_fragment_container, guideFragment, "CURRENT_FRAGMENT_GUIDE");
        } else {
            fragmentTransaction
                    .show(guideFragment);
        }

        // Both children go in one transaction. executePendingTransactions runs it at once, so the
        // children are attached before onViewCreated returns.
        fragmentTransaction.commit();
        fm.executePendingTransactions();

        // titleView is assigned here and used by loadFlightInfo, which runs only from onResume or
        // from the refresher that onResume schedules.
        titleView = view.findViewById(R.id.titleTV);
        view.findViewById(R.id.backBtn).setOnClickListener(new DismissClickListener(this));
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsReporter.logTransportView("Airport");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping both here keeps background refreshes from updating the title while the dialog
        // is paused; onResume schedules them again.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (refresher != null) {
            refresher.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (refresher != null) {
            refresher.stop();
        }
        // With refresher set to null, a timer task that still fires finds no task and does
        // nothing.
        refresher = null;
        mapFragment = null;
        guideFragment = null;
        timeFormat = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        final View view = getView();
        if (view == null) {
            return;
        }

        final Bundle args = getArguments();
        // Without a departure date the banner is hidden, and neither the title nor the timer is
        // set up.
        final String dateiso = args.getString("departure_date");

        //enable only if flight is not older than 30min
        if (!TextUtils2.isBlank(dateiso)) {
            final DateTime a = DateTime.parse(dateiso, ISODateTimeFormat.dateTimeParser());
            final DateTime addTime = a.plusMinutes(30);

            // For example, with departure at 10:00, at 10:20 the limit of 10:30 is still ahead and
            // the banner stays; at 10:45 the banner is hidden.
            boolean enable = addTime.isAfter(DateTime.now());

            if (enable) {
                // Fills the title at once; the refresher takes over later.
                loadFlightInfo();

                final Calendar calendar = Calendar.getInstance();
                final int seconds = calendar.get(Calendar.SECOND);

                // Cancels a timer left from an earlier resume, so only one is ever pending.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                // getMaximum(SECOND) is 59, so the delay is 59 - seconds + 59 seconds. At 20
                // seconds past the minute, the refresher starts after 98 seconds.
                int max = calendar.getMaximum(Calendar.SECOND);
                timer.schedule(new TimerTask() {
                    @Override
                    public final void run() {
                        // This runs on the Timer's own thread. The check and the single read of
                        // refresher cover the fragment being gone or destroyed in the meantime.
                        if (isActivityGone()) {
                            return;
                        }
                        final RepeatingTask task = refresher;
                        if (task != null) {
                            task.start();
                        }
                    }
                }, TimeUnit.SECONDS.toMillis(max - seconds + max));
            } else {
                view.findViewById(R.id.airport_banner).setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.airport_banner).setVisibility(View.GONE);
        }
    }

    /**
     * Sets the banner title from the arguments and runs on the UI thread, from onResume and from
     * AirportGuideRefresher. More than 24 whole hours to departure shows only the bold delay info,
     * and so does a blank estimated gate. Otherwise the string combines the delay info, the time
     * left and the gate. An unparsable date gives a blank time instead of failing, and any other
     * exception is logged and leaves the title as it was.
     */
    final void loadFlightInfo() {
        try {
            final Bundle args = getArguments();

            if (null == args) {
                return;
            }

            final String delayInfo = args.getString("delay_info");

            String time;

            try {
                long lastUpdate = System.currentTimeMillis();

                final Date parse = timeFormat.parse(args.getString("departure_date"));
                long remainingMsc = parse.getTime() - lastUpdate;
                // Integer division drops fractions. 90,000,000 ms is 25 h and shows only the delay
                // info, while 86,400,000 ms is 24 h and still gets the full text. A departure
                // already past gives a negative value and also continues.
                long remainingHr = ((remainingMsc / 1000) / 60) / 60;
                if (remainingHr > 24) {
                    titleView.setText(CommonUtils.fromHtmlWithTabs(HtmlHelper.strong(delayInfo), false, null));
                    return;
                }
                time = LocalDateFormats.formatDurationDhm(remainingMsc, getContext());
            } catch (ParseException e) {
                ExceptionReporter.logException(e, false);
                // On a bad date the time part becomes a single space, and the gate check still
                // runs.
                time = " ";
            }

            final String estimatedGate = args.getString("estimated_departureGate");

            if (CommonUtils.isBlank((CharSequence) estimatedGate)) {
                titleView.setText(CommonUtils.fromHtmlWithTabs(HtmlHelper.strong(delayInfo), false, null));
                return;
            }
            final String guide = getString(R.string.Your_flight_is_STRING_leaving_in_STRING_from_gate_STRING,
                    HtmlHelper.strong(delayInfo),
                    HtmlHelper.strong(time),
                    HtmlHelper.strong(estimatedGate)
            );
            titleView.setText(CommonUtils.fromHtmlWithTabs(guide, false, null));
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Created with the fragment, and its runnable reloads the title. It is started by the timer
     * set in onResume and stopped in onPause and onDestroy.
     */
    RepeatingTask refresher = new RepeatingTask(new AirportGuideRefresher(this));
    /**
     * One-shot timer that starts refresher; it exists only between onResume and onPause.
     */
    private Timer timer;
    private FlightGuideListFragment guideFragment;

    /**
     * flags is ignored; only the zoom level reaches the map child.
     */
    @Override
    public final void onMapViewChanged(final int zoomLevel, final int flags) {
        final AbstractMapFragment mapFragment = this.mapFragment;
        if (mapFragment != null) {
            mapFragment.shouldInterceptTouch(zoomLevel);
        }
    }

    /**
     * A location selection is passed down to the guide list.
     */
    @Override
    public final void onLocationSelected(final AirportPoint location) {
        if (guideFragment != null) {
            guideFragment.onLocationSelected(location);
        }
    }

    @Override
    public final void onRefreshRequested() {
        if (mapFragment != null) {
            // Relays a refresh request from the list to the map child.
            mapFragment.onMapStateChanged(false, true, true, false);
        }
    }

    /**
     * A point chosen from the list is passed to the map child as a tap.
     */
    @Override
    public final void onLocationSelected(final org.mapsforge.geo.GeoPoint point) {
        if (mapFragment != null) {
            mapFragment.onItemTap(point);
        }
    }

    @Override
    public final BoundingBox getLocationFilter() {
        return null;
    }

    /**
     * The overlay comes from the guide list; it is null before the list exists or after onDestroy.
     */
    @Override
    public final AirportPoint getMapOverlay() {
        if (guideFragment != null) {
            return guideFragment.getMapOverlay();
        }
        return null;
    }

    /**
     * Forwards the selected subject value to the guide list.
     */
    @Override
    public final void onPoiSelected(final int subject) {
        if (guideFragment != null) {
            guideFragment.setSelectedSubject(subject);
        }
    }

}
