/*
 * Base screen that shows subject categories as a horizontal row of icons above a ViewPager with
 * one list page per subject. onCreate reads the start position and subject from the arguments.
 * onViewCreated then calls setupViews, which wires the buttons and starts a background task. That
 * task runs the subclass's loadPois, then builds the pager adapter and the icon row on the main
 * thread. Icon taps and page changes both recolour the icons, scroll the row to the active subject
 * and write subjectId, while location and azimuth updates are kept in fields that the adapter
 * hands to each list fragment.
 */
package com.velbevik.view.fragment.nearby;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.velbevik.ActivityNavigator;
import com.velbevik.holder.LocationHolder;
import com.velbevik.poi.Subject;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.Symbols;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.component.CircleIconTextView;
import com.velbevik.view.fragment.LocationSensorFragment;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.poi.nearby.list.AbstractPoiListFragment;
import com.velbevik.view.guide.GuideActivity;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.Locale;

public abstract class BaseNearbyFragment extends LocationSensorFragment implements MtripBaseFragment.Host {

    /**
     * Last fix accepted by onLocationUpdate; subclasses may seed it before loading and read it in
     * loadPois, and isActive checks it for null.
     */
    protected Location location;

    protected int poiId;
    protected int subjectId;
    /**
     * Set only after a non-null subject list has been applied while the activity is still present;
     * setupViews returns early once it is true, and isActive reads it.
     */
    protected boolean loaded = false;

    private LayoutInflater inflater;
    /**
     * Stays -1 until the first compass reading arrives; getItemPosition passes the current value
     * to each live list fragment.
     */
    private float azimuth = -1;
    ViewPager viewPager;
    private boolean hasViewPager;
    public SubjectPagerAdapter subjectAdapter;
    /**
     * Pager index to show when loading ends; it comes from the arguments and then follows each
     * page selection.
     */
    int currentPosition;
    /**
     * Copy of currentPosition taken when the adapter is attached; onPageScrolled compares scroll
     * positions against it.
     */
    int selectedPage;
    /**
     * Page the current drag is heading towards, as tracked by onPageScrolled.
     */
    int previousPage;

    /**
     * Starts true, so isActive reports active until the pager settles; it becomes false when there
     * is a single subject or when the pager goes idle.
     */
    boolean scrolling = true;
    ViewGroup subjectsContainer;
    HorizontalScrollView subjectScroll;

