/*
 * Builds the list of trip days off the main thread, then turns each one into a custom tab view on
 * the fragment's TabLayout, bound to the pager. compute calls loadDates, and onResult receives
 * that list. onResult hides the strip for fewer than two days, otherwise picks fixed or scrollable
 * tabs by screen width. It then opens the page at position and posts a SelectTabRunnable so that
 * tab ends up selected. As a side effect, loading also appends each real date to the fragment's
 * selectedDates.
 */
package com.velbevik.view.component.calendar;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Trip;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.DateUtil;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Loads the trip days in the background and shows them as tabs bound to the pager.
 */
public final class TripDateCalendarLoadTask extends BackgroundTask {

    final TripDateCalendarFragment fragment;
    final ViewPager pager;
    final int position;

    public TripDateCalendarLoadTask(TripDateCalendarFragment fragment, ViewPager pager, int position) {
        this.fragment = fragment;
        this.pager = pager;
        this.position = position;
    }

    /**
     * Runs in the background, so it must not touch views. It only builds data and fills
     * selectedDates.
     */
    @Override
    public final Object compute() throws Exception {
        return this.loadDates();
    }

    /**
     * Runs with the list from compute. It checks that the activity and view still exist before
     * touching any UI.
     */
    @Override
    public final void onResult(Object tmp) {
        ArrayList<TripDateCalendarFragment.DateItem> dateItems = (ArrayList<TripDateCalendarFragment.DateItem>)tmp;
        View view = this.fragment.getView();
        if (!this.fragment.isActivityGone() && view != null) {
            // A single day gets no tab strip. An empty list, from a failed load, hides it too.
            if (dateItems != null && dateItems.size() >= 2) {
                view.setVisibility(View.VISIBLE);
                DisplayMetrics displayMetrics = this.fragment.getResources().getDisplayMetrics();
                // Screen width in dp, e.g. 1080 px at density 3.0 gives 360 dp. That is room for
                // 4.5 tabs of 80 dp, so 4 days use fixed centred tabs and 5 days scroll.
                float widthInDP = (float)displayMetrics.widthPixels / displayMetrics.density;
                this.fragment.tabLayout.setMinimumWidth(80);
                // Fixed tabs when every day fits in at least 80dp, scrollable otherwise
                if ((float)dateItems.size() < widthInDP / 80.0F) {
                    this.fragment.tabLayout.setTabMode(TabLayout.MODE_FIXED);
                    this.fragment.tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
                } else {
                    this.fragment.tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                }

                // Creates one tab per adapter page. The loop below then replaces each tab's
                // content by index i.
                this.fragment.tabLayout.setupWithViewPager(this.pager, false);
                TripDateCalendarFragment fragment = this.fragment;
                int maxHeight = 0;

                // The loop assumes tab i exists for every day. Any exception here is logged, and
                // the method still moves on to select the page.
                try {
                    for(int i = 0; i < dateItems.size(); ++i) {
                        TripDateCalendarFragment.DateItem dateItem = dateItems.get(i);
                        View tab =
                                LayoutInflater.from(fragment.getActivity())
                                .inflate(
                                        dateItem.isTemplate
                                        ?
                                        R.layout.date_template_item_layout
                                        :
                                        R.layout.date_item_layout
                                        , null)
                                ;
                        // Template layouts only have a day label, so dateTV is filled for real
                        // dates only.
                        if (!dateItem.isTemplate) {
                            ((TextView) tab.findViewById(R.id.dateTV)).setText(dateItem.dateText);
                        }
                        ((TextView) tab.findViewById(R.id.dayTV)).setText(dateItem.dayName);
                        // Measures with no constraint to learn each tab's natural height before it
                        // is attached.
                        tab.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        maxHeight = Math.max(maxHeight, tab.getMeasuredHeight());
                        fragment.tabLayout.getTabAt(i).setCustomView(tab);
                    }
                    // Grows the tab strip to the tallest custom tab so no tab content is clipped.
                    // It never shrinks the strip.
                    if (maxHeight > fragment.tabLayout.getMeasuredHeight()) {
                        fragment.tabLayout.getLayoutParams().height = maxHeight;
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                // Jumps to the requested page without animation.
                this.pager.setCurrentItem(this.position, false);
                // Reads the current item back from the pager rather than using position directly.
                TabLayout.Tab tab2 = this.fragment.tabLayout.getTabAt(this.pager.getCurrentItem());
                if (tab2 != null) {
                    this.fragment.tabLayout.post(new SelectTabRunnable(this, tab2));
                }
            } else {
                view.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Template trips get numbered days 1..N. Dated trips get consecutive calendar days from the
     * start date, or three days from tomorrow when no start is set. A fractional day count rounds
     * up in the loop, so 2.5 gives three items.
     */
    private ArrayList<TripDateCalendarFragment.DateItem> loadDates() {
        ArrayList<TripDateCalendarFragment.DateItem> dates = new ArrayList<>();

        try {
            // Midnight today. Both dated branches then overwrite it with their own start.
            Calendar low = Calendar.getInstance();
            low.set(Calendar.HOUR_OF_DAY, 0);
            low.set(Calendar.MINUTE, 0);
            low.set(Calendar.SECOND, 0);
            low.set(Calendar.MILLISECOND, 0);
            Trip omniTrip = Trip.fetchCurrent(SuggestionDao.getInstance(fragment.getContext()));
            double totalDays;
            if (omniTrip.isTemplate) {
                totalDays = omniTrip.getDurationDays();
                for (int i = 0; (double) i < totalDays; ++i) {
                    TripDateCalendarFragment.DateItem item = new TripDateCalendarFragment.DateItem();
                    item.isTemplate = true;
                    item.dayName = ViewUtils.formatNumber(i + 1, fragment.getContext());
                    item.dateText = "";
                    dates.add(item);
                }
            } else {
                long startDay = omniTrip.getStartDay();
                // A start value below 1 ms is treated as unset.
                if (startDay < 1L) {
                    // No start date: show three days starting tomorrow
                    totalDays = 3.0D;
                    // Tomorrow at midnight, so the default range is tomorrow plus the two days
                    // after it.
                    Calendar tagNow = DateUtil.clearTimeOfDay(Calendar.getInstance());
                    tagNow.add(Calendar.DAY_OF_MONTH, 1);
                    low.setTimeInMillis(tagNow.getTimeInMillis());
                } else {
                    low.setTimeInMillis(startDay);
                    totalDays = omniTrip.getTotalDays();
                }

                // For example, starting 30 January with three days gives 30, 31, then 1, because
                // Calendar.add rolls into the next month. dayName holds the day-of-month number
                // and dateText the full weekday name.
                for (int i = 0; (double) i < totalDays; ++i) {
                    fragment.selectedDates.add(low.getTime());
                    TripDateCalendarFragment.DateItem item = new TripDateCalendarFragment.DateItem();
                    item.dayName = ViewUtils.formatNumber(low.get(Calendar.DAY_OF_MONTH), fragment.getContext());
                    item.dateText = LocalDateFormats.formatWithPattern("EEEE", Long.valueOf(low.getTime().getTime()), fragment.getContext());
                    dates.add(item);
                    low.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return dates;
    }
}
