/*
 * Lets the user rearrange the current trip, with one ViewPager page per day and each page a
 * VisitSwitchListFragment given its zero-based day index. When a swipe settles, the chosen day is
 * stored on the Trip and saved through Trip.updateCurrentDay. The trip is then reloaded in the
 * background, and the weekday and day-of-month labels are refreshed. Dialog callbacks and result
 * codes either rebuild the pager or only reload the trip. The reorder action asks for a location
 * and, once a fix arrives, builds a TripScheduler off the main thread. The itinerary field feeds
 * the adapter's page count, the map icon and the date labels, so it is loaded before the pager is
 * built.
 */
package com.velbevik.view.trip;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.permissions.PermissionRationaleDialogs;
import com.velbevik.planner.TripScheduler;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.LocationStatus;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.trip.visitswitch.VisitSwitchListFragment;
import com.velbevik.view.map.TripMapSwitchActivity;
import com.velbevik.view.trip.detail.SwitchDayDialog;
import com.velbevik.view.trip.detail.SwitchOrderDialog;
import com.velbevik.view.trip.detail.SwitchPoiDialog;
import com.tahiti.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TripActivitySwitchActivity extends BaseMtripActivity implements SwitchPoiDialog.PoiSwitchListener {
    private TextView dateTextView;
    private TextView dayNumberTextView;
    public Trip itinerary;
    private View mapIconView;
    private SimpleDateFormat dayNameFormat = null;
    private SimpleDateFormat dayNumberFormat = null;
    Location location;
    private ViewPager viewPager;
    /**
     * Remembers the last selected page and acts on it only when scrolling stops, so one swipe
     * leads to one save and one reload rather than one per intermediate page.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        int currentPosition = 0;
        int previousPosition = -1;

        @Override
        public final void onPageScrollStateChanged(int state) {
            // State 0 is ViewPager's idle state. Dragging and settling states are ignored, so a
            // swipe still in progress writes nothing.
            boolean isGesturing = state != 0;
            if (!isGesturing) {
                // Pages are zero-based and dayNumber is one-based, so selecting position 2 and
                // then settling stores day 3.
                TripActivitySwitchActivity.this.itinerary.dayNumber = this.currentPosition + 1;
                Trip.updateCurrentDay(SuggestionDao.getInstance(TripActivitySwitchActivity.this.getApplicationContext()), TripActivitySwitchActivity.this.itinerary.dayNumber, TripActivitySwitchActivity.this.itinerary.pk, TripActivitySwitchActivity.this.itinerary.shareId);
                TripActivitySwitchActivity.this.loadItinerary(true);
            }
        }

        @Override
        public final void onPageSelected(int position) {
            this.currentPosition = position;
        }

        @Override
        public final void onPageScrolled(int pos, float howFar, int pixels) {
            if (this.previousPosition == pos || this.previousPosition == -1) {
                this.previousPosition = -1;
            } else {
                this.previousPosition = pos;
            }
        }
    };

    @Override
    public final void initGeneratedState(Bundle savedInstanceState) {
        super.initGeneratedState(savedInstanceState);
        Context context = getApplicationContext();
        AnalyticsReporter.logActivityView("Switch itinerary");
        // Loaded synchronously before the layout is built, so the map icon visibility and the
        // adapter's page count read real data on the first pass.
        this.itinerary = Trip.getCurrent(SuggestionDao.getInstance(getApplicationContext()));
        setContentView(R.layout.trip_activity_switch_activity);
        org.mapsforge.cache.store.HashCache.getInstance().clear(true);
        this.mapIconView = findViewById(R.id.mapIcon1);
        this.mapIconView.setVisibility(this.itinerary != null && this.itinerary.hasVisitsInCd ? View.VISIBLE : View.GONE);
        this.mapIconView.setOnClickListener(new TripActivitySwitchClickListener(this));
        // Both formats use the app's locale setting rather than the device default. "dd" gives a
        // two-digit day of the month and "EEE" an abbreviated weekday name.
        this.dayNumberFormat = new SimpleDateFormat("dd", AppSettings.getLocale(context));
        this.dayNameFormat = new SimpleDateFormat("EEE", AppSettings.getLocale(context));
        this.dateTextView = findViewById(R.id.dateTV);
        this.dayNumberTextView = findViewById(R.id.dayNumberTV);
        this.viewPager = findViewById(R.id.viewpager);
        this.viewPager.setPageMargin(10);
        this.viewPager.setPageMarginDrawable(R.drawable.bkg_row_items);
        // With updateCurrentIndex true, refreshPager only refreshes the labels from the itinerary
        // loaded above and starts no background reload.
        refreshPager(true, true);
        // Removing before adding ensures the listener is registered once, even if this setup runs
        // again on the same pager.
        this.viewPager.removeOnPageChangeListener(this.pageChangeListener);
        this.viewPager.addOnPageChangeListener(this.pageChangeListener);
        findViewById(R.id.orderReorderLL).setOnClickListener(new TripActivitySwitchContextClickListener(this, context));
        findViewById(R.id.switchDayLL).setOnClickListener(new SwitchDayClickListener(this));
        // Opens the pager on the trip's stored day; day 1 maps to page 0.
        this.viewPager.setCurrentItem(this.itinerary.dayNumber - 1);
    }

    @Override
    public final String getScreenName() {
        return "Trip order";
    }

    @Override
    public final void logError(int requestCode, final String value, Object intermediate) {
        super.logError(requestCode, value, intermediate);
        // Code 1048 carries the new day count as a string. A blank value becomes -1, which
        // onPeriodChanged clamps to page 0. A non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        if (requestCode == 1048) {
            int newDays = -1;
            if (!TextUtils2.isBlank(value)) {
                newDays = Integer.valueOf(value).intValue();
            }
            onPeriodChanged(newDays);
            return;
        }
        if (requestCode == 1049) {
            // Code 1049 rebuilds the pages and reloads the trip without touching the date labels.
            refreshPager(false, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these fields makes late background results harmless: loadItinerary checks
        // mapIconView for null, and updateDateLabels checks all four view and format fields first.
        this.location = null;
        this.itinerary = null;
        this.viewPager = null;
        this.dateTextView = null;
        this.dayNumberTextView = null;
        this.dayNumberFormat = null;
        this.dayNameFormat = null;
        this.mapIconView = null;
    }

    @Override
    public final void onLocationFound(int requestCode, Location location) {
        super.onLocationFound(requestCode, location);
        this.location = location;
        // 302 is the request code sent by onOrderClicked, so only the reorder flow reaches this
        // branch.
        if (302 == requestCode) {
            AsyncRunner.runInBackground(new BackgroundTask<Boolean>() {
                @Override
                public final Boolean compute() throws Exception {
                    // The field is read again inside the task because onDestroy can clear it
                    // before the task runs. The TripScheduler is constructed only for its effect;
                    // the instance is discarded, and the result is always TRUE.
                    if (TripActivitySwitchActivity.this.location != null) {
                        new TripScheduler(TripActivitySwitchActivity.this.getApplicationContext(), Trip.getCurrent(SuggestionDao.getInstance(TripActivitySwitchActivity.this.getApplicationContext())), SuggestionDao.getInstance(TripActivitySwitchActivity.this.getApplicationContext()), new org.mapsforge.geo.GeoPoint(TripActivitySwitchActivity.this.location));
                    }
                    return Boolean.TRUE;
                }

                @Override
                public final void onResult(Boolean result) {
                    super.onResult(result);
                    // Skips the analytics event and the loading-dialog dismissal when the activity
                    // is already finishing, since its fragment manager would no longer be usable.
                    if (!TripActivitySwitchActivity.this.isFinishing()) {
                        AnalyticsHelper.logEvent2(TripActivitySwitchActivity.this.getApplicationContext(), "other", new BundleBuilder().putString("item_category", "itinerary").putString("action", "order").bundle);
                        MessageDialog.dismissLoading(TripActivitySwitchActivity.this.getSupportFragmentManager());
                    }
                }
            });
        }
    }

    @Override
    public final void onLocationPartial(int requestCode, Location location) {
        super.onLocationPartial(requestCode, location);
        // A partial location for the reorder request shows a pending-destination message instead
        // of ordering.
        if (302 == requestCode) {
            PermissionRationaleDialogs.showDestinationPendingMessage(this);
        }
    }

    @Override
    public final void onPeriodChanged(int newDays) {
        // A new adapter makes getCount re-read the itinerary's total days. For example, newDays 5
        // selects page 4 and newDays -1 selects max(0, -2) = 0.
        this.viewPager.setAdapter(new TripPagerAdapter(getSupportFragmentManager()));
        if (this.viewPager.getAdapter() != null) {
            this.viewPager.setCurrentItem(Math.max(0, Math.min(newDays - 1, this.viewPager.getAdapter().getCount())));
        }
        loadItinerary(true);
    }

    @Override
    public final void onPoiRemoved() {
        loadItinerary(true);
        TripHelper.showShortToastRes(R.string.Removed_from_your_itinerary, this);
    }

    @Override
    public final void onVisitChanged() {
        refreshPager(false, false);
    }

    @Override
    public final void onVisitDeleted() {
        loadItinerary(false);
    }

    private void refreshPager(boolean updateCurrentIndex, boolean refreshDateLabels) {
        // The current page is captured before the adapter is swapped and restored afterwards, so
        // the user stays on the same day.
        int currentItem = this.viewPager.getCurrentItem();
        this.viewPager.setAdapter(new TripPagerAdapter(getSupportFragmentManager()));
        this.viewPager.setCurrentItem(currentItem);
        // When updateCurrentIndex is false, the trip is reloaded and refreshDateLabels decides
        // whether the labels update after the load. When it is true, nothing is reloaded and the
        // labels update at once if requested.
        if (!updateCurrentIndex) {
            loadItinerary(refreshDateLabels);
        } else if (refreshDateLabels) {
            updateDateLabels();
        }
    }

    public final void loadItinerary(final boolean updateDate) {
        AsyncRunner.runInBackground(new BackgroundTask<Trip>() {
            @Override
            public final Trip compute() throws Exception {
                return fetchTrip();
            }

            @Override
            public final void onResult(Trip trip) {
                super.onResult(trip);
                // A null trip, from a failed load, or a finishing activity leaves the previous
                // itinerary and the views untouched.
                if (trip != null && !TripActivitySwitchActivity.this.isFinishing()) {
                    TripActivitySwitchActivity.this.itinerary = trip;
                    if (TripActivitySwitchActivity.this.mapIconView != null) {
                        TripActivitySwitchActivity.this.mapIconView.setVisibility(trip.hasVisitsInCd ? View.VISIBLE : View.GONE);
                    }
                    if (updateDate) {
                        TripActivitySwitchActivity.this.updateDateLabels();
                    }
                }
            }

            private Trip fetchTrip() {
                try {
                    return Trip.loadCurrent(SuggestionDao.getInstance(TripActivitySwitchActivity.this.getApplicationContext()), false);
                } catch (Exception e) {
                    // Exceptions are reported and swallowed. The null return tells onResult to
                    // skip the update.
                    ExceptionReporter.logException(e, false);
                    return null;
                }
            }
        });
    }

    private void updateDateLabels() {
        // Any of these can be null after onDestroy, while background results may still arrive.
        if (this.dayNumberFormat != null && this.dayNameFormat != null && this.dateTextView != null && this.dayNumberTextView != null) {
            Trip trip = this.itinerary;
            if (trip != null) {
                Date date = trip.getCurrentDate();
                // Without a current date, both labels keep their previous text.
                if (date == null) {
                    return;
                }
                this.dateTextView.setText(this.dayNameFormat.format(date));
                this.dayNumberTextView.setText(this.dayNumberFormat.format(date));
            }
        }
    }

    /**
     * Static entry points like this one are called by the click listeners wired up in
     * initGeneratedState.
     */
    static void openMapSwitch(TripActivitySwitchActivity activity) {
        ActivityNavigator.startActivityClass(TripMapSwitchActivity.class, true, activity);
    }

    // Requests a location fix first; the ordering then continues in onLocationFound.
    static void onOrderClicked(TripActivitySwitchActivity activity, Context context) {
        // If location is unavailable, no fix is requested and the order dialog opens at once, so
        // the 302 path in onLocationFound is never reached.
        if (!LocationStatus.getInstance(context).unavailable) {
            activity.requestLocation(302, true);
            return;
        }
        SwitchOrderDialog.open(activity.getSupportFragmentManager());
    }

    static void showSwitchDayDialog(TripActivitySwitchActivity activity) {
        SwitchDayDialog.show(activity.getSupportFragmentManager());
    }

    public final class TripPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        @Override
        public final int getItemPosition(Object object) {
            // -2 is PagerAdapter.POSITION_NONE, which makes the pager recreate every page whenever
            // the data set changes.
            return -2;
        }

        public TripPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment fragmentToShow = new VisitSwitchListFragment();
            Bundle args = new Bundle();
            // "num" is the zero-based day index the page fragment receives.
            args.putInt("num", position);
            fragmentToShow.setArguments(args);
            return fragmentToShow;
        }

        @Override
        public final int getCount() {
            if (TripActivitySwitchActivity.this.itinerary != null) {
                // The total day count is narrowed to int. A null itinerary gives zero pages.
                return (int) TripActivitySwitchActivity.this.itinerary.getTotalDays();
            }
            return 0;
        }
    }

    @Override
    public final void exitFlow() {
        // Leaving this flow returns to TripActivity.
        ActivityNavigator.startActivityClass(TripActivity.class, true, this);
    }
}
