/*
 * Shows a row of colored subject labels above a ViewPager with one map page per subject, and keeps
 * the two in step. setupViews starts a background task. That task looks up the airport bounds and
 * the gate, sets two session flags from whether the recent location lies in the airport, and asks
 * the subclass for its subjects. The result builds the pager adapter, the labels and a page
 * listener. Clicking a label or swiping a page recolors the labels, scrolls the label row and
 * stores the page under a per-class session key. The two toggles write the same flags and call
 * notifyParentMap.
 */
package com.velbevik.view.fragment.airportguide;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.location2.LocationCache;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.Subject;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.Symbols;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.TitledItem;
import com.velbevik.view.component.ToggleButtonPair;
import com.velbevik.view.fragment.LocationSensorFragment;
import com.velbevik.view.fragment.PanelFragment;
import com.velbevik.view.fragment.airport.AirportMapFragment;
import com.tahiti.R;

import java.util.ArrayList;

/**
 * Subclasses supply the subject list through loadSubjects and the page for each subject through
 * createSubjectFragment. hasRequiredData decides whether isActive may ever report false. The
 * loader callbacks do nothing, and onCreateLoader returns null.
 */
public abstract class AirportGuideListFragment
        extends LocationSensorFragment
        implements LoaderManager.LoaderCallbacks, AirportMapFragment.MapHost, PanelFragment.PanelHost, TitledItem
{

    /**
     * Set only once a background result has been bound while the activity is alive. After that,
     * setupViews returns at once until the view is destroyed, and isActive depends on it.
     */
    protected boolean dataLoaded = false;

    /**
     * Last value passed to onAzimuthChanged, starting at -1. The adapter pushes it into each page
     * whenever it calls getItemPosition.
     */
    private float scrollOffset = -1f;
    /**
     * Set by clearSavedState. Once true, onPause no longer writes the current page back under the
     * selection key.
     */
    private boolean stateCleared = false;
    /**
     * Filled lazily by getMapOverlay from the gate arguments. It stays null while the gate
     * argument is blank.
     */
    protected AirportPoint gate;
    /**
     * Bounds looked up in the background from the lowercased iata argument plus "_airport"; for
     * example, "OSL" gives "osl_airport".
     */
    protected BoundingBox airport;
    /**
     * Latest fix from onLocationUpdate. updateNearMyGateState and isActive read this field, not
     * the location cache.
     */
    protected Location location;
    HorizontalScrollView subjectScroll;
    ViewGroup subjectContainer;
    ViewPager viewPager;
    public SubjectPagerAdapter pagerAdapter;
    ToggleButtonPair aroundMeToggles;
    /**
     * True while the pager is dragging or settling. It starts true, so isActive reports active
     * until the pager first reports idle.
     */
    boolean userScrolling = true;

    @Override
    public void onPause()
    {
        // Before setupViews has found the pager, there is no position to save.
        if (viewPager == null) {
            super.onPause();
            return;
        }

        // Only a page past the first is saved. Position 0 leaves any earlier saved value
        // untouched.
        if (!stateCleared && viewPager.getCurrentItem() > 0) {
            session.putInt(getSelectionKey(), viewPager.getCurrentItem());
        }

        super.onPause();
    }



    @Override
    public void onLocationUpdate(int gpsCount, final int networkCount, final Location location)
    {
        super.onLocationUpdate(gpsCount, networkCount, location);
        if (location != null) {
            // When GeoUtils reports the same place, the old object is kept. The superclass has
            // already received the new fix either way.
            if (!GeoUtils.isSameLocation(this.location, location)) {
                this.location = location;
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        location = null;

        if (subjectContainer != null) {
            subjectContainer.removeAllViews();
        }

        subjectContainer = null;
        subjectScroll = null;
        aroundMeToggles = null;
        airport = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.airport_guide_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (shouldSetup()) {
            setupViews();
        }
    }

    @Override
    public void onDestroyView()
    {
        if (viewPager != null) {
            // Detaching the adapter lets the page fragments go with the view. Resetting dataLoaded
            // lets the next setupViews load again for a new view.
            viewPager.setAdapter(null);
        }
        dataLoaded = false;
        super.onDestroyView();
    }

    protected final void setupViews()
    {
        // Once a result is bound, later calls start no second background load until onDestroyView
        // resets the flag.
        if (dataLoaded)
            return;

        View view = getView();
        if (view == null)
            return;

        final Bundle extras = getArguments();
        // A non-blank estimated gate argument is one of the conditions for the near-gate flag and
        // for showing the second toggle.
        final boolean hasEstimatedGate = !TextUtils2.isBlank(extras.getString("estimated_departureGate"));
        subjectContainer = (ViewGroup) view.findViewById(R.id.icon_subjects_list);
        subjectScroll = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollView);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        aroundMeToggles = new ToggleButtonPair((ToggleButton) view.findViewById(R.id.around_me_tb),
                (ToggleButton) view.findViewById(R.id.near_my_gate_btn));

        aroundMeToggles.setFirstTouchListener(new AroundMeTouchListener(this));
        aroundMeToggles.setSecondTouchListener(new NearMyGateTouchListener(this));

        // compute does the lookups and the subclass load. onResult binds what it returns, which
        // may be null, to the views.
        AsyncRunner.runInBackground(new BackgroundTask()
        {
            @Override
            public final Object compute() throws Exception
            {
                return fetchSubjectsInBackground();
            }

            // Marks a run whose lookup threw. Such a run still binds an adapter with zero pages
            // but leaves dataLoaded false, so a later setupViews retries.
            private boolean failed = false;

            private ArrayList<Subject> fetchSubjectsInBackground()
            {
                getClass().getName();
                try {
                    airport = BoundingBox.selectByGuide(
                            TextUtils2.emptyIfNull(getArguments().getString("iata")).toLowerCase() + "_airport", SuggestionDao.getInstance(getContext()));
                    Location location = LocationCache.getInstance().getRecentLocation();
                    // Called for its side effect: it resolves and caches the gate field before the
                    // gate is tested below.
                    getMapOverlay();
                    // Inside the airport, the first flag is true and the second false. Otherwise
                    // the first is false, and the second is true only with an estimated gate and a
                    // resolved gate inside the bounds. For example, no location plus a gate inside
                    // gives false, true.
                    if (location != null && airport != null && airport.contains(location)) {
                        session.putBoolean("distance_unit_key2", true);
                        session.putBoolean("distance_unit_key3", false);
                    } else {
                        session.putBoolean("distance_unit_key2", false);
                        session.putBoolean("distance_unit_key3", hasEstimatedGate && AirportGuideListFragment.this.gate != null && airport != null && airport.contains(AirportGuideListFragment.this.gate));
                    }
                    // An exception thrown by the subclass is also caught below, reported, and
                    // turned into a null result.
                    return loadSubjects();
                } catch (final Exception e) {
                    ExceptionReporter.logException(e, false);
                    failed = true;
                }
                return null;
            }

            @SuppressWarnings("unchecked")
            @Override
            public final void onResult(final Object result)
            {
                final ArrayList<Subject> results = (ArrayList<Subject>) result;
                super.onResult(results);

                // If the activity is gone, nothing is bound and dataLoaded stays false.
                if (!AirportGuideListFragment.this.isActivityGone()) {
                    // After the saved around-me setting is applied, updateNearMyGateState may
                    // uncheck the pair and disable the first toggle when the location field is
                    // outside the airport.
                    aroundMeToggles.setChecked(AppSettings.isAroundMeSorting(getContext()));

                    aroundMeToggles.secondToggle.setVisibility(hasEstimatedGate && AirportGuideListFragment.this.gate != null && AirportGuideListFragment.this.airport != null && AirportGuideListFragment.this.airport.contains(AirportGuideListFragment.this.gate) ? View.VISIBLE : View.GONE);
                    updateNearMyGateState();

                    // Restores the page that onPageSelected stored under the position key,
                    // defaulting to the first page.
                    final int currentItem = session.getInt(getPositionKey(), 0);
                    pagerAdapter = new SubjectPagerAdapter(AirportGuideListFragment.this.getChildFragmentManager(), results);
                    viewPager.setAdapter(pagerAdapter);

                    // Labels are built with the restored index, so that label starts in its
                    // subject color before the pager jumps there.
                    buildSubjectButtons(results, currentItem);
                    viewPager.setCurrentItem(currentItem);
                    // The listener is added only after setCurrentItem, so restoring the page does
                    // not run onPageSelected.
                    final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener()
                    {
                        @Override
                        public final void onPageScrolled(int i, float v, int i2)
                        {
                        }

                        // Called when a page becomes selected
                        @Override
                        public final void onPageSelected(int i)
                        {
                            // Looks up the subject from the pager's current item rather than from
                            // the argument i.
                            final Subject tag = pagerAdapter.getSubjectAt(viewPager.getCurrentItem());
                            boolean hit = false;

                            // A null subject or an id of -1 skips the recoloring, but the position
                            // is still stored and the pages are still refreshed.
                            if (tag != null && tag.id != -1 && !isActivityGone()) {
                                final int subjectType = tag.id;
                                for (int j = 0, size = subjectContainer.getChildCount(); j < size; j++) {
                                    View child = subjectContainer.getChildAt(j);
                                    if (child instanceof TextView) {
                                        final TextView textView1 = (TextView) child;
                                        // Each label carries its subject id and color as keyed
                                        // tags set in buildSubjectButtons. The matching label gets
                                        // its own color and the rest turn grey.
                                        boolean selected = ((Integer) textView1.getTag(R.string.Subject)) == subjectType;
                                        if (selected) {
                                            hit = true;
                                        }

                                        textView1.setTextColor(selected ? ((Integer) textView1.getTag(R.string.hack_tag_sticky)) : androidx.core.content.ContextCompat.getColor(getContext(), R.color.ultraLightGreyColor));
                                        if (selected) {
                                            // The scroll offset is the label's measured width
                                            // times its index. For example, the third label (j =
                                            // 2) at 120 px scrolls to 240.
                                            subjectScroll.scrollTo(textView1.getMeasuredWidth() * j, subjectScroll.getScrollY());
                                        }
                                    }
                                }

                                // If no label matched, all labels are grey by now, so the first
                                // one is recolored and the row scrolls back to its start.
                                if (!hit) {
                                    final int childCount = subjectContainer.getChildCount();
                                    if (childCount > 0) {
                                        final TextView firstView = (TextView) subjectContainer.getChildAt(0);
                                        firstView.setTextColor(((Integer) firstView.getTag(R.string.hack_tag_sticky)));
                                        subjectScroll.scrollTo(0, subjectScroll.getScrollY());
                                    }
                                }
                            }

                            // Stored under the position key so that the next setupViews reopens
                            // this page.
                            session.putInt(getPositionKey(), i);
                            if (getParentFragment() instanceof AirportMapFragment.MapHost) {
                                ((AirportMapFragment.MapHost) getParentFragment()).onRefreshRequested();
                            }

                            // currentFragment comes from setPrimaryItem and can be null before the
                            // pager has chosen a primary page.
                            AirportMapFragment f = pagerAdapter.currentFragment;
                            if (f == null) {
                                return;
                            }

                            // Resets the list position to no subject before reloading the page's
                            // data.
                            f.scrollToId(-1);
                            f.restartLoader();
                        }

                        // Called when the scroll state changes
                        @Override
                        public final void onPageScrollStateChanged(final int state)
                        {
                            // Only the idle state clears the flag, letting isActive return false
                            // again.
                            userScrolling = state != ViewPager.SCROLL_STATE_IDLE;
                        }
                    };

                    viewPager.removeOnPageChangeListener(mPageChangeListener);
                    viewPager.addOnPageChangeListener(mPageChangeListener);
                    // Find the ancestor whose layout params carry the bottom sheet behavior
                    View nestedScrollingChild = viewPager;
                    // The walk ends with null when it reaches a parent that is not a View, such as
                    // the root, without finding the behavior.
                    while (nestedScrollingChild != null) {
                        ViewGroup.LayoutParams layoutParams = nestedScrollingChild.getLayoutParams();
                        if (layoutParams instanceof CoordinatorLayout.LayoutParams
                                && ((CoordinatorLayout.LayoutParams)layoutParams).getBehavior() instanceof ViewPagerBottomSheetBehavior) {
                            break;
                        }
                        ViewParent parent = nestedScrollingChild.getParent();
                        if (parent != null && parent instanceof View) {
                            nestedScrollingChild = (View)parent;
                        } else {
                            nestedScrollingChild = null;
                        }
                    }

                    // The library's page listener is added only when a bottom-sheet ancestor was
                    // found. It receives the pager and that ancestor.
                    if (nestedScrollingChild != null) {
                        viewPager.addOnPageChangeListener(new biz.laenger.android.vpbs.BottomSheetUtils.BottomSheetViewPagerListener(viewPager, nestedScrollingChild, (byte) 0));
                    }

                    // A result counts as loaded only after a successful lookup has been bound.
                    if (!failed && !AirportGuideListFragment.this.isActivityGone()) {
                        AirportGuideListFragment.this.dataLoaded = true;
                    }
                }
            }
        });
    }

    /**
     * Runs inside the background task. The list order fixes both the page order and the label
     * order, and a null list yields no pages.
     */
    protected abstract ArrayList<Subject> loadSubjects();

    /**
     * When this returns false, isActive always returns true.
     */
    public abstract boolean hasRequiredData();

    public boolean shouldSetup()
    {
        return true;
    }

    /**
     * Both touch listeners call this after writing the session flags. Without an adapter or a
     * primary page, it returns before telling the parent.
     */
    final void notifyParentMap()
    {
        if (viewPager == null) {
            return;
        }
        final PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        if (adapter instanceof SubjectPagerAdapter) {
            AirportMapFragment f = ((SubjectPagerAdapter) adapter).currentFragment;
            if (f == null) {
                return;
            }
            f.restartLoader();
        }
        if (getParentFragment() instanceof AirportMapFragment.MapHost) {
            // Around-me is checked first, so it wins when both settings are on. It centers on the
            // latest cached location; near-gate passes the parent's overlay as a point; otherwise
            // the parent simply refreshes.
            if (AppSettings.isAroundMeSorting(getContext())) {
                ((AirportMapFragment.MapHost) getParentFragment()).onLocationSelected(new org.mapsforge.geo.GeoPoint(LocationCache.getInstance().getRecentLocation()));
            } else if (AppSettings.isNearMyGateSorting(getContext())) {
                ((AirportMapFragment.MapHost) getParentFragment()).onLocationSelected((org.mapsforge.geo.GeoPoint) ((AirportMapFragment.MapHost) getParentFragment()).getMapOverlay());
            } else {
                ((AirportMapFragment.MapHost) getParentFragment()).onRefreshRequested();
            }
        }
    }

    @Override
    public final AirportPoint getMapOverlay()
    {
        // A found gate is cached. A lookup that returns null leaves the field null, so the lookup
        // runs again on the next call.
        if (gate == null) {
            Bundle data = getArguments();
            String gateId = data.getString("gate");
            if (!TextUtils2.isBlank(gateId)) {
                gate = AirportPoint.findAirport(gateId,
                        data.getString("iata"),
                        data.getString("terminal"),
                        data.getBoolean("is_arrival"),
                        SuggestionDao.getInstance(getContext()));
            }
        }
        return gate;
    }

    protected final void updateNearMyGateState()
    {
        if (aroundMeToggles == null) {
            return;
        }
        // Being in the airport needs both the bounds and a location. Without either, the first
        // toggle is disabled and the pair is unchecked.
        boolean inAirport = airport != null && location != null && airport.contains(location);
        aroundMeToggles.firstToggle.setEnabled(inAirport);
        if (!inAirport) {
            aroundMeToggles.setChecked(false);
        }
    }

    /**
     * Rebuilds the row with one label per subject, each holding its index for clicks. It returns
     * false only when there is no container or the activity is gone. Errors thrown while building
     * are reported, and it still returns true.
     */
    protected final boolean buildSubjectButtons(ArrayList<Subject> subjects, int selectedPosition)
    {
        getClass().getName();
        try {
            if (subjectContainer == null || isActivityGone()) {
                return false;
            }
            subjectContainer.removeAllViews();
            // A 10 dp margin, converted to pixels, goes on every side. All labels share this
            // single params object.
            int margin = (int) CommonUtils.toPixels(10, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);
            if (subjects != null) {
                // If the activity goes away partway through, the loop stops and leaves a partial
                // row.
                for (int j = 0; j < subjects.size() && !isActivityGone(); j++) {
                    ViewGroup container = subjectContainer;
                    Subject subject = subjects.get(j);
                    int subjectType = subject.id;
                    String name = subject.symbol;
                    TextView textView = (TextView) LayoutInflater.from(getContext())
                            .inflate(R.layout.guide_browser_around_subject, subjectContainer, false);
                    textView.setBackgroundColor(Color.TRANSPARENT);
                    // Only the selected index gets its subject color, and only once the pager has
                    // been found.
                    textView.setTextColor(viewPager != null && j == selectedPosition ? subject.color
                            : androidx.core.content.ContextCompat.getColor(getContext(), R.color.ultraLightGreyColor));
                    if (TextUtils2.isBlank(name)) {
                        // A blank symbol falls back to Symbols.symbol.
                        name = Symbols.symbol;
                    }
                    textView.setText(name);
                    textView.setId(subject.id);
                    // The plain tag is lowercased, so subject 7 gives "conf_subject_7". The two
                    // keyed tags below are separate slots read by the selection code.
                    String tag = "CONF_SUBJECT_".concat(String.valueOf(subjectType));
                    textView.setOnClickListener(new SubjectClickListener(subjectType, j));
                    textView.setTag(tag.toLowerCase());
                    textView.setTag(R.string.Subject, Integer.valueOf(subjectType));
                    textView.setTag(R.string.hack_tag_sticky, Integer.valueOf(subject.color));
                    container.addView(textView, params);
                }
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return true;
    }

    /**
     * Each key joins a prefix, the runtime class name and AppSettings2.appName, so every subclass
     * keeps its own session values.
     */
    @Override
    public final String getCurrentSubjectKey()
    {
        String name = getClass().getName();
        AppSettings2.getInstance(getContext());
        return "KY_CURRENT_SUBJECT_" + name + "_" + AppSettings2.appName;
    }

    @Override
    public final String getCategoryKey()
    {
        String name = getClass().getName();
        AppSettings2.getInstance(getContext());
        return "current_category_key_" + name + "_" + AppSettings2.appName;
    }

    private String getSelectionKey()
    {
        String name = getClass().getName();
        AppSettings2.getInstance(getContext());
        return "current_selection_" + name + "_" + AppSettings2.appName;
    }

    @Override
    public final String getPositionKey()
    {
        String name = getClass().getName();
        AppSettings2.getInstance(getContext());
        return "CURRENT_POSITION_POI_" + name + "_" + AppSettings2.appName;
    }

    @Override
    public final String getMunicipalityKey()
    {
        String name = getClass().getName();
        AppSettings2.getInstance(getContext());
        return "current_municipality_key_" + name + "_" + AppSettings2.appName;
    }

    /**
     * notifyDataSetChanged makes the pager call getItemPosition for each page, which passes the
     * new offset on to it.
     */
    @Override
    public void onAzimuthChanged(final float scrollOffset)
    {
        this.scrollOffset = scrollOffset;
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Returns false only when the required data exists, the adapter is built, data is loaded, a
     * location is known and the pager is idle.
     */
    @Override
    public final boolean isActive()
    {
        return !hasRequiredData() || pagerAdapter == null || !dataLoaded || location == null || userScrolling;
    }

    /**
     * Removes the position, selection and per-class poi id keys. It sets stateCleared so that
     * onPause does not write the selection back, and it always returns false.
     */
    @Override
    public final boolean clearSavedState()
    {
        session.removeKey(getPositionKey());
        session.removeKey(getSelectionKey());
        String name = getClass().getName();
        AppSettings2.getInstance(getContext());
        session.removeKey("id_poi_key_of_br_" + name + "_" + AppSettings2.appName);
        stateCleared = true;
        return false;
    }

    @Override
    public final Loader<ArrayList<DbRecord>> onCreateLoader(int id, Bundle args)
    {
        return null;
    }

    @Override
    public final void onLoaderReset(Loader loader)
    {
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data)
    {
    }

    /**
     * The adapter's getItem calls this for each page it needs.
     */
    abstract AirportMapFragment createSubjectFragment(Subject subject);

    /**
     * Scrolls the current page's list to the given subject.
     */
    public final void setSelectedSubject(final int subject)
    {
        // Does nothing until both the adapter and a primary page exist.
        if (pagerAdapter == null) {
            return;
        }

        AirportMapFragment f = pagerAdapter.currentFragment;
        if (f == null) {
            return;
        }
        f.scrollToId(subject);
    }



    /**
     * Applies the same recoloring as onPageSelected, then jumps to the page without animation. The
     * label index equals the page index because both come from the same list. A -1 id skips only
     * the recoloring.
     */
    final class SubjectClickListener implements View.OnClickListener
    {


        private final int subjectType;
        private final int position;

        public SubjectClickListener(int subjectType, int position)
        {
            this.subjectType = subjectType;
            this.position = position;
        }

        @Override
        public final void onClick(final View view)
        {
            if (subjectType != -1 && !isActivityGone()) {
                final int subjectType = this.subjectType;
                boolean hit = false;
                for (int j = 0, size = subjectContainer.getChildCount(); j < size; j++) {
                    View child = subjectContainer.getChildAt(j);
                    if (child instanceof TextView) {
                        final TextView textView1 = (TextView) child;

                        boolean selected = ((Integer) textView1.getTag(R.string.Subject)) == subjectType;
                        if (selected) {
                            hit = true;
                        }

                        textView1.setTextColor(selected ? ((Integer) textView1.getTag(R.string.hack_tag_sticky)) : androidx.core.content.ContextCompat.getColor(getContext(), R.color.ultraLightGreyColor));
                        if (selected) {
                            subjectScroll.scrollTo(textView1.getMeasuredWidth() * j, subjectScroll.getScrollY());
                        }
                    }
                }

                if (!hit) {
                    final int childCount = subjectContainer.getChildCount();
                    if (childCount > 0) {
                        final TextView firstView = (TextView) subjectContainer.getChildAt(0);
                        firstView.setTextColor(((Integer) firstView.getTag(R.string.hack_tag_sticky)));
                        subjectScroll.scrollTo(0, subjectScroll.getScrollY());
                    }
                }
            }

            // Switching pages also fires the page listener, which recolors again and stores the
            // position.
            viewPager.setCurrentItem(position, false);
        }
    }

    /**
     * Creates one state-saving page per subject and tracks which page is primary.
     */
    final class SubjectPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter
    {
        final ArrayList<Subject> subjects;
        AirportMapFragment currentFragment;

        public SubjectPagerAdapter(FragmentManager fm, final ArrayList<Subject> cl)
        {
            super(fm);

            subjects = cl;
        }

        Subject getSubjectAt(int position)
        {
            if (subjects == null || subjects.isEmpty() || position >= subjects.size()) {
                return null;
            }
            return subjects.get(position);
        }

        @Override
        public final Fragment getItem(final int position)
        {
            if (subjects == null || position >= subjects.size()) {
                return null;
            }

            return createSubjectFragment(subjects.get(position));
        }

        @Override
        public final void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            // Keeps currentFragment on the primary page. The page listener, notifyParentMap and
            // setSelectedSubject read it.
            if (currentFragment != object) {
                currentFragment = (AirportMapFragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public final int getCount()
        {
            return subjects != null ? subjects.size() : 0;
        }

        @Override
        public final int getItemPosition(final Object object)
        {
            // Pushes the stored offset into each page. The default result keeps existing pages
            // instead of recreating them.
            if (object instanceof AirportMapFragment) {
                ((AirportMapFragment) object).onAzimuthChanged(scrollOffset);
            }

            return super.getItemPosition(object);
        }
    }
}
