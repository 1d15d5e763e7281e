/*
 * Lets the user set the trip's arrival and departure dates and then add places by hand or open the
 * genius flow. When the screen starts, the current trip is loaded in the background and its start
 * and end days are copied into the TowDateFragment. Tapping an action runs startAction: both
 * buttons are disabled, the dates are validated and saved to the current trip in the background,
 * and then either onValueChanged routes to the next screen or a message explains why the dates
 * were rejected. onActivityResult decides whether to move on after the genius or login screens
 * return.
 */
package com.velbevik.view.trip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.util.DateUtil;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.fragment.auth.LoginSelectionDialog;
import com.velbevik.view.fragment.auth.LoginSelectionFragment;
import com.velbevik.view.fragment.dialog.ValueChangeListener;
import com.velbevik.view.guide.GuideActivity;
import com.tahiti.R;

import java.util.Date;

public class MyTripActivity extends BaseMtripActivity implements View.OnClickListener, ValueChangeListener, LoginSelectionFragment.SelectionListener {
    /**
     * Outcome of date validation; message holds the text to show only when valid is false.
     */
    public static final class ValidationResult {
        public String message;
        public boolean valid;
    }

    private View geniusButton;
    private View manualAddButton;

    TowDateFragment dateFragment;

    private Trip trip;

