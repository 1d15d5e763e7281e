/*
 * Dialog for choosing the start and end dates of the current trip. show38 first calls
 * presentFragment with the class string as its tag, then shows a new instance that has one int
 * argument. onViewCreated reuses the date picker child found by that tag, or adds a new one, and
 * hands it to CreateItineraryClickListener. When the picker reports it is ready, onReady fills it
 * with the current trip's start and end days.
 */
package com.velbevik.view.fragment.poi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.fragment.dialog.LocationAwareDialog;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class ItineraryDateDialog extends LocationAwareDialog implements TowDateFragment.ViewReadyListener {

    public static void show38(FragmentManager fm) {
        DialogHelper.presentFragment(fm, ItineraryDateDialog.class.toString());
        ItineraryDateDialog f = new ItineraryDateDialog();
        Bundle b = new Bundle();
        b.putInt("facebook-session", 39);
        f.setArguments(b);
        f.show(fm, ItineraryDateDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_html_set_itinerary_dialog, container);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        // Looking the picker up by tag first means a recreated view reuses the restored child
        // instead of adding a second picker.
        Fragment f = fm.findFragmentByTag(TowDateFragment.class.toString());
        TowDateFragment tm;

        if (f == null) {
            tm = new TowDateFragment();
            FragmentTransaction t = fm.beginTransaction();
            // The picker is added under its class string, the same tag used by the lookup above
            // and by onReady.
            t.replace(R.id.tripDateFL, tm, tm.getClass().toString()).commit();
        } else {
            tm = (TowDateFragment) f;
        }
        v.findViewById(R.id.createYourItineraryBtn).setOnClickListener(new CreateItineraryClickListener(this, tm));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getContext();
        AnalyticsReporter.logActivityView("Set date setting");
    }

    /**
     * Callback from the picker once its views exist; it reads the current trip fresh each time and
     * pushes that trip's start and end days into the picker.
     */
    @Override
    public final void onReady() {
        Trip t = Trip.getCurrent(SuggestionDao.getInstance(getContext()));

        Fragment f = getChildFragmentManager().findFragmentByTag(TowDateFragment.class.toString());

        // The dates are set only if the picker is already attached under its tag.
        if (f != null) {
            ((TowDateFragment) f).setDates(t.getStartDay(), t.getEndDay(), true, getContext());
        }
    }
}
