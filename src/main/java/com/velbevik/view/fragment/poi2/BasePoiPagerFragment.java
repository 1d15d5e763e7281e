/*
 * Shows a swipeable pager of POI pages backed by a cursor that is queried on a background task.
 * onCreate reads the launch arguments. onViewCreated styles the share, postcard and back buttons
 * and starts the query, which builds its filter from session values stored under keys made from
 * the subject class, the subject id and the app name. When the result arrives, the cursor is
 * wrapped in a PoiPagerAdapter, the initial page is selected and the page listener is attached.
 * After that, page selections and MotionLayout transitions on the current page drive applyFade,
 * which tints the banner, the edge view and the three buttons. Subclasses supply the data source,
 * the subject class and whether a location request follows loading.
 */
package com.velbevik.view.fragment.poi2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.background.ShareTask;
import com.velbevik.cursor.CursorSource;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.location2.LocationCache;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Subject;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripMeta;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.TitledItem;
import com.velbevik.view.adapter.CursorPagerAdapter;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialog.ShareDialog;
import com.velbevik.view.fragment.poi.PoiDetailHelper;
import com.velbevik.view.fragment.pricing.PriceHelper;
import com.velbevik.view.fragment.transport.AddItemCallback;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.task.ColorTheme;
import com.tahiti.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public abstract class BasePoiPagerFragment extends MtripBaseFragment
        implements View.OnClickListener, MotionLayout.TransitionListener,
        AddItemCallback, ShareDialog.OptionListener, TitledItem {

    PriceHelper dataLoader;
    boolean takeFirstCurrentDay;
    protected int subjectId = -1;
    PoiPagerAdapter pagerAdapter;
    ViewPager pager;
    String message;
    private TextView shareButton;
    private TextView postcardButton;
    private TextView backButton;
    private View bannerView;
    private int colorRed;
    private int colorGreen;
    private int colorBlue;
    private int iconColorPressed;
    private ColorTheme tintHelper;
    private int lightGreyColor;
    View waitingView;
    String municipalityKey;
    protected int mode;
    int initialPosition = 0;
    private View fakeEdgeView;
    protected boolean mapMode;
    protected int poiId;
    protected int sharePoiId;
    protected int mPoiId;
    boolean fromSuggestion;
    String filterKey;
    protected double latitude;
    protected double longitude;


    protected Location location;

    /**
     * State sets in priority order: pressed, then disabled, then default. A ColorStateList picks
     * the first set that matches, so a pressed button takes the first color even when it is
     * disabled.
     */
    private int[][] stateColors = {
            new int[]{android.R.attr.state_pressed},
            new int[]{-android.R.attr.state_enabled},
            new int[]{}
    };

    int currentPage;
    int settledPage;

    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public final void onPageScrolled(int position, float fade, int positionOffsetPixels) {
            // once more than 5% of the next page is visible, it counts as the settled one
            if (position == currentPage) {
                // With position 3 and fade 0.2, settledPage becomes 4. With fade 0.03 it becomes
                // 3. A value already equal to the target is left untouched.
                if (fade > 0.05) {
                    if (position + 1 != settledPage) {
                        settledPage = position + 1;
                    }
                } else {
                    if (position != settledPage) {
                        settledPage = position;
                    }
                }
            } else {
                if (fade > 0.05) {
                    if (position + 1 != settledPage) {
                        settledPage = position + 1;
                    }
                } else {
                    if (position != settledPage) {
                        settledPage = position;
                    }
                }
            }
        }

        @Override
        public final void onPageScrollStateChanged(int position) {

        }

        @Override
        public final void onPageSelected(int newPosition) {
            // Returns early while the adapter is missing, after onDestroy has cleared shareButton,
            // or while the page has no Poi yet. In those cases neither the fade nor the share
            // button is updated.
            PoiPageHost item = poiAt(newPosition);
            if (item == null) {
                return;
            }
            if (shareButton == null) {
                return;
            }

            Poi poi = item.getPoi();
            if (poi == null) {

                return;
            }

            // Pages that use the fade pass their own progress. Other pages get fade 1, which makes
            // the button backgrounds fully transparent.
            if (item.usesFade())
                fadeIfCurrent(item.getFadeProgress(), newPosition);
            else showIfCurrent(newPosition);


            getContext();
            AnalyticsReporter.logActivityView("POI-SWIPE");
            // Sharing is offered only for a positive shareId. Zero or a negative value sets GONE,
            // which also removes the button from the layout.
            boolean showShare = poi.shareId > 0;

            shareButton.setVisibility(showShare ? View.VISIBLE : View.GONE);


            AbstractPoiFragment.logViewItem(poi, getContext());
        }
    };


    @Override
    public void onClick(View v) {
        try {
            // Clicks before the adapter exists, or while the current page has no host, are
            // ignored.
            if (isActivityGone() || currentPoi() == null) return;
            int id = v.getId();

            switch (id) {

                case (R.id.postcardBtn2): {
                    Poi poi = currentPoi().getPoi();
                    if (poi != null) {
                        ActivityNavigator.openPostCard(poi.id, getActivity().getIntent(), getActivity());
                    }

                }
                break;


                case R.id.shareBtn2: {
                    Poi poi = currentPoi().getPoi();
                    if (poi == null) break;
                    // The subtitle is "<city name> | <category>", and a null description is sent
                    // as a single space.
                    AnalyticsHelper.logShare(getContext(), "poi", "email", poi.shareId);
                    // ShareTask receives, in order: the share id, the subtitle, the description,
                    // the name and the picture. The city name is looked up by poi.id, not by
                    // shareId.
                    new ShareTask((BaseMtripActivity) getActivity()).
                            execute(poi.shareId, CityQueries.getPoiCityName(poi.id,
                                            SuggestionDao.getInstance(getContext()))
                                            + " | " + poi.categoryName, poi.description != null ?
                                            poi.description : " ", poi.name
                                    , poi.picture);
                }

                break;


                default:
                    break;

            }


        } catch (Exception e) {
            // Any failure in the click handling, including a failed cast of the activity, is
            // reported and the user is sent to GuideActivity.
            ExceptionReporter.logException(e, false);
            ActivityNavigator.startActivityClass(GuideActivity.class, true, getActivity());
        }
    }

    /**
     * Both lookups lock on the fragment. pagerAdapter is only set in onPostExecute and cleared in
     * onDestroy; outside that span poiAt returns null.
     */
    private synchronized PoiPageHost currentPoi() {
        // Requires pager to be set, which holds from onViewCreated until onDestroy.
        return poiAt(pager.getCurrentItem());
    }

    public final synchronized PoiPageHost poiAt(int position) {
        if (pagerAdapter == null) {
            return null;
        }
        // Every page the adapter creates must implement PoiPageHost for this cast to succeed.
        return (PoiPageHost) pagerAdapter.getItemAt(position);
    }

    /**
     * Supplies the source whose queryCursor runs on the background task in onViewCreated.
     */
    public abstract CursorSource getDataSource();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();

        // Absent keys fall back to the Bundle defaults: false, 0, 0.0 or null. The exceptions are
        // subjectId at -1, mode at 0 and the initial position at 0. Without arguments at all,
        // every field keeps its declared value.
        if (args != null) {
            takeFirstCurrentDay = args.getBoolean("takeFirstCurrentDayNumber");
            mode = args.getInt("mode_poi_dialog", 0);
            subjectId = args.getInt("SUBJECT_ID_MTRIP_1", -1);
            initialPosition = args.getInt("CURRENT_POSITION_POI", 0);
            mapMode = args.getBoolean("KY_MAP_MODE");
            poiId = args.getInt("ID_POI_KEY");
            sharePoiId = args.getInt("ID_SHARE_POI");
            mPoiId = args.getInt("ID_M_POI_KEY");

            message = args.getString("mess");
            fromSuggestion = args.getBoolean("IS_FROM_SUGGES");
            latitude = args.getDouble("com.velbevik.osm.views.latitude");
            longitude = args.getDouble("com.velbevik.osm.views.longitude");
            municipalityKey = args.getString("current_municipality_key");
            filterKey = args.getString("KEY_FILTER");
        }

        // Seeds the location from the cache. onLocationFound later replaces it with type 303
        // updates.
        location = LocationCache.getInstance().getRecentLocation();


    }

    @Override
    public void onDestroy() {
        // Releases both the field adapter and the adapter attached to the pager, then drops views
        // and strings. Afterwards poiAt returns null, and onPageSelected stops at the shareButton
        // check.
        super.onDestroy();
        if (pagerAdapter != null) {
            pagerAdapter.release();
            pagerAdapter = null;
        }
        if (pager != null) {
            PoiPagerAdapter cpg = (PoiPagerAdapter) pager.getAdapter();
            if (cpg != null) cpg.release();
            pager = null;
        }

        pageListener = null;

        waitingView = null;
        shareButton = null;
        backButton = null;
        postcardButton = null;
        bannerView = null;
        stateColors = null;
        location = null;
        message = null;
        municipalityKey = null;
        filterKey = null;
        fakeEdgeView = null;
    }

    @Override
    public final void onLocationFound(int type, Location location) {
        super.onLocationFound(type, location);
        // Only type 303 updates are stored. That is the same type onResult requests through
        // requestData.
        if (type == 303) {
            this.location = location;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.guide_html_poi_pager_activity, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be created before any applyFade call. applyFade also needs fakeEdgeView, bannerView
        // and all three buttons to be set.
        tintHelper = new ColorTheme(getContext());

        bannerView = view.findViewById(R.id.bannerPoiViewFL);
        // The banner consumes every touch, so touches on it never reach the pager pages beneath.
        bannerView.setOnTouchListener(ConsumeTouchListener.INSTANCE);
        bannerView.setBackgroundColor(Color.TRANSPARENT);
        fakeEdgeView = view.findViewById(R.id.fakeEdgeView);

        final Context context = getContext();

        int shadowColor = ContextCompat.getColor(context, R.color.darkGreyColor_shadow);
        // The shadow color is split into channels so that applyFade can rebuild it with its own
        // alpha. For example, 0xFF336699 gives red 0x33, green 0x66 and blue 0x99.
        colorRed = (shadowColor >> 16) & 0xFF;
        colorGreen = (shadowColor >> 8) & 0xFF;
        colorBlue = (shadowColor >> 0) & 0xFF;

        iconColorPressed = (ContextCompat.getColor(context, R.color.bottomBarTextIconColor_pressed));
        lightGreyColor = (ContextCompat.getColor(context, R.color.ultraLightGreyColor));

        waitingView = view.findViewById(R.id.waitingV);
        // Stays visible until onResult hides it, whether or not a cursor arrives.
        if (waitingView != null) waitingView.setVisibility(View.VISIBLE);

        pager = (ViewPager) view.findViewById(R.id.pager);

        shareButton = (TextView) view.findViewById(R.id.shareBtn2);
        shareButton.setOnClickListener(this);

        postcardButton = (TextView) view.findViewById(R.id.postcardBtn2);

        backButton = (TextView) view.findViewById(R.id.backBtn);

        backButton.setOnClickListener(new BackClickListener(this));

        // The initial background alpha is 127, about half opacity. That is higher than the 76 that
        // applyFade(0) would give.
        int color = Color.argb(Math.abs(127), colorRed, colorGreen, colorBlue);
        shareButton.setBackgroundColor(color);
        postcardButton.setBackgroundColor(color);
        backButton.setBackgroundColor(color);

        // The default text color is the theme color at fade 0. applyFade rebuilds this list
        // whenever the fade changes.
        ColorStateList csl = new ColorStateList(stateColors, new int[]{
                iconColorPressed,
                lightGreyColor,
                tintHelper.colorWithFade(0, true)});

        shareButton.setTextColor(csl);
        postcardButton.setTextColor(csl);
        backButton.setTextColor(csl);


        // The share and postcard buttons both route through onClick, which dispatches on the view
        // id.
        postcardButton.setOnClickListener(this);


        // The query runs in compute, and views are only touched in onPrepare and
        // onResult.
        AsyncRunner.execute(new BackgroundTask() {
            @Override
            public final void onPrepare() {
                if (waitingView != null) waitingView.setVisibility(View.VISIBLE);
            }

            @Override
            public final Object compute() throws Exception {
                return loadCursor();
            }

            // Checks isActivityGone between the slow steps so that a closed screen stops querying
            // early. Every failure ends in null.
            private Cursor loadCursor() {
                try {
                    SuggestionDao dao = SuggestionDao.getInstance(getContext());

                    // Created lazily on the background thread. onDestroyView clears it, so the
                    // next onViewCreated task creates a new one.
                    if (dataLoader == null) dataLoader = new PriceHelper(getContext());


                    Trip trip = Trip.getCurrent(dao);
                    if (isActivityGone()) return null;

                    TripMeta tripMeta = Subject.loadSubjectInfo(dao, subjectId);

                    // A blank filter key is replaced by a sort key chosen from whether the trip
                    // has dates and whether the subject is an event. The choice is written back to
                    // the field for later runs.
                    if (TextUtils2.isBlank(filterKey)) {
                        filterKey = TripHelper.getSortKey(trip.hasDates(), tripMeta.isEvent());
                    }

                    Date fromDate = null;
                    Date toDate = null;


                    // Dates apply only to the trip_dates and ac_date filters, in any case. Stored
                    // bounds default to -1 when absent. getDateRange turns them into a two-element
                    // array of from and to, and every other filter keeps both dates null.
                    if ("trip_dates".equalsIgnoreCase(filterKey)
                            || "ac_date".equalsIgnoreCase(filterKey)) {
                        long fromDateLong = session.getLong(getStartDateKey(), -1L);
                        long toDateLong = session.getLong(getEndDateKey(), -1L);

                        tripMeta.isEvent();
                        Date[] boundaries = TripHelper.getDateRange(fromDateLong, toDateLong, trip);
                        fromDate = boundaries[0];
                        toDate = boundaries[1];

                    }

                    if (isActivityGone()) return null;
                    // The tag comes from the session and defaults to -1. The category list is
                    // parsed from the stored string, or from an empty string when nothing is
                    // stored.
                    Cursor cursor = getDataSource().queryCursor(0, subjectId, tripMeta, trip.pk,
                            filterKey, fromDate, toDate, message, trip.dayNumber,
                            session.getInt(getTagKey(), -1), municipalityKey, true, true, getQueryExtra(),
                            TextUtils2.parseIntList(session.getString(getCategoryKey(), ""), (ArrayList) null), dao);

                    // If the screen closed during the query, no one else receives the cursor, so
                    // it is closed here.
                    if (isActivityGone()) {
                        if (cursor != null) cursor.close();
                        return null;
                    }
                    Cursor safeCursor = CommonUtils.prepareCursor(cursor);


                    return safeCursor;
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    return null;
                }
            }


            @Override
            public final void onResult(Object result) {
                Cursor cursor = (Cursor) result;
                getClass().getName();

                // A result arriving after the screen closed is discarded and its cursor closed.
                if (isActivityGone()) {
                    if (cursor != null) cursor.close();
                    return;
                }
                try {
                    // A null cursor, whether from an error or an early exit, leaves the pager
                    // empty with the spinner hidden.
                    if (cursor == null) {
                        if (waitingView != null) waitingView.setVisibility(View.GONE);
                        return;
                    }
                    // The adapter takes over the cursor and is released in onDestroy.
                    pagerAdapter =
                            new PoiPagerAdapter(cursor, takeFirstCurrentDay, mode, fromSuggestion, getChildFragmentManager());


                    pager.setAdapter(pagerAdapter);
                    // Jumps without animation. currentPage and settledPage are set to the same
                    // index so the scroll tracking starts from the shown page.
                    pager.setCurrentItem(initialPosition, false);

                    currentPage = initialPosition;
                    settledPage = initialPosition;

                    if (waitingView != null) {
                        waitingView.setVisibility(View.GONE);
                    }

                    // Removing before adding keeps the listener from being registered twice if a
                    // result is delivered again.
                    pager.removeOnPageChangeListener(pageListener);
                    pager.addOnPageChangeListener(pageListener);
                    // Subclasses decide whether to request a type 303 location once the pager is
                    // filled.
                    if (needsInitialLoad()) {
                        requestData(303, true, false);
                    }

                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }

            }
        });


    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Hides the spinner and drops the price helper with the view. The pager, the adapter and
        // the buttons are kept until onDestroy.
        if (waitingView != null) waitingView.setVisibility(View.GONE);

        if (dataLoader != null) {
            dataLoader.clear();
            dataLoader = null;
        }
    }


    protected abstract boolean needsInitialLoad();


    /**
     * The given id is not used. Any selection opens the voyage screen.
     */
    @Override
    public final void notifyItemSelected(int mPoiId) {

        ActivityNavigator.openVoyage(false, false, getActivity());

    }

    @Override
    public final void notifyUpdated() {

        // The parent fragment and the activity are told about the update first, and the pager is
        // dismissed last.
        if (getParentFragment() instanceof PoiRefreshListener) {
            ((PoiRefreshListener) getParentFragment()).onRefreshRequested();
        }

        if (getActivity() instanceof AddItemCallback) {
            ((AddItemCallback) getActivity()).notifyUpdated();
        }

        dismissSelf();
    }


    @Override
    public final String getCurrentSubjectKey() {
        // With subject class com.example.Foo and app name App, this gives
        // "KY_CURRENT_SUBJECT_com.example.Foo_App". The position and tag keys follow the same
        // pattern, so they are shared by all subjects of one class.
        return "KY_CURRENT_SUBJECT_" + getSubjectClass().getName()
                + "_" + AppSettings2.getInstance(getContext()).appName;
    }

    protected abstract Class<?> getSubjectClass();

    public String getStartDateKey() {
        // With subject id 7 this gives "optComp_new_startdate_com.example.Foo_7_App". The start
        // date, end date, category and municipality keys include the subject id, so each subject
        // keeps its own values.
        return "optComp_new_startdate_" + getSubjectClass().getName() + "_" + subjectId
                + "_" + AppSettings2.getInstance(getContext()).appName;
    }

    public String getEndDateKey() {
        return "optComp_new_enddate_" + getSubjectClass().getName() + "_" +
                subjectId + "_" + AppSettings2.getInstance(getContext()).appName;
    }

    @Override
    public String getCategoryKey() {
        return "current_category_key_" + getSubjectClass().getName() +
                "_" + subjectId + "_" + AppSettings2.getInstance(getContext()).appName;
    }

    @Override
    public String getPositionKey() {
        return "CURRENT_POSITION_POI_" + getSubjectClass().getName() +
                "_" + AppSettings2.getInstance(getContext()).appName;
    }

    public String getTagKey() {
        return "KY_KEY_TAG_" + getSubjectClass().getName() +
                "_" + AppSettings2.getInstance(getContext()).appName;
    }

    @Override
    public final String getMunicipalityKey() {
        return "current_municipality_key_" + getSubjectClass().getName() +
                "_" + subjectId + "_" + AppSettings2.getInstance(getContext()).appName;
    }

    @Override
    public final void onOptionSelected(int fid) {
        // The share dialog's option applies to the POI on the page currently shown, and is ignored
        // if that page has no Poi yet.
        PoiPageHost item = currentPoi();
        if (item == null) return;

        Poi poi = item.getPoi();
        if (poi == null) {
            return;
        }

        PoiDetailHelper.handleShareAction((BaseMtripActivity) getActivity(), this, poi, fid);
    }

    @Override
    public final void notifyClosed() {
    }

    @Override
    public final void onTransitionStarted(MotionLayout panel, int startId, int endId) {
        // Each panel's tag must hold its page position as an Integer; a missing tag fails on
        // unboxing. Panels on pages other than the current one never change the fade.
        int pos = (int) panel.getTag(R.string.view_position_key);
        if (!isCurrentPage(pos)) return;
        applyFade(panel.getProgress());
    }

    @Override
    public final void onTransitionChange(MotionLayout panel, int startId, int endId, float slideOffset) {
        int pos = (int) panel.getTag(R.string.view_position_key);
        if (!isCurrentPage(pos)) return;
        // During the transition the reported offset is used. At start and completion the panel's
        // own progress is read instead.
        applyFade(slideOffset);
    }

    @Override
    public final void onTransitionCompleted(MotionLayout panel, int currentId) {
        int pos = (int) panel.getTag(R.string.view_position_key);
        if (!isCurrentPage(pos)) return;
        applyFade(panel.getProgress());
    }

    @Override
    public final void onTransitionTrigger(MotionLayout panel, int triggerId, boolean positive, float progress) {
    }

    private boolean isCurrentPage(int position) {
        final ViewPager pager = this.pager;
        // False once onDestroy has cleared the pager, so late transition callbacks do nothing.
        return pager != null && pager.getCurrentItem() == position;
    }

    protected final boolean isMapMode() {
        return mapMode;
    }


    private void applyFade(float fade) {
        // The edge view's alpha follows the fade directly, with fade expected between 0 and 1.
        fakeEdgeView.setAlpha(fade);
        tintHelper.setBackgroundFade(fade, bannerView);
        int backgroundColor = tintHelper.colorWithFade(fade, true);
        ColorStateList csl = new ColorStateList(stateColors, new int[]{
                iconColorPressed,
                lightGreyColor,
                backgroundColor});

        shareButton.setTextColor(csl);
        postcardButton.setTextColor(csl);
        backButton.setTextColor(csl);


        // The background alpha falls linearly as the fade rises. Fade 0 gives 0.3 × 255 = 76, fade
        // 0.5 gives 38, and fade 1 or more gives 0, with clamping stopping it going below zero.
        float effectiveFade = Math.max(0f, ((1.0f * 0.3f) - (0.3f * fade)));
        int color = Color.argb((int) (effectiveFade * 255), colorRed, colorGreen, colorBlue);
        shareButton.setBackgroundColor(color);
        postcardButton.setBackgroundColor(color);
        backButton.setBackgroundColor(color);
    }

    protected final void showIfCurrent(int position) {
        if (!isCurrentPage(position)) return;
        // Forces the fully faded look: transparent button backgrounds and the theme color at fade
        // 1.
        applyFade(1);
    }

    protected final void fadeIfCurrent(float slideOffset, int position) {
        if (!isCurrentPage(position)) return;
        applyFade(slideOffset);
    }

    /**
     * Passed through to queryCursor. Subclasses can override this default of null to add their own
     * filter data.
     */
    public Object getQueryExtra() {
        return null;
    }


    /**
     * Builds one page fragment per cursor row, choosing the page type from the row.
     */
    static final class PoiPagerAdapter extends CursorPagerAdapter {

        private final boolean takeFirstCurrentDay;
        private final int mode;
        private final boolean fromSuggestion;


        public PoiPagerAdapter(Cursor cursor, boolean takeFirstCurrentDay, int mode,
                               boolean fromSuggestion, FragmentManager fm) {
            super(fm, cursor);
            this.takeFirstCurrentDay = takeFirstCurrentDay;
            this.mode = mode;
            this.fromSuggestion = fromSuggestion;
        }

        @Override
        public final androidx.fragment.app.Fragment createFragment(Cursor cursor) {

            // Rows whose ZTYPE equals "tour" in any case open TourDetailFragment. Every other row
            // opens PoiFragment, including rows from cursors without a ZTYPE column.
            int id = cursor.getInt(0);

            int indexType = cursor.getColumnIndex("ZTYPE");

            if (indexType != -1) {
                String type = cursor.getString(indexType);
                if ("tour".equalsIgnoreCase(type)) {
                    // The row's cursor position is handed to the page along with the id and mode.
                    return TourDetailFragment.newInstance(id, mode, cursor.getPosition());
                }
            }

            cursor.getColumnIndex("ZVISIT_ZPERIODTYPE");

            return PoiFragment.newInstance(id, mode, fromSuggestion, cursor.getPosition());
        }

    }

    /**
     * Holds its page only weakly, so messages that arrive after the page was collected are
     * dropped. The no-argument Handler constructor binds to the constructing thread's Looper, so
     * it must be created on a thread that has one.
     */
    public static final class WeakPoiHandler extends Handler {
        private final WeakReference<PoiPageHost> itemRef;

        WeakPoiHandler(PoiPageHost item) {
            this.itemRef = new WeakReference<>(item);
        }

        @Override
        public final void handleMessage(Message msg) {
            PoiPageHost item = itemRef.get();
            if (item != null) item.onPageMessage(msg);
        }
    }

    /**
     * Every page in this pager implements this contract. getPoi may return null until the page has
     * loaded, and usesFade with getFadeProgress set the look applied in onPageSelected.
     */
    public interface PoiPageHost {
        Poi getPoi();

        boolean usesFade();

        float getFadeProgress();

        void onPageMessage(Message msg);
    }

}