    @Override
    public final void onSelection(int code, int option) {
        // Option 54 is the code this activity passes to LoginSelectionDialog, and the load screen
        // opens only if login data is now stored.
        if (option == 54 && AppSettings.hasLoginData(getApplicationContext())) {
            ActivityNavigator.openLoadTrip(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.loadTripBtn:
                getApplicationContext();
                if (AppSettings.hasLoginData(getApplicationContext())) {
                    ActivityNavigator.openLoadTrip(this);
                    break;
                } else {
                    // Without stored login data a login dialog opens, and its answer comes back
                    // through onSelection with code 54.
                    LoginSelectionDialog.open(54, 54, getSupportFragmentManager());
                    break;
                }
            case R.id.manualyAddPlaceLL:
                // The action code is carried through startAction and comes back in onValueChanged
                // to pick the next screen.
                startAction(12111111);
                return;
            case R.id.geniusLL:
                startAction(12111112);
                return;
        }
    }

    /**
     * Validates and saves the dates off the UI thread; onPrepare disables both buttons and
     * onResult enables them again on every path.
     */
    private void startAction(final int action) {
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                return validate();
            }

            @Override
            public final void onResult(Object o) {
                ValidationResult result = (ValidationResult) o;
                super.onResult(result);
                if (!MyTripActivity.this.isFinishing()) {
                    if (result != null) {
                        try {
                            if (result.valid) {
                                // Valid dates are routed as code 1045 with the original action
                                // code as the value.
                                MyTripActivity.this.onValueChanged(1045, action);
                            } else {
                                MyTripActivity activity = MyTripActivity.this;
                                ActivityNavigator.showOkMessage(result.message, (FragmentActivity) activity);
                            }
                        }
                        catch (Throwable e) {
                            if (MyTripActivity.this.geniusButton != null) {
                                MyTripActivity.this.geniusButton.setEnabled(true);
                            }
                            if (MyTripActivity.this.manualAddButton != null) {
                                MyTripActivity.this.manualAddButton.setEnabled(true);
                            }
                            throw e;
                        }
                    }
                    // Also reached when validate returned null after an exception, so no message
                    // and no navigation happen, but the buttons come back.
                    if (MyTripActivity.this.geniusButton != null) {
                        MyTripActivity.this.geniusButton.setEnabled(true);
                    }
                    if (MyTripActivity.this.manualAddButton != null) {
                        MyTripActivity.this.manualAddButton.setEnabled(true);
                    }
                }
            }

            @Override
            public final void onPrepare() {
                super.onPrepare();
                if (MyTripActivity.this.geniusButton != null) {
                    MyTripActivity.this.geniusButton.setEnabled(false);
                }
                if (MyTripActivity.this.manualAddButton != null) {
                    MyTripActivity.this.manualAddButton.setEnabled(false);
                }
            }

            // Departure before arrival is rejected first; otherwise a gap of less than half a day,
            // as measured by DateUtil.signedDaysBetween, is rejected as a same-day trip.
            private ValidationResult validate() {
                try {
                    MyTripActivity activity = MyTripActivity.this;
                    ValidationResult result = new ValidationResult();
                    result.valid = true;
                    long arrival = activity.dateFragment.getArrivalMillis();
                    long departure = activity.dateFragment.getDepartureMillis();
                    if (new Date(departure).before(new Date(arrival))) {
                        result.valid = false;
                        result.message = activity.getString(R.string.Your_departure_date_must_be_after_your_arrival_date);
                    } else if (DateUtil.signedDaysBetween(arrival, departure) < 0.5) {
                        result.valid = false;
                        result.message = activity.getString(R.string.Your_trip_starts_and_ends_the_same_day_tow_points__invalid_arrival_and_departure_start_periods);
                    } else {
                        activity.getApplicationContext();
                        MapManager.isOffline();
                    }
                    // Only valid dates are saved; the trip loaded at start is used if present, and
                    // otherwise the current trip is read again from the DAO.
                    if (result.valid && MyTripActivity.this.dateFragment != null) {
                        Trip current = MyTripActivity.this.trip != null ? MyTripActivity.this.trip : Trip.getCurrent(SuggestionDao.getInstance(MyTripActivity.this.getApplicationContext()));
                        // Both dates go through DateUtil.convertTimeZone with false before they
                        // are stored.
                        current.setStartDate(DateUtil.convertTimeZone(MyTripActivity.this.dateFragment.getArrivalMillis(), false));
                        current.setEndDate(DateUtil.convertTimeZone(MyTripActivity.this.dateFragment.getDepartureMillis(), false));
                        Trip.saveCurrent(current, true, SuggestionDao.getInstance(MyTripActivity.this.getApplicationContext()));
                    }
                    return result;
                }
                catch (Exception e) {
                    ExceptionReporter.logException(e,false);
                    // A null result tells onResult to skip both the message and the navigation.
                    return null;
                }
            }
        });
    }

    @Override
    public final void onValueChanged(int code, int value) {
        // Only code 1045, posted by startAction after a successful validation, is handled here.
        if (code == 1045) {
            switch (value) {
                case 12111111:
                    // RESULT_OK is set before leaving so that the caller sees the dates as
                    // accepted.
                    setResult(RESULT_OK);
                    ActivityNavigator.openTripOrMap(true, this);
                    break;
                case 12111112:
                    // 30 is the same value that onActivityResult checks as a request code when the
                    // genius screen returns.
                    ActivityNavigator.openTripGenius(30, false, this);
                    break;
            }
        }
    }

    @Override
    public final void initGeneratedState(Bundle bundle) {
        super.initGeneratedState(bundle);
        AppSettings.getTripPhotoRowDivisor();
        AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
        setContentView(R.layout.my_trip_activity_alternative);
        // The placeholder view takes one third of the stored screen height.
        findViewById(R.id.hack_fakeViewToPlace).getLayoutParams().height = appSettings.screenHeight / 3;
        dateFragment = (TowDateFragment) getSupportFragmentManager().findFragmentById(R.id.dateFragment);
        // The load-trip button is hidden here and gets no click listener in this method.
        findViewById(R.id.loadTripBtn).setVisibility(View.GONE);
        geniusButton = findViewById(R.id.geniusLL);
        // The genius action is wired only when the map manager's showBuildings flag is set;
        // otherwise its button is hidden.
        if (MapManager.obtain(getApplicationContext()).showBuildings) {
            geniusButton.setOnClickListener(this);
        } else {
            geniusButton.setVisibility(View.GONE);
        }
        (this.manualAddButton = findViewById(R.id.manualyAddPlaceLL)).setOnClickListener(this);
        // Loads the current trip in the background so the date picker starts with its saved days.
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                return loadTrip();
            }

            @Override
            public final void onResult(Object o) {
                Trip loaded = (Trip) o;
                super.onResult(loaded);
                if (!MyTripActivity.this.isFinishing()) {
                    // The loaded trip is kept so that validate can save to it without reading it
                    // again.
                    MyTripActivity.this.trip = loaded;
                    if (MyTripActivity.this.trip != null) {
                        MyTripActivity.this.getApplicationContext();
                        MapManager.isOffline();
                        // The fragment is filled only when a trip was loaded; a failed load leaves
                        // its default dates.
                        MyTripActivity.this.dateFragment.setDates(MyTripActivity.this.trip.getStartDay(), MyTripActivity.this.trip.getEndDay(), true, MyTripActivity.this.getApplicationContext());
                    }
                }
            }

            private Trip loadTrip() {
                try {
                    return Trip.getCurrent(SuggestionDao.getInstance(MyTripActivity.this.getApplicationContext()));
                }
                catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    return null;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the trip and view references after destruction.
        trip = null;
        dateFragment = null;
        geniusButton = null;
        manualAddButton = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 30) {
            // After the genius screen returns, the user moves on only if the current trip now has
            // dates, whatever the result code.
            if (Trip.getCurrent(SuggestionDao.getInstance(getApplicationContext())).hasDates()) {
                ActivityNavigator.openTripOrMap(true, this);
            }
            return;
        }
        if (resultCode == RESULT_OK && requestCode == 34) {
            // Login returning OK with "facebook-session" equal to 30 moves straight to the trip or
            // map screen and closes this one.
            if (data != null && data.getIntExtra("facebook-session", -1) == 30) {
                ActivityNavigator.openTripOrMap(true, this);
                finish();
            }
            return;
        }
        // Every other request code goes to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void exitFlow() {
        // Leaving this flow always goes to GuideActivity.
        ActivityNavigator.startActivityClass(GuideActivity.class, true, this);
    }
}