    @Override
    public void onLocationUpdate(int method, int accuracy, Location loc) {
        super.onLocationUpdate(method, accuracy, loc);

        if (loc != null) {
            // Both the field and the shared LocationHolder take the new fix whenever it differs
            // from either of them, so a stale holder is refreshed even when the field already
            // matches.
            if (!GeoUtils.isSameLocation(location, loc) || !GeoUtils.isSameLocation(LocationHolder.getInstance().location, loc)) {
                LocationHolder.getInstance().location = loc;

                location = loc;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the location, inflater and view references, and empties the icon row, so the
        // destroyed fragment no longer holds its child views.
        location = null;
        inflater = null;

        if (subjectsContainer != null) {
            subjectsContainer.removeAllViews();
        }
        subjectsContainer = null;
        subjectScroll = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_near_by_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews();
    }

    /**
     * Returns early once loaded is set or while the fragment has no view yet; otherwise it wires
     * the back and map buttons and starts an asynchronous load.
     */
    protected synchronized final void setupViews() {
        if (loaded) {
            return;
        }

        View v = getView();

        if (v == null) {
            return;
        }

        v.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
        subjectsContainer = v.findViewById(R.id.icon_subjects_list);
        subjectScroll = v.findViewById(R.id.horizontalScrollView);

        final Context context = getContext();
        // The pager is captured in a final local so that the background callbacks and the page
        // listener use the pager found during this setup.
        final ViewPager pager = v.findViewById(R.id.viewpager);
        this.viewPager = pager;
        View button = v.findViewById(R.id.mapBtn);

        // The map button is hidden when AppSettings2 reports category POIs as translated, yet it
        // still receives its click listener.
        if (AppSettings2.isCategoryPoiTranslated(context)) {
            button.setVisibility(View.GONE);
        }
        button.setOnClickListener(new MapClickListener(this));

        // loadPois runs on a background thread in doInBackground, and the result is applied to the
        // views in onPostExecute on the main thread.
        new AsyncTask() {

            private ArrayList<Subject> loadSubjectList() {
                getClass().getName();

                try {
                    // the result of isReady() does not gate loading
                    isReady();
                    return loadPois();
                } catch (Exception ex) {
                    // Any exception thrown by loadPois is logged and turned into a null result,
                    // which onPostExecute handles as the no-places case.
                    ExceptionReporter.logException(ex, false);
                    return null;
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            protected Object doInBackground(Object[] params) {
                return loadSubjectList();
            }

            @Override
            protected void onPostExecute(Object subjects) {
                super.onPostExecute(subjects);

                final ArrayList<Subject> subjectList = (ArrayList<Subject>) subjects;

                // Stops before touching any view or the child fragment manager when the hosting
                // activity is gone.
                if (isActivityGone()) {
                    return;
                }
                // A null list takes the failure path: the around-me subclass shows a toast, then a
                // dialog parent is dismissed, otherwise GuideActivity is started. An empty list is
                // not null and goes to the adapter branch.
                if (subjectList == null) {
                    if (BaseNearbyFragment.this instanceof NearbyAroundMeFragment) {
                        TripHelper.showLongToastRes(R.string.There_are_no_places_around_your_current_location__, getActivity());
                    }

                    if (getParentFragment() instanceof DialogFragment) {
                        ((DialogFragment) getParentFragment()).dismiss();
                    } else {
                        ActivityNavigator.startActivityClass(GuideActivity.class, true, getActivity());
                    }
                } else {
                    // The adapter keeps the list as given, and selectedPage records the start page
                    // for onPageScrolled.
                    subjectAdapter = new SubjectPagerAdapter(getChildFragmentManager(), subjectList);
                    pager.setAdapter(subjectAdapter);
                    selectedPage = currentPosition;

                    showSubjects(subjectList, currentPosition);

                    pager.setCurrentItem(currentPosition);

                    // With exactly one subject the icon row is hidden and scrolling is cleared so
                    // isActive can go false; any other count, including zero, installs the page
                    // listener.
                    if (subjectAdapter.getCount() == 1) {
                        subjectsContainer.setVisibility(View.GONE);
                        scrolling = false;
                    } else {
                        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                // The target page is position + 1 when the offset exceeds 0.05
                                // (5%), otherwise position itself, and previousPage changes only
                                // when that target changes. For example, dragging from page 2 with
                                // offset 0.3 sets previousPage to 3, and both branches apply the
                                // same rule.
                                if (position == selectedPage) {
                                    if (positionOffset > 0.05) {
                                        int nextPage = position + 1;
                                        if (nextPage != previousPage) {
                                            previousPage = nextPage;
                                            return;
                                        }
                                    } else {
                                        if (position != previousPage) {
                                            previousPage = position;
                                            return;
                                        }
                                    }
                                } else {
                                    if (positionOffset > .05) {
                                        int nextPage = position + 1;
                                        if (nextPage != previousPage) {
                                            previousPage = nextPage;
                                            return;
                                        }
                                    } else {
                                        if (position != previousPage) {
                                            previousPage = position;
                                            return;
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onPageSelected(int position) {
                                // The subject is taken from the pager's current item rather than
                                // the position argument, and it is null when that index is past
                                // the end of the list.
                                Subject s = subjectAdapter.getSubject(pager.getCurrentItem());

                                if (s != null) {
                                    final int key = s.id;

                                    // The id -1 means no subject. For any other id, the icon whose
                                    // Subject tag equals the id gets its own colour from the
                                    // sticky tag, every other icon turns grey, and the row scrolls
                                    // to the match.
                                    if (key != -1 && !isActivityGone()) {
                                        int count = subjectsContainer.getChildCount();
                                        boolean hasSelection = false;

                                        for (int c = 0; c < count; c++) {
                                            View child = subjectsContainer.getChildAt(c);
                                            if (child instanceof TextView) {
                                                TextView box = (TextView) child;

                                                boolean selected = ((Integer) box.getTag(R.string.Subject)) == key;
                                                if (selected) {
                                                    hasSelection = true;
                                                }
                                                box.setTextColor(selected ? (Integer) box.getTag(R.string.hack_tag_sticky) : ContextCompat.getColor(getContext(), R.color.ultraLightGreyColor));
                                                if (selected) {
                                                    // The offset assumes equal icon widths: the icon at
                                                    // index 3 with a measured width of 120 px scrolls
                                                    // the row to x = 360.
                                                    int w = box.getMeasuredWidth();
                                                    subjectScroll.scrollTo(w * c, subjectScroll.getScrollY());
                                                }
                                            }
                                        }

                                        // When no icon matches the id, the first icon is
                                        // highlighted and the row scrolls back to the start.
                                        if (!hasSelection && count > 0) {
                                            TextView box = (TextView) subjectsContainer.getChildAt(0);
                                            box.setTextColor((Integer) box.getTag(R.string.hack_tag_sticky));
                                            subjectScroll.scrollTo(0, subjectScroll.getScrollY());
                                        }
                                    }
                                    // subjectId is written even when the id is -1 or the activity
                                    // is gone.
                                    subjectId = key;
                                }
                                currentPosition = position;
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {
                                // Dragging and settling both count as scrolling; only the idle
                                // state clears the flag.
                                scrolling = state != ViewPager.SCROLL_STATE_IDLE;
                            }
                        };

                        pager.removeOnPageChangeListener(listener);
                        pager.addOnPageChangeListener(listener);
                    }

                    // loaded is set only here, so after a failed load or a gone activity a later
                    // setupViews call can start loading again.
                    if (!isActivityGone()) {
                        loaded = true;
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                // Progress values are read only when there are at least two entries and the first
                // is non-null; a first value that does not parse as an integer is logged.
                if (values != null && values.length >= 2 && values[0] != null) {
                    try {
                        int count = Integer.valueOf(values[0].toString());
                    } catch (Exception ex) {
                        ExceptionReporter.logException(ex, false);
                    }
                }
            }
        }.execute();
    }

    protected boolean isReady() {
        return true;
    }

    /**
     * Runs on a background thread from setupViews. Returning null signals failure, while an empty
     * list yields an adapter with no pages.
     */
    protected abstract ArrayList<Subject> loadPois();

    /**
     * Rebuilds the icon row from scratch, with one CircleIconTextView per subject. It returns
     * false only when the container is missing or the activity is gone, and true otherwise, even
     * if some icons failed to inflate and were logged.
     */
    protected final boolean showSubjects(ArrayList<Subject> subjects, int selected) {
        getClass().getName();

        try {
            if (subjectsContainer == null || isActivityGone()) {
                return false;
            }
            subjectsContainer.removeAllViews();

            // A 10 dp value converted to pixels is used as the margin on all four sides of every
            // icon.
            int padding = (int) CommonUtils.toPixels(10, getResources().getDisplayMetrics());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(padding, padding, padding, padding);

            if (subjects != null) {
                int color = ContextCompat.getColor(getContext(), R.color.ultraLightGreyColor);

                final LayoutInflater inflater = LayoutInflater.from(subjectsContainer.getContext());

                // The loop also stops as soon as the activity is gone, which leaves a partly built
                // row.
                for (int i = 0, count = subjects.size(); i < count && !isActivityGone(); i++) {
                    try {
                        Subject curr = subjects.get(i);
                        int key = curr.id;
                        String symbol = curr.symbol;

                        CircleIconTextView b = (CircleIconTextView) inflater.inflate(R.layout.guide_browser_around_subject, subjectsContainer, false);

                        b.setBackgroundColor(Color.TRANSPARENT);
                        // Only the icon at the selected index gets its subject colour, and only
                        // when a pager exists; every other icon starts grey.
                        b.setTextColor(viewPager != null && i == selected ? curr.color : color);
                        b.setText(TextUtils2.defaultIfBlank(symbol, Symbols.symbol));

                        // Each icon carries three tags: a lower-cased string tag (id 12 gives
                        // "conf_subject_12"), the subject id under R.string.Subject for matching a
                        // selection, and its own colour under R.string.hack_tag_sticky for
                        // restoring the highlight.
                        String tag = "CONF_SUBJECT_" + String.valueOf(key);
                        b.setOnClickListener(new SubjectClickListener(key, i));
                        b.setTag(tag.toLowerCase(Locale.getDefault()));
                        b.setTag(R.string.Subject, key);
                        b.setTag(R.string.hack_tag_sticky, curr.color);

                        subjectsContainer.addView(b, params);
                    } catch (Exception ex) {
                        ExceptionReporter.logException(ex, false);
                    }
                }
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = getArguments();

        // Missing keys fall back to 0 for the POI id, -1 for the subject id, 0 for the position
        // and false for the pager flag; with no arguments at all, every field keeps its declared
        // default.
        if (bundle != null) {
            this.poiId = bundle.getInt("ID_POI_KEY");
            this.subjectId = bundle.getInt("SUBJECT_ID_MTRIP_1", -1);
            this.currentPosition = bundle.getInt("CURRENT_POSITION_POI", 0);
            this.hasViewPager = bundle.getBoolean("KY_HAS_VIEW_PAGER");
        }
    }

    /**
     * Builds the list page for one subject when the adapter's getItem asks for that position.
     */
    abstract AbstractPoiListFragment createPoiFragment(Subject curr);

    /**
     * Called by MapClickListener after it has recorded the current subject in the session.
     */
    protected abstract void onSubjectSelected();

    @Override
    public void onAzimuthChanged(float azimuth) {
        // The azimuth is kept so the adapter can pass it to each list fragment through getItemPosition(Object).
        this.azimuth = azimuth;
        // notifyDataSetChanged makes the adapter call getItemPosition for each live page, and that
        // call is where the stored azimuth reaches the list fragments.
        subjectAdapter.notifyDataSetChanged();
    }

    public abstract boolean isLocationRequired();

    @Override
    public boolean isSearchVisible() {
        return false;
    }

    @Override
    public final boolean isActive() {
        // Reports inactive only when all of these hold: a location is required, the adapter
        // exists, loading has finished, a location is known and the pager is idle. For example, a
        // loaded, idle pager that has a location reports false, and starting a drag flips the
        // result to true.
        return !isLocationRequired() || subjectAdapter == null || !loaded || location == null || scrolling;
    }

    /**
     * State-saving pager adapter over the subject list; each page is created by createPoiFragment,
     * and getSubject gives the callers bounds-checked access to the list.
     */
    final class SubjectPagerAdapter extends FragmentStatePagerAdapter {
        final ArrayList<Subject> subjects;

        public SubjectPagerAdapter(FragmentManager fm, ArrayList<Subject> subjectList) {
            super(fm);
            subjects = subjectList;
        }

        @Override
        public final int getCount() {
            return subjects != null ? subjects.size() : 0;
        }

        @Override
        public final Fragment getItem(int position) {
            // A null list or a position at or past the end of the list returns null instead of a
            // page.
            if (subjects != null && position < subjects.size()) {
                Subject curr = subjects.get(position);
                return createPoiFragment(curr);
            }
            return null;
        }

        @Override
        public final int getItemPosition(Object object) {
            if (object instanceof AbstractPoiListFragment) {
                AbstractPoiListFragment f = (AbstractPoiListFragment) object;

                f.onAzimuthChanged(azimuth);
            }
            // The superclass result is returned unchanged; this override uses the call only to
            // push the current azimuth to the page.
            return super.getItemPosition(object);
        }

        public final Subject getSubject(final int index) {
            // Returns null for a null or empty list and for an index at or past the end of the
            // list.
            return subjects != null && !subjects.isEmpty() && index < subjects.size() ? subjects.get(index) : null;
        }
    }

    /**
     * Handles a tap on one icon: it recolours and scrolls the row the same way onPageSelected
     * does, then jumps the pager without animation to the icon's index.
     */
    final class SubjectClickListener implements View.OnClickListener {

        private final int position;
        private final int subjectId;

        private SubjectClickListener(int k, int pos) {
            this.subjectId = k;
            this.position = pos;
        }

        @Override
        public final void onClick(View v) {
            final int k = this.subjectId;

            if (k != -1 && !isActivityGone()) {
                int count = subjectsContainer.getChildCount();
                boolean hasSelection = false;

                for (int c = 0; c < count; c++) {
                    View child = subjectsContainer.getChildAt(c);
                    if (child instanceof TextView) {
                        TextView box = (TextView) child;
                        boolean selected = ((Integer) box.getTag(R.string.Subject)) == k;

                        if (selected) {
                            hasSelection = true;
                        }
                        box.setTextColor(selected ? (Integer) box.getTag(R.string.hack_tag_sticky) : ContextCompat.getColor(getContext(), R.color.ultraLightGreyColor));
                        if (selected) {
                            int w = box.getMeasuredWidth();
                            subjectScroll.scrollTo(w * c, subjectScroll.getScrollY());
                        }
                    }
                }

                if (!hasSelection && count > 0) {
                    TextView box = (TextView) subjectsContainer.getChildAt(0);
                    box.setTextColor((Integer) box.getTag(R.string.hack_tag_sticky));
                    subjectScroll.scrollTo(0, subjectScroll.getScrollY());
                }
            }
            // The jump and the subjectId update run even for id -1 or a gone activity, and when
            // the page changes the pager also fires onPageSelected.
            viewPager.setCurrentItem(position, false);
            BaseNearbyFragment.this.subjectId = k;
        }
    }
}
