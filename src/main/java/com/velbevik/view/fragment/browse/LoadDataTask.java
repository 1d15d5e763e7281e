/*
 * Sets up GuideBrowserFragment in three phases. onPrepare calls initBrowseMode and bindViews.
 * compute runs loadContent, which reads the fragment's arguments and trip state and queues
 * numbered steps with queueArgs; onProgress applies each step to the views according to its first
 * value. onResult ends the flow when setup failed and otherwise calls refreshLocationSort. The
 * task reads and writes the fragment's package-visible fields directly, and loadContent checks
 * isActivityGone between steps to stop early; two static helpers open the subject's article and
 * the pass-tour list screen.
 */
package com.velbevik.view.fragment.browse;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.model.ScreenOrigin;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.CategoryQueries;
import com.velbevik.poi.SortKeys;
import com.velbevik.poi.Subject;
import com.velbevik.poi.ArticleSummary;
import com.velbevik.poi.Trip;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.holder.SessionHolder;
import com.velbevik.background.BackgroundTask;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.component.ImageLoader;
import com.tahiti.R;

import java.util.Date;

final class LoadDataTask extends BackgroundTask {

    /**
     * The fragment whose fields every phase reads and writes.
     */
    private final GuideBrowserFragment fragment;

    LoadDataTask(GuideBrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object compute() throws Exception {
        return loadContent();
    }

    /**
     * Runs on UI thread. Open required controls.
     */
    @Override
    public final void onResult(Object result) {

        Boolean init = (Boolean) result;
        // The views are released in onDestroy, so a null sortButton means the screen is already
        // gone.
        if (fragment.isActivityGone() || fragment.sortButton == null) {
            return;
        }

        // FALSE from loadContent leaves the flow; TRUE starts the location request, which can
        // re-sort by distance.
        if (!TextUtils2.toBoolean(init)) {
            ((BaseMtripActivity) fragment.getActivity()).exitFlow();
        }
        else {
            fragment.refreshLocationSort();
        }
    }

    @Override
    public final void onPrepare() {

        // initialise the browse mode
        fragment.initBrowseMode();

        // find the views
        fragment.bindViews();

    }

    @Override
    public final void onProgress(Object... arg) {
        if (fragment.isActivityGone()) {
            return;
        }

        // The first argument is the step number, read through its text form; a missing or
        // non-numeric value ends the call.
        if (arg == null || arg.length <= 0 || arg[0] == null) {
            return;
        }
        Object argument = arg[0];
        int argumentInt;
        try {
            argumentInt = Integer.valueOf(argument.toString());
            getClass().getName();
        } catch (Exception gen) {
            ExceptionReporter.report(gen, false);
            return;
        }
        try {
            switch (argumentInt) {
                case 2:
                    // Step 2, queued once the subject is loaded. It wires the search, back and
                    // load-favorite buttons, attaches the adapter to the list and lets the
                    // subclass set up its add and map buttons.
                    fragment.attachSearchListeners();
                    if (900001 == fragment.subjectId) {

                        View loadFavBtn = fragment.getView().findViewById(R.id.loadFavoriteBtn);
                        // In favorites reached from the favorites list, the load button is hidden,
                        // the back button is shown and the display button becomes invisible.
                        if (SessionHolder.getInstance().dataSource == ScreenOrigin.FAVORITE_LIST) {
                            loadFavBtn.setOnClickListener(fragment);
                            loadFavBtn.setVisibility(View.GONE);
                            fragment.getView().findViewById(R.id.backBtn).setVisibility(View.VISIBLE);
                            if (fragment.displayButton != null) {
                                fragment.displayButton.setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    // Add-to-trip modes hide the back button, while tour lists and guide mode show
                    // it; other modes keep its current state.
                    if (SessionHolder.getInstance().dataSource == ScreenOrigin.ADD_TO_MY_TRIP
                            || SessionHolder.getInstance().dataSource == ScreenOrigin.ADD_TO_MY_TRIP_FROM_FAVORITE) {
                        fragment.getView().findViewById(R.id.backBtn).setVisibility(View.GONE);
                    } else if (fragment instanceof TourListFragment
                            || SessionHolder.getInstance().dataSource == ScreenOrigin.GUIDE) {
                        fragment.getView().findViewById(R.id.backBtn).setVisibility(View.VISIBLE);
                    }

                    // The footer shows only outside favorites and when connected. The adapter is
                    // attached here, so the list stays empty until this step.
                    fragment.adapter.footerEnabled =
                            fragment.subjectId != 900001 && fragment.checkConnectivity();
                    fragment.recyclerView.setAdapter(fragment.adapter);

                    // dated subjects show a date icon and label on the sort button
                    if (fragment.subject != null && fragment.subject.isEvent()) {
                        // Event subjects get an icon glyph and the Dates label.
                        fragment.subjectIcon.setText("'");
                        fragment.sortButtonText.setText(R.string.Dates);
                    }

                    fragment.setupAddButton(fragment.addNewPoiButton);

                    fragment.setupMapButton(fragment.mapButton);

                    break;
                // Step 3 applies the restored sort. arg[1] is the sort label. For the two date
                // sorts, [2] is the start, [3] the end and [4] the ascending flag; otherwise [2]
                // is the ascending flag.
                case 3:
                    // date sorted subjects also pass the date range
                    if ("trip_dates".equalsIgnoreCase(fragment.sortOrder)
                            || "ac_date".equalsIgnoreCase(fragment.sortOrder)) {
                        fragment.applyFilter(fragment.sortOrder,
                                (Date) arg[2], (Date) arg[3],
                                arg[1] != null ? arg[1].toString() : "",
                                ((Boolean) arg[4]).booleanValue());
                    } else {
                        fragment.applyFilter(fragment.sortOrder, null, null,
                                arg[1] != null ? arg[1].toString() : "",
                                ((Boolean) arg[2]).booleanValue());
                    }
                    break;
                case 4:
                    // Step 4 shows the overview block only when arg[1] is Boolean true;
                    // overviewVisible records the result for closeSearch.
                    fragment.overviewVisible = false;
                    try {
                        if (fragment.overviewLayout == null) {
                            return;
                        }
                        if (arg[1] instanceof Boolean && (Boolean) arg[1]) {

                            fragment.overviewVisible = true;
                            fragment.overviewLayout.setVisibility(View.VISIBLE);
                            fragment.overviewLayout.setOnClickListener(new DismissClickListener(this));
                        } else {
                            fragment.overviewLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception gen) {
                        fragment.overviewLayout.setVisibility(View.GONE);
                    }

                    break;
                case 5:
                    try {
                        fragment.tourVisible = false;
                        if (fragment.tourContainer == null) {
                            return;
                        }
                        // Step 5: arg[1] is the array from Subject.loadTopPoiInfo, or null. Its
                        // [0] is the visible flag, [1] the photo path and [2] the photo id.
                        Object[] args = (Object[]) arg[1];

                        if (args != null && (args[0] instanceof Boolean) && (Boolean) args[0]) {
                            fragment.tourVisible = true;
                            ImageView view = (ImageView) fragment.tourContainer.findViewById(R.id.photoIV);
                            view.setVisibility(View.GONE);
                            if (args[1] != null) {
                                String photo = args[1].toString();
                                if (!TextUtils2.isBlank(photo)) {
                                    view.setVisibility(View.VISIBLE);
                                    ImageLoader.load(view, photo, Integer.valueOf(args[2].toString()).intValue());
                                }
                            }
                            fragment.tourContainer.setVisibility(View.VISIBLE);
                            fragment.tourContainer.setOnClickListener(new SelectClickListener(this));
                        } else {
                            fragment.tourContainer.setVisibility(View.GONE);
                        }
                    } catch (Exception gen) {
                        fragment.tourContainer.setVisibility(View.GONE);
                    }
                    break;
                case 6:
                    // Step 6 passes the whole array on; see updateButtonsVisibility for its
                    // indexes.
                    fragment.updateButtonsVisibility(arg);
                    break;
                default:// nothing
                    break;
            }

        } catch (Exception gen) {
            ExceptionReporter.report(gen, false);
        }

    }

    private Boolean loadContent() {

        if (fragment.isActivityGone()) {
            return Boolean.FALSE;
        }

        getClass().getName();

        try {

            // read arguments
            fragment.readArguments();

            // Without subject info no step is queued, and onResult exits the flow.
            if (fragment.subject == null) {
                return Boolean.FALSE;
            }

            // Step 2 is queued before the trip and sort queries, so the views are wired while
            // those run.
            queueArgs(Integer.valueOf(2));

            SuggestionDao dac = SuggestionDao.getInstance(fragment.getContext());

            Trip trip = Trip.getCurrent(dac);
            // The trip's day, period and pk are stored for onAddButtonClick and logError.
            fragment.dayOffset = trip.dayNumber;
            fragment.periodIndex = trip.period;
            fragment.travelerCount = trip.pk;

            // Restores the sort type saved under the option key, which includes subjectId.
            fragment.sortOrder = ViewUtils.resolveDateSetting(fragment.subjectId, fragment.subject.isEvent(), trip, fragment.getOptionsKey(), dac);

            // find detected bounds if not saved
            if (BoundingBox.loadSelectedBounds(dac) == null) {
                // When no bounds are saved, the default box is obtained.
                BoundingBox.getDefaultBox(dac);
            }

            if (fragment.isActivityGone()) {
                return Boolean.FALSE;
            }

            // prepare ui image helper
            fragment.initImageHelper(dac);

            if (!"trip_dates".equalsIgnoreCase(fragment.sortOrder)
                    && !"ac_date".equalsIgnoreCase(fragment.sortOrder)) {
                // Ordinary sorts send the sort label and the direction; the date sorts below also
                // send the range.
                queueArgs(Integer.valueOf(3), SortKeys.getSortKeyName(fragment.sortOrder, dac),
                        Boolean.valueOf(fragment.ascendingOrder));
            } else {

                // Saved dates default to -1 when absent; TripHelper.getDateRange turns them and
                // the trip into a start and end pair.
                long startTime = fragment.session.getLong(fragment.getStartDateKey(), -1L);
                long endTime = fragment.session.getLong(fragment.getEndDateKey(), -1L);
                if (fragment.subject != null) {
                    fragment.subject.isEvent();
                }

                Date[] dateRange = TripHelper
                        .getDateRange(startTime, endTime, trip);

                queueArgs(Integer.valueOf(3), SortKeys.getSortKeyName(fragment.sortOrder, dac), dateRange[0],
                        dateRange[1], Boolean.valueOf(fragment.ascendingOrder));
            }
            if (fragment.isActivityGone()) {
                return Boolean.FALSE;
            }
            boolean filterAvailable = fragment.isFilterAvailable(dac);
            boolean hasCategories = fragment.hasCategories();

            // When a filter exists but the display button will be hidden (no categories), every
            // category of the subject's kind is set as selected.
            if (filterAvailable && !hasCategories) {
                CategoryQueries.markAllCategoriesForSelectedSubjectAsSelectedOrUnselected(fragment.subject != null ? fragment.subject.kind : -1, 1, dac);
            }

            // filter and sort ui elements preparation
            queueArgs(Integer.valueOf(6), Boolean.valueOf(fragment.subject != null && fragment.subject.isFeatured),
                    Boolean.valueOf(hasCategories), Boolean.valueOf(filterAvailable));

            if (fragment.isActivityGone()) {
                return Boolean.FALSE;
            }

            // tour and overview blocks only in guide mode outside the pass tour activity
            if (!(fragment.getActivity() instanceof GuideBrowserListPassTourActivity)
                    && SessionHolder.getInstance().dataSource == ScreenOrigin.GUIDE) {

                // The tour block is loaded only outside tour lists and with no tag filter;
                // otherwise null is sent and step 5 hides it.
                boolean isTour = fragment instanceof TourListFragment;
                queueArgs(Integer.valueOf(5), (!isTour && fragment.tagId <= 0) ? Subject
                        .loadTopPoiInfo(dac, fragment.subjectId) : null);
                if (fragment.isActivityGone()) {
                    return Boolean.FALSE;
                }

                // The overview needs no tag filter, a list that is not a tour list, and a paid
                // subject.
                queueArgs(Integer.valueOf(4), Boolean.valueOf(fragment.tagId <= 0 && !isTour && fragment.subject.isPaid));
            }

        } catch (Exception gen) {
            ExceptionReporter.report(gen, false);
            // Any failure during setup is reported and ends the flow through onResult.
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    static void openOverview(LoadDataTask task) {
        // Shows the subject's article HTML in a web dialog, with the files folder of the app data
        // directory as its base path.
        ActivityNavigator.showWebDialogWithFragment("",
                ArticleSummary.getArticleHtml(task.fragment.subjectId, SuggestionDao.getInstance(task.fragment.getContext())),
                "file://" + StoragePaths.getInstance(task.fragment.getContext()).getDataDir() + "/files", -16777216,
                task.fragment.getActivity());
    }

    static void openTourList(LoadDataTask task) {
        int subjectId = task.fragment.subjectId;
        Context activity = task.fragment.getActivity();
        AppSettings settings = AppSettings.getInstance(activity.getApplicationContext());
        if (subjectId > 0) {
            String name = GuideBrowserListPassTourActivity.class.getName();
            AppSettings2.init(activity.getApplicationContext());
            // For subject ids above 0, the id is stored under the current-subject key pattern with
            // the pass-tour activity's class name before that activity starts.
            settings.putInt("KY_CURRENT_SUBJECT_" + name + "_" + AppSettings2.appName, subjectId);
        }
        ActivityNavigator.startActivityIntent(new Intent(activity, GuideBrowserListPassTourActivity.class), true, activity);
    }


}
