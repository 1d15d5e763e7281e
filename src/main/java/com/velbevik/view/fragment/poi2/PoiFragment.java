/*
 * Shows the detail screen for one place record read from the local database, and lets the user
 * mark it as a favourite or add it to or remove it from the current trip. loadItem starts a
 * background ProgressTask that loads the Poi and publishes numbered action codes with their data.
 * applyProgressValues receives each code on the UI thread and updates the matching views. On
 * success a second task from startDayStatusLoad replaces loadTask and publishes closed-day status,
 * related places and coupon places. Trip changes go through checkTripAddPermission, whose
 * background resolveAddToTrip returns a status code that picks a dialog or navigation. Views bound
 * in bindViews are released in onDestroy, so the async callbacks check isActivityGone and null
 * fields first.
 */
package com.velbevik.view.fragment.poi2;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.TourQueries;
import com.velbevik.poi.PeriodTypeQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.SafetyScoreQueries;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.holder.SessionHolder;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.ViewUtils;
import com.velbevik.model.ScreenOrigin;
import com.velbevik.model.TimeSlot;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PoiButtonIconTextViewToggle;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.items.BorderItemCardView;
import com.velbevik.view.component.list.LinearListView;
import com.velbevik.view.fragment.dialog.AddToTripDialog;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.UserMessageDialog;
import com.velbevik.view.fragment.dialog.ValueChangeListener;
import com.velbevik.view.fragment.picker.TripDialog;
import com.velbevik.view.fragment.poi.ItineraryDateDialog;
import com.velbevik.view.fragment.poi.PoiDetailHelper;
import com.velbevik.view.fragment.poidetail.review.ContactClickListener;
import com.velbevik.view.fragment.poidetail.review.ReviewInclude;
import com.velbevik.view.fragment.poidetail.review.YelpRatingHolder;
import com.velbevik.view.item.Callback;
import com.velbevik.view.poi.BrowseResultPoiGeofenceActivity;
import com.velbevik.view.task.ProgressTask;
import com.velbevik.view.trip.TripActivity;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class PoiFragment extends PoiDetailFragment implements DateSelectionDialog.ActionListener, UserMessageDialog.UserMessageListener, ValueChangeListener, AddToTripDialog.TripSelectionListener {
    TextView acPriceTV;
    PoiButtonIconTextViewToggle isFavoriteTB2;
    PoiButtonIconTextViewToggle isInTripTB2;
    private View locateOnMapBtn;
    TextView openingHoursTV;
    TextView priceTV;
    TextView closeOnDateTV;
    BorderItemCardView closeOnDateBKGLL;
    View sourceLL;
    View openingHoursLL;
    ViewGroup poiCouponRow;
    View poiRelatedRow;
    RatingTextView ratingBarTB;
    /**
     * Built in bindViews around the root view. Action 1110 switches its call, website and mail
     * buttons. onDestroy clears its views before dropping the reference.
     */
    ContactClickListener visitInPersonTools;
    TextView reportErrorBtn;
    private View routeBtn;
    /**
     * Holds one result helper at a time: a ReviewInclude after action 113 or a YelpRatingHolder
     * after action 1133244. When the other kind is needed, the current one gets onComplete before
     * it is replaced; onDestroy completes it too.
     */
    Callback info;
    View openningHoursInc;
    View skipLineInc;
    TextView sourceTV;
    TextView locationNameTV;
    TextView vDetailsTV;
    View transportInfoLL;
    TextView transportInfoTV;
    private TextView bookInfoBtn;
    TextView visitCallTitleTV;
    TextView visitEmailTitleTV;
    TextView visitWebsiteTitleTV;
    /**
     * Set by loadItem once the short description is known and read by hasAdditionalInfo, so its
     * answer can change after loading.
     */
    private boolean showedDescription;
    /**
     * Set by loadItem from getDescriptionText; it counts toward hasAdditionalInfo like
     * showedDescription.
     */
    private boolean showedMoreDetailsButton;
    LinearListView poiLV;
    LinearListView poiLVCoupon;
    View bookNowMore;
    View bookingInc;
    View bookingInfo;
    TextView poiCategoryTV;
    TextView contactInfo;
    View contactInfoInc;
    View priceLL;
    TextView couponSubjectNameTV;
    View editPoiInc;
    View perNightLL;

    /**
     * Packs the launch values into the fragment arguments. "period" is always 0 here, so onCreate
     * sets period to 0 for fragments made this way. "IS_FROM_SUGGES" is read later by
     * resolveAddToTrip, where true forces the favourite path.
     */
    public static PoiFragment newInstance(int index, int dialogMode, boolean fromSuggestion, int selectedPos) {
        PoiFragment poiViewFragment = new PoiFragment();
        Bundle args = new Bundle();
        args.putInt("num", index);
        args.putInt("period", 0);
        args.putInt("mode_poi_dialog", dialogMode);
        args.putBoolean("IS_FROM_SUGGES", fromSuggestion);
        args.putInt("position", selectedPos);
        poiViewFragment.setArguments(args);
        return poiViewFragment;
    }

    @Override
    public final Poi getPoi() {
        return super.getPoi();
    }

    @Override
    public final void onMessageSent(String errorMsg, int comment) {
        // Forwards the report text and the int from the message dialog to PoiDetailHelper,
        // together with the place currently shown.
        PoiDetailHelper.sendPoiReport(this, this.item, errorMsg, comment);
    }

    @Override
    public final void onValueChanged(int click, int editType) {
        // Passes the menu choice and edit type straight to PoiDetailHelper, which acts on the
        // current item.
        PoiDetailHelper.handleMenuItem(this, this.item, click, editType);
    }

    @Override
    public final void onDatesSelected(int requestCode, int value, int position) {
        // Callback of the date dialog opened for status 144. The host activity must be a
        // BaseMtripActivity, because the result is cast before the async task runs.
        ViewUtils.runBooleanTaskAsync((BaseMtripActivity) getActivity(), requestCode, value, position);
    }

    @Override
    public final void logError(int type, String errorMsg, Object exception) {
        if (type == 4223) {
            refreshTripToggle();
            return;
        }
        if (type == 39) {
            checkTripAddPermission();
            return;
        }
        if (type == 42) {
            Trip trip = Trip.getCurrent(SuggestionDao.getInstance(getContext()));
            // Uses the trip's own current day and period rather than a picked day. Clearing the
            // Trip cache on success makes the next Trip.getCurrent reload, so the refreshed toggle
            // sees the new visit.
            if (TripVisitDao.appendVisit(this.item.id, trip.dayNumber, trip.period, trip.pk, true, SuggestionDao.getInstance(getContext()))) {
                Trip.clearCache();
                refreshTripToggle();
            }
            return;
        }
        if (type == 45) {
            // The toast is shown even if the views are already gone; resetViews only runs while
            // the activity is alive and the trip toggle is still bound.
            TripHelper.showShortToastRes(R.string.Added_to_your_itinerary, getActivity());
            if (isActivityGone() || this.isInTripTB2 == null) {
                return;
            }
            resetViews();
        } else {
            super.logError(type, errorMsg, exception);
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.guide_html_poi_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        // Without arguments period falls back to 1. Fragments from newInstance always carry
        // "period" 0.
        int jumpPeriodIndex = extras != null ? extras.getInt("period") : 1;
        this.period = jumpPeriodIndex;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ContactClickListener contactTools = this.visitInPersonTools;
        if (contactTools != null) {
            contactTools.clearViews();
            this.visitInPersonTools = null;
        }
        Callback callback = this.info;
        if (callback != null) {
            callback.onComplete();
            this.info = null;
        }
        this.openingHoursLL = null;
        this.poiCouponRow = null;
        this.poiRelatedRow = null;
        this.sourceTV = null;
        this.bookNowMore = null;
        this.sourceLL = null;
        this.transportInfoLL = null;
        this.priceLL = null;
        this.contactInfoInc = null;
        this.locateOnMapBtn = null;
        this.routeBtn = null;
        this.reportErrorBtn = null;
        this.vDetailsTV = null;
        this.bookingInc = null;
        this.bookingInfo = null;
        this.editPoiInc = null;
        this.locationNameTV = null;
        this.poiCategoryTV = null;
        this.ratingBarTB = null;
        this.isFavoriteTB2 = null;
        this.acPriceTV = null;
        this.transportInfoTV = null;
        this.contactInfo = null;
        this.openingHoursTV = null;
        this.priceTV = null;
        this.perNightLL = null;
        this.closeOnDateTV = null;
        this.closeOnDateBKGLL = null;
        PoiButtonIconTextViewToggle toggle = this.isInTripTB2;
        if (toggle != null) {
            toggle.clearViews();
            this.isInTripTB2 = null;
        }
        this.skipLineInc = null;
        LinearListView relatedList = this.poiLV;
        if (relatedList != null) {
            relatedList.removeAllViews();
            this.poiLV = null;
        }
        LinearListView couponList = this.poiLVCoupon;
        if (couponList != null) {
            couponList.removeAllViews();
            this.poiLVCoupon = null;
        }
        this.couponSubjectNameTV = null;
        this.openningHoursInc = null;
        this.bookInfoBtn = null;
        this.visitCallTitleTV = null;
        this.visitEmailTitleTV = null;
        this.visitWebsiteTitleTV = null;
    }

    @Override
    protected final void bindViews(View view, int layMode) {
        super.bindViews(view, layMode);
        Context appCtx = view.getContext();
        this.closeOnDateBKGLL = (BorderItemCardView) view.findViewById(R.id.closeOnDateBKGLL);
        this.closeOnDateBKGLL.setVisibility(View.GONE);
        this.closeOnDateTV = (TextView) view.findViewById(R.id.closeOnDateTV);
        this.sourceLL = view.findViewById(R.id.sourceLL);
        this.sourceLL.setVisibility(View.GONE);
        this.sourceTV = (TextView) view.findViewById(R.id.sourceTV);
        // Cached from the app locale when the views are bound, not on each load.
        this.language = AppSettings.getInstance(appCtx).locale.getLanguage();
        this.poiCategoryTV = (TextView) view.findViewById(R.id.categoryTV);
        this.ratingBarTB = (RatingTextView) view.findViewById(R.id.ratingBarTV);
        this.isFavoriteTB2 = (PoiButtonIconTextViewToggle) view.findViewById(R.id.isFavoriteTB2);
        this.isFavoriteTB2.setVisibility(View.VISIBLE);
        this.locationNameTV = (TextView) view.findViewById(R.id.titlePoiTV);
        this.vDetailsTV = (TextView) view.findViewById(R.id.translationTitleParagraphTV);
        this.bookingInc = view.findViewById(R.id.bookingInc);
        this.bookingInc.setVisibility(View.GONE);
        this.bookingInfo = view.findViewById(R.id.bookingInfo);
        this.bookingInfo.setVisibility(View.GONE);
        this.bookInfoBtn = (TextView) this.bookingInfo.findViewById(R.id.bookInfoBtn);
        this.bookInfoBtn.setOnClickListener(this);
        this.openingHoursTV = (TextView) view.findViewById(R.id.openingHoursTV);
        this.openingHoursLL = view.findViewById(R.id.openingHoursLL);
        this.openingHoursLL.setVisibility(View.GONE);
        this.priceTV = (TextView) view.findViewById(R.id.priceTV);
        this.priceLL = view.findViewById(R.id.priceLL);
        this.priceLL.setVisibility(View.GONE);
        this.openningHoursInc = view.findViewById(R.id.openningHoursInc);
        this.openningHoursInc.setVisibility(View.GONE);
        this.editPoiInc = view.findViewById(R.id.editPoiInc);
        // INVISIBLE keeps the edit block's layout space. Action 1110 later sets it to VISIBLE or
        // GONE.
        this.editPoiInc.setVisibility(View.INVISIBLE);
        this.isFavoriteTB2.setTexts(getString(R.string.Favorites), " . ", " , ");
        this.isFavoriteTB2.setChecked(false);
        this.isFavoriteTB2.setOnClickListener(this);
        this.isInTripTB2 = (PoiButtonIconTextViewToggle) view.findViewById(R.id.isInTripTB2);
        this.isInTripTB2.setTexts(getString(R.string.Itinerary), " ; ", " + ");
        this.isInTripTB2.setChecked(false);
        this.isInTripTB2.setOnClickListener(this);
        this.locateOnMapBtn = view.findViewById(R.id.locateOnMapBtn);
        this.locateOnMapBtn.setOnClickListener(this);
        this.routeBtn = view.findViewById(R.id.routeBtn);
        this.routeBtn.setOnClickListener(this);
        view.findViewById(R.id.editPoiBtn).setOnClickListener(this);
        this.transportInfoTV = (TextView) view.findViewById(R.id.transportInfoTV);
        this.transportInfoLL = view.findViewById(R.id.transportInfoLL);
        this.transportInfoLL.setVisibility(View.GONE);
        this.contactInfo = (TextView) view.findViewById(R.id.contactInfo);
        this.contactInfoInc = view.findViewById(R.id.contactInfoInc);
        this.contactInfoInc.setVisibility(View.GONE);
        this.visitInPersonTools = new ContactClickListener(view, this);
        this.acPriceTV = (TextView) view.findViewById(R.id.hotelPriceTV);
        this.perNightLL = view.findViewById(R.id.perNightLL);
        this.reportErrorBtn = (TextView) view.findViewById(R.id.reportErrorBtn);
        this.reportErrorBtn.setVisibility(View.GONE);
        this.reportErrorBtn.setOnClickListener(this);
        view.findViewById(R.id.bookNowBarBtn).setOnClickListener(this);
        this.bookNowMore = view.findViewById(R.id.bookNowBarBtn2);
        this.bookNowMore.setVisibility(View.GONE);
        this.bookNowMore.setOnClickListener(this);
        this.skipLineInc = view.findViewById(R.id.skipLineInc);
        this.poiRelatedRow = view.findViewById(R.id.poiRelatedRow);
        this.poiRelatedRow.setVisibility(View.GONE);
        this.poiCouponRow = (ViewGroup) view.findViewById(R.id.poiCouponRow);
        this.poiLV = (LinearListView) view.findViewById(R.id.poiLV);
        this.poiLV.setVisibility(View.GONE);
        this.poiCouponRow.setVisibility(View.GONE);
        this.couponSubjectNameTV = (TextView) view.findViewById(R.id.couponSubjectNameTV);
        this.poiLVCoupon = (LinearListView) view.findViewById(R.id.poiLVCoupon);
        this.poiLVCoupon.setVisibility(View.GONE);

        // This is the one lookup in bindViews guarded against null. The skip-line button gets its
        // own TapListener instead of this fragment's onClick.
        if (this.skipLineInc != null) {
            this.skipLineInc.findViewById(R.id.skipLineBtn).setOnClickListener(new TapListener(this));
            this.skipLineInc.setVisibility(View.GONE);
        }
        this.visitCallTitleTV = (TextView) view.findViewById(R.id.visitCallTitleTV);
        this.visitEmailTitleTV = (TextView) view.findViewById(R.id.visitEmailTitleTV);
        this.visitWebsiteTitleTV = (TextView) view.findViewById(R.id.visitWebsiteTitleTV);
    }

    @Override
    protected final boolean hasAdditionalInfo() {
        return this.item != null && (this.item.isInBounds() || this.showedDescription || this.showedMoreDetailsButton || !TextUtils2.isBlank(this.item.phone) || (this.item.email != null && this.item.email.length() > 3) || !TextUtils2.isBlank(this.item.getDescription()) || !TextUtils2.isBlank(this.item.cachedSummary) || (!this.isLoaded && CommonUtils.isUrl(this.item.homepage)));
    }

    @Override
    protected final void onVisibilityChanged(boolean visible) {
        // Re-enables the trip toggle that onResetHook disabled, and checks it according to the
        // visible flag from the superclass.
        super.onVisibilityChanged(visible);
        if (!isActivityGone() && this.isInTripTB2 != null) {
            this.isInTripTB2.setEnabled(true);
            this.isInTripTB2.setChecked(visible);
        }
    }

    @Override
    protected final void onResetHook() {
        // Keeps the trip toggle disabled until onVisibilityChanged or a click result enables it
        // again.
        super.onResetHook();
        if (!isActivityGone() && this.isInTripTB2 != null) {
            this.isInTripTB2.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        try {
            switch (view.getId()) {
                case R.id.isFavoriteTB2:
                    AsyncRunner.execute(new BackgroundTask() {

                        @Override
                        public Object compute() throws Exception {
                            // Runs on the background thread. The in-memory favourite flag changes
                            // only when the database write reports success, so the toggle later
                            // reflects the stored state.
                            boolean newState = !PoiFragment.this.item.favorite;
                            if (Poi.setFavorite(SuggestionDao.getInstance(PoiFragment.this.getContext()), newState, PoiFragment.this.item.id)) {
                                PoiFragment.this.item.favorite = newState;
                            }
                            return null;
                        }

                        @Override
                        public void onPrepare() {
                            // Disabling the toggle while the write runs stops a second tap from
                            // starting another toggle. The finally block below enables it again.
                            PoiFragment.this.isFavoriteTB2.setEnabled(false);
                        }

                        @Override
                        public void onResult(Object obj) {
                            if (!PoiFragment.this.isActivityGone()) {
                                try {
                                    PoiFragment.this.isFavoriteTB2.setChecked(PoiFragment.this.item.favorite);
                                    // Logs the analytics event only when the place became a
                                    // favourite and has a positive mtripId.
                                    if (PoiFragment.this.item.favorite && PoiFragment.this.item.mtripId > 0) {
                                        AnalyticsHelper.logEvent2(PoiFragment.this.getContext(), "create_item", new BundleBuilder().putString("content_type", "favorite").putInt("item_id", PoiFragment.this.item.mtripId).putString("item_name", PoiFragment.this.item.name).bundle);
                                    }
                                } catch (Exception e) {
                                    ExceptionReporter.logException(e, false);
                                } finally {
                                    if (PoiFragment.this.isFavoriteTB2 != null) {
                                        PoiFragment.this.isFavoriteTB2.setEnabled(true);
                                    }
                                }
                            }
                        }
                    });
                    return;
                case R.id.isInTripTB2:
                    // Reads the current saved state first, then hands the real add or remove to
                    // checkTripAddPermission. If compute returns null, onResult skips both the
                    // re-enable and the permission check.
                    AsyncRunner.execute(new BackgroundTask() {

                        @Override
                        public void onResult(Object obj) {
                            Boolean isInTrip = (Boolean) obj;
                            if (!PoiFragment.this.isActivityGone() && isInTrip != null) {
                                if (PoiFragment.this.isInTripTB2 != null) {
                                    PoiFragment.this.isInTripTB2.setEnabled(true);
                                    // Through setToggleState, the toggle shows the saved state
                                    // only in dialog mode 21000; otherwise it is unchecked.
                                    setToggleState(PoiFragment.this.isInTripTB2, isInTrip.booleanValue());
                                }
                                PoiFragment.this.checkTripAddPermission();
                            }
                        }

                        @Override
                        public void onPrepare() {
                            if (PoiFragment.this.isInTripTB2 != null) {
                                PoiFragment.this.isInTripTB2.setEnabled(false);
                            }
                        }

                        @Override
                        public Object compute() throws Exception {
                            return PoiFragment.this.isSavedItem();
                        }
                    });
                    return;
                default:
                    super.onClick(view);
                    return;
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Applies the trip state to the toggle; outside dialog mode 21000 it stays unchecked.
     *
     * @param toggle        , Button to be toggled
     * @param selectedState , Toggle Button State
     */
    private void setToggleState(PoiButtonIconTextViewToggle toggle, boolean selectedState) {
        // Called from the trip-toggle click result and from progress action 110, so both paths
        // follow the same dialog-mode rule.
        if (dialogMode == 21000) {
            toggle.setChecked(selectedState);
        } else {
            toggle.setChecked(false);
        }
    }

    @Override
    public final void loadItem(final int index) {
        this.loadTask = new ProgressTask() {
            @Override
            public Object doInBackground() {
                try {
                    if (PoiFragment.this.isActivityGone() || this.future.isCancelled()) {
                        return Boolean.FALSE;
                    }
                    SuggestionDao db = SuggestionDao.getInstance(PoiFragment.this.getContext());
                    Context ctx = PoiFragment.this.getContext();
                    AppSettings2.init(ctx);
                    // Replaces the fragment's item from the background thread. A missing item or a
                    // subjectId of zero or less ends the load with FALSE, so the second stage
                    // never starts.
                    PoiFragment.this.item = Poi.loadPoi(index, PoiFragment.this.period, db);
                    if (PoiFragment.this.item == null || PoiFragment.this.item.subjectId <= 0 || PoiFragment.this.isActivityGone() || this.future.isCancelled()) {
                        return Boolean.FALSE;
                    }
                    // The inherited helper builds the whole argument array, including its action
                    // code.
                    publishProgress(PoiFragment.this.buildFirstRowArgs());
                    if (PoiFragment.this.isActivityGone() || this.future.isCancelled()) {
                        return Boolean.FALSE;
                    }
                    publishProgress(1116, PoiFragment.this.item.hasTourPass);
                    if (PoiFragment.this.item.showRating) {
                        // Action 1112 reads the rating from the item itself. The empty string is
                        // there because applyProgressValues ignores arrays shorter than two.
                        publishProgress(1112, "");
                    }
                    publishProgress(113, PoiFragment.this.item.hasReview);
                    // mapReady and isLoaded must be set before action 1110 is published,
                    // because its UI handler reads isLoaded to show the booking include and to
                    // hide the website button.
                    PoiFragment.this.mapReady = PoiFragment.this.item.isInBounds();
                    // A positive booking id marks the item as booked. This flag decides whether
                    // the booking include and "book now" show and whether the website button is
                    // hidden.
                    PoiFragment.this.isLoaded = PoiFragment.this.item.bookingId > 0;
                    // Example: bookingId 5 with a blank booking URL makes isLoaded true and skips
                    // action 1114, so bookingInfo stays GONE from bindViews. With bookingId 0, the
                    // block shows whenever hasBookingInfo is set or a URL exists.
                    if (!PoiFragment.this.isLoaded || !TextUtils2.isBlank(PoiFragment.this.item.bookingUrl)) {
                        publishProgress(1114, Boolean.valueOf(PoiFragment.this.item.hasBookingInfo || !TextUtils2.isBlank(PoiFragment.this.item.bookingUrl)));
                    }
                    if (PoiFragment.this.isActivityGone() || this.future.isCancelled()) {
                        return Boolean.FALSE;
                    }
                    publishProgress(1110, PoiFragment.this.item);

                    if (PoiFragment.this.isActivityGone() || this.future.isCancelled()) {
                        return Boolean.FALSE;
                    }
                    // The trip toggle is enabled only when the item is available to the logged-in
                    // user and has a valid period. The toggle's checked state (110) is published
                    // only in that case.
                    boolean showDistance = PoiFragment.this.item.isAvailableFor(AppSettings.getShareId(ctx)) && PoiFragment.this.item.hasValidPeriod;
                    // Action 1115 calls setEnabledState on the trip toggle with this flag. When it
                    // is false, action 110 is not sent, so the toggle keeps its unchecked state
                    // from bindViews.
                    publishProgress(1115, showDistance);

                    if (showDistance) {
                        publishProgress(110, PoiFragment.this.item.usedInTrip);
                    }

                    if (PoiFragment.this.isActivityGone() || this.future.isCancelled()) {
                        return Boolean.FALSE;
                    }

                    publishProgress(PoiFragment.this.buildPlainDescription(this));

                    // The closed flag goes to setNearByVisible only outside TripActivity and
                    // outside dialog mode 141000.
                    if (!(PoiFragment.this.getActivity() instanceof TripActivity) && PoiFragment.this.dialogMode != 141000) {
                        publishProgress(114, PoiFragment.this.item.closed);
                    }

                    // Looks up the safety score nearest to the item's coordinates;
                    // updateSafetyScore shows it through action 117.
                    publishProgress(117, SafetyScoreQueries.findNearestScore(PoiFragment.this.item.getLatitude(), PoiFragment.this.item.getLongitude(), db));

                    publishProgress(PoiFragment.this.buildAddressArgs());

                    String summary = PoiFragment.this.item.cachedSummary;
                    if (PoiFragment.this.isActivityGone() || this.future.isCancelled()) {
                        return Boolean.FALSE;
                    }
                    // The summary HTML becomes styled text for the transport section. A blank
                    // summary sends an empty string, which makes the 116 handler hide that
                    // section.
                    publishProgress(116, !TextUtils2.isBlank(summary) ? CommonUtils.fromHtmlWithTabs(summary, false, null) : "");

                    if (PoiFragment.this.isActivityGone() || this.future.isCancelled()) {
                        return Boolean.FALSE;
                    }
                    final String shortDescription = PoiFragment.this.item.getShortDescription(SuggestionDao.getInstance(PoiFragment.this.getContext()));
                    final String redeemText = PoiFragment.this.getDescriptionText();

                    // These flags are set before publishing so hasAdditionalInfo sees the description
                    // and redeem text even if later steps fail.
                    PoiFragment.this.showedDescription = !TextUtils2.isBlank(shortDescription);
                    PoiFragment.this.showedMoreDetailsButton = !TextUtils2.isBlank(redeemText);
                    // Action 7 puts the first string (short description) in the opening-hours row
                    // and the second (description text) in the price row.
                    publishProgress(7, shortDescription, redeemText);

                    if (PoiFragment.this.isActivityGone() || this.future.isCancelled()) {
                        return Boolean.FALSE;
                    }

                    // Action 119 shows the formatted price list in the per-night row; a blank
                    // string hides it.
                    publishProgress(119, PoiFragment.this.item.formatPriceList(PoiFragment.this.getPriceHelper(), db));

                    if (PoiFragment.this.isActivityGone() || this.future.isCancelled()) {
                        return Boolean.FALSE;
                    }
                    // The source names map for the item's mtripId becomes links in the source row;
                    // an empty map keeps that row hidden.
                    publishProgress(120, Poi.loadSourceNames(PoiFragment.this.item.mtripId, db));
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return Boolean.TRUE;
            }

            @Override
            public void onProgressUpdate(Object[] values) {
                if (this.future.isCancelled()) {
                    return;
                }
                PoiFragment.applyProgressValues(PoiFragment.this, values, index);
            }

            @Override
            public void onPostExecute(Object result) {
                // canShowPicture is true from onPreExecute until here. The second stage sets it
                // true again while it runs.
                Boolean success = (Boolean) result;
                PoiFragment.this.canShowPicture = false;
                if (!PoiFragment.this.isActivityGone() && !this.future.isCancelled() && success != null && success.booleanValue()) {
                    // Starts the day-status stage, which replaces loadTask. Cancelling loadTask
                    // from this point stops the second stage, not this one.
                    PoiFragment.startDayStatusLoad(PoiFragment.this, index);
                    if (PoiFragment.this.routeBtn != null) {
                        // mapReady was set from isInBounds during loading. Items outside the
                        // bounds lose the route and map buttons.
                        if (PoiFragment.this.mapReady) {
                            PoiFragment.this.routeBtn.setEnabled(true);
                            PoiFragment.this.routeBtn.setVisibility(View.VISIBLE);
                        } else {
                            PoiFragment.this.routeBtn.setVisibility(View.GONE);
                        }
                    }

                    if (PoiFragment.this.locateOnMapBtn != null) {
                        if (PoiFragment.this.mapReady) {
                            PoiFragment.this.locateOnMapBtn.setVisibility(View.VISIBLE);
                            PoiFragment.this.locateOnMapBtn.setEnabled(true);
                        } else {
                            PoiFragment.this.locateOnMapBtn.setVisibility(View.GONE);
                        }
                    }

                    PoiFragment.this.updateAddressContact();
                    PoiFragment.this.clearSelectedPosition();
                }
            }

            @Override
            public void onPreExecute() {
                PoiFragment.this.canShowPicture = true;
            }
        };
        this.loadTask.execute(new Void[0]);
    }

    /**
     * Second loading stage, static and bound to the given fragment. It publishes the closed-today
     * or closed-tomorrow banner (1119), related places in the same city (1117) and coupon places
     * (121212), then asks for data with request 303. It always returns FALSE, which onPostExecute
     * ignores.
     */
    static void startDayStatusLoad(final PoiFragment fragment, final int index) {
        fragment.loadTask = new ProgressTask() {
            @Override
            public void onPreExecute() {
                fragment.canShowPicture = true;
            }

            @Override
            public Object doInBackground() {
                try {
                    if (fragment.isActivityGone() || this.future.isCancelled()) {
                        return Boolean.FALSE;
                    }
                    Calendar poiTime = Calendar.getInstance();
                    SuggestionDao db = SuggestionDao.getInstance(fragment.getContext());
                    // Checks the item against the current date and time first. Only when it is
                    // open now does it check the same time one day later.
                    if (!fragment.item.isAllowed(poiTime.getTime(), db)) {
                        if (fragment.isActivityGone() || this.future.isCancelled()) {
                            return Boolean.FALSE;
                        }
                        publishProgress(1119, Boolean.TRUE, Integer.valueOf(ContextCompat.getColor(fragment.getContext(), R.color.closedTodayColor)), fragment.getString(R.string.___CLOSED_TODAY));
                    } else {
                        if (fragment.isActivityGone() || this.future.isCancelled()) {
                            return Boolean.FALSE;
                        }
                        // Calendar field 5 is DATE, so this moves exactly one day ahead. Example:
                        // 23:30 Monday becomes 23:30 Tuesday.
                        poiTime.add(5, 1);
                        if (!fragment.item.isAllowed(poiTime.getTime(), db)) {
                            if (fragment.isActivityGone() || this.future.isCancelled()) {
                                return Boolean.FALSE;
                            }
                            publishProgress(1119, Boolean.TRUE, Integer.valueOf(ContextCompat.getColor(fragment.getContext(), R.color.closedTomorrowColor)), fragment.getString(R.string.___CLOSED_TOMORROW));
                        } else {
                            if (fragment.isActivityGone() || this.future.isCancelled()) {
                                return Boolean.FALSE;
                            }
                            // FALSE, -1 and null make the 1119 handler hide the closed banner and
                            // leave its color and text unchanged.
                            publishProgress(1119, Boolean.FALSE, -1, null);
                        }
                    }
                    if (fragment.isActivityGone() || this.future.isCancelled()) {
                        return Boolean.FALSE;
                    }
                    publishProgress(1117, Poi.listRelatedPoisInCity(fragment.item.mtripId, fragment.item.cityId2, db));
                    // Coupon places are skipped in dialog mode 151000.
                    if (!fragment.isActivityGone() && !this.future.isCancelled() && fragment.dialogMode != 151000) {
                        ArrayList<Poi> couponPois = new ArrayList<>();
                        // try-with-resources closes the cursor when the loop ends; a null cursor
                        // makes the loop exit at once, giving an empty list.
                        try (Cursor couponCursor = Poi.loadCouponPois(fragment.item.mtripId, db)) {
                            while (couponCursor != null && couponCursor.moveToNext()) {
                                couponPois.add(Poi.fromCursor(couponCursor));
                            }
                        }
                        if (fragment.isActivityGone() || this.future.isCancelled()) {
                            return Boolean.FALSE;
                        }
                        if (!couponPois.isEmpty()) {
                            String iconName = couponPois.get(0).iconName;
                            // Only a non-empty coupon list is published. The first coupon's icon
                            // name is shown as the coupon row's heading text.
                            publishProgress(121212, couponPois, iconName);
                        }
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return Boolean.FALSE;
            }

            @Override
            public void onProgressUpdate(Object[] values) {
                if (this.future.isCancelled()) {
                    return;
                }
                PoiFragment.applyProgressValues(fragment, values, index);
            }

            @Override
            public void onPostExecute(Object result) {
                if (!fragment.isActivityGone() && !this.future.isCancelled()) {
                    // Runs only while the fragment is alive and the task was not cancelled;
                    // canShowPicture is reset to false in that case only.
                    fragment.requestData(303, false, false);
                    fragment.canShowPicture = false;
                }
            }
        };
        fragment.loadTask.execute(new Void[0]);
    }

    @Override
    public final void onSelectionMade(final int selectedDay, final int visit) {
        AsyncRunner.execute(new BackgroundTask() {
            @Override
            public void onResult(Object obj) {
                Boolean alreadyInTrip = (Boolean) obj;
                // compute always returns a Boolean (FALSE on any exception), so unboxing
                // here has a value.
                super.onResult(alreadyInTrip);
                if (!PoiFragment.this.isActivityGone()) {
                    if (alreadyInTrip.booleanValue()) {
                        TripHelper.showShortToastRes(R.string.This_point_of_interest_is_already_in_the_trip_for_this_day_and_this_period, PoiFragment.this.getActivity());
                    } else {
                        AsyncRunner.execute(new BackgroundTask() {
                            @Override
                            public void onResult(Object obj) {
                                Boolean visitSaved = (Boolean) obj;
                                if (!PoiFragment.this.isActivityGone() && visitSaved.booleanValue()) {
                                    TripHelper.showShortToastRes(R.string.Added_to_your_itinerary, PoiFragment.this.getActivity());
                                    // Code 4223 sends logError to refreshTripToggle, so the toggle
                                    // and views are reset after a successful add.
                                    PoiFragment.this.logError(4223, "", null);
                                    if (PoiFragment.this.getParentFragment() instanceof PoiRefreshListener) {
                                        ((PoiRefreshListener) PoiFragment.this.getParentFragment()).onRefreshRequested();
                                    }
                                }
                            }

                            @Override
                            public void onPrepare() {
                                super.onPrepare();
                            }

                            @Override
                            public Object compute() throws Exception {
                                try {
                                    SuggestionDao db = SuggestionDao.getInstance(PoiFragment.this.getContext());
                                    Trip trip = Trip.getCurrent(db);
                                    // The current day's accommodation POI and accommodation slots
                                    // use applyVisit on the trip's current day, not selectedDay. All
                                    // other items get a visit appended for the chosen day and
                                    // visit slot.
                                    if (PoiFragment.this.item.id != Trip.getCurrentAccommodationPoiId(db) && !PeriodTypeQueries.isAccommodation(db, visit)) {
                                        if (TripVisitDao.appendVisit(PoiFragment.this.item.id, selectedDay, visit, trip.pk, true, db)) {
                                            PoiFragment.this.item.usedInTrip = true;
                                            Trip.clearCache();
                                            return Boolean.TRUE;
                                        }
                                    } else if (Poi.applyVisit(PoiFragment.this.item.id, trip.dayNumber, false, db)) {
                                        PoiFragment.this.item.usedInTrip = true;
                                        return Boolean.TRUE;
                                    }
                                } catch (Exception e) {
                                    ExceptionReporter.logException(e, false);
                                }
                                return Boolean.FALSE;
                            }
                        });
                    }
                }
            }

            @Override
            public Object compute() throws Exception {
                try {
                    // The visit lookup runs only when the item is already marked as used in a
                    // trip, thanks to the short-circuit &&.
                    return Boolean.valueOf(PoiFragment.this.item.usedInTrip && TripVisitDao.hasVisitAt(SuggestionDao.getInstance(PoiFragment.this.getContext()), PoiFragment.this.item.id, selectedDay, visit, Trip.getCurrent(SuggestionDao.getInstance(PoiFragment.this.getContext())).pk));
                } catch (Exception e) {
                    return Boolean.FALSE;
                }
            }
        });
    }

    /**
     * Resets the views only while the activity is alive and the trip toggle is still bound.
     */
    private void refreshTripToggle() {
        if (!isActivityGone() && this.isInTripTB2 != null) {
            resetViews();
        }
    }

    /**
     * Runs resolveAddToTrip on the background thread and maps its status code to a UI follow-up.
     * Status 144 opens the date dialog, whose result comes back through onDatesSelected. Status 11
     * opens a confirm dialog with request code 42, which logError handles. Status 12 opens the
     * itinerary date dialog and 10 saves the place as a favourite. The default case, reached by
     * -1, asks the parent fragment to refresh.
     */
    private void checkTripAddPermission() {
        final PoiFragment poiFragment = this;
        AsyncRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                Trip trip = Trip.getCurrent(SuggestionDao.getInstance(poiFragment.getContext()));
                return PoiFragment.resolveAddToTrip(poiFragment, trip);
            }

            @Override
            public void onResult(Object result) {
                Integer status = (Integer) result;

                if (!PoiFragment.this.isActivityGone()) {
                    // showStatus(145) in onPrepare and showMessage(145) here surround the
                    // background work with the same code.
                    PoiFragment.this.showMessage(145);
                    switch (status) {
                        case 14:
                            ActivityNavigator.openTripEntry(PoiFragment.this.getActivity());
                            return;
                        case 144:
                            DateSelectionDialog.showDialog(PoiFragment.this.getChildFragmentManager(), PoiFragment.this.item.id);
                            return;
                        case 10:
                            ActivityNavigator.saveFavoritePoi(PoiFragment.this.item.id, PoiFragment.this);
                            return;
                        case 11:
                            MessageDialog.presentConfirmDialog(42, PoiFragment.this.getString(R.string.Cancel), PoiFragment.this.getString(R.string.OK), PoiFragment.this.getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__), null, false, PoiFragment.this.getChildFragmentManager());
                            return;
                        case 12:
                            ItineraryDateDialog.show38(PoiFragment.this.getChildFragmentManager());
                            return;
                        default:
                            if (PoiFragment.this.getParentFragment() instanceof PoiRefreshListener) {
                                ((PoiRefreshListener) PoiFragment.this.getParentFragment()).onRefreshRequested();
                            }
                            return;
                    }
                }
            }

            @Override
            public void onPrepare() {
                PoiFragment.this.showStatus(145);
            }
        });
    }

    /**
     * Runs on the background thread from checkTripAddPermission, so UI follow-ups are posted with
     * runOnUiThread. Returns 12 when there is no trip or it has no dates, 10 to save as favourite,
     * 11 when the place is closed in the trip's period, 144 for the date dialog of an accommodation
     * period, and -1 once the visit has been added or removed.
     */
    static int resolveAddToTrip(PoiFragment fragment, Trip currentTrip) {
        BaseMtripActivity activity = (BaseMtripActivity) fragment.getActivity();

        if ((currentTrip == null) || !currentTrip.hasDates()) {
            return 12;
        }

        // In Java && binds tighter than ||, so 10 is returned when both the host is not one of the
        // two trip activities and the dialog mode is not 21000, 1000, 11000 or 61000, or when the
        // fragment was opened from a suggestion. Example: a suggestion opened inside TripActivity
        // still gets 10.
        if (!(activity instanceof BrowseResultPoiGeofenceActivity) && !(activity instanceof TripActivity)
                && (fragment.getArguments() == null || fragment.dialogMode != 21000)
                && (fragment.getArguments() == null || fragment.dialogMode != 1000)
                && (fragment.getArguments() == null || fragment.dialogMode != 11000)
                && (fragment.getArguments() == null || fragment.dialogMode != 61000)
                || fragment.getArguments() != null && fragment.getArguments().getBoolean("IS_FROM_SUGGES")) {
            return 10;
        }
        // After the first gate, only TripActivity or dialog mode 21000 (with arguments present)
        // goes on to edit the trip; anything else gets 10.
        if (!(activity instanceof TripActivity) && (fragment.getArguments() == null || fragment.dialogMode != 21000)) {
            return 10;
        }

        SuggestionDao db = SuggestionDao.getInstance(fragment.getContext());
        // A visit at the trip's current day and period is removed. In an accommodation period
        // every accommodation visit of that day is deleted, not just this item's. The method
        // returns -1 whether or not removal succeeded. Only a success posts a DelayedRunnable to
        // the UI thread.
        if (TripVisitDao.hasVisitAt(db, fragment.item.id, currentTrip.dayNumber, currentTrip.period, currentTrip.pk)) {
            boolean removed = PeriodTypeQueries.isAccommodation(db, currentTrip.period) ? TripVisitDao.deleteAccommodationVisits(currentTrip.dayNumber, currentTrip.pk, db) : TripVisitDao.removeVisit(fragment.item.id, currentTrip.dayNumber, currentTrip.period, true, true, currentTrip.pk, true, true, db);
            if (removed) {
                ((BaseMtripActivity) fragment.getActivity()).runOnUiThread(new DelayedRunnable(fragment));
            }
        } else {
            // Builds the calendar date of the trip's current day in GMT from the start date.
            // Example: dayNumber 3 adds two days. Day 1, or any number below 2, uses the start
            // date itself.
            Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            day.setTimeInMillis(currentTrip.startDate);
            if (currentTrip.dayNumber >= 2) {
                day.add(5, currentTrip.dayNumber - 1);
            }

            // A place closed in the chosen slot returns 11. The confirm dialog that follows can
            // still add it through logError code 42.
            if (!fragment.item.isAllowedInPeriod(day.getTime(), db, TimeSlot.valueOf(currentTrip.period))) {
                return 11;
            }
            // Accommodation periods return 144 so the date dialog collects the stay dates instead
            // of appending a single visit.
            if (PeriodTypeQueries.isAccommodation(db, currentTrip.period)) {
                return 144;
            } else if (TripVisitDao.appendVisit(fragment.item.id, currentTrip.dayNumber, currentTrip.period, currentTrip.pk, true, db)) {
                // After a successful append the Trip cache is cleared so later reads see the new
                // visit. The UI update is posted with runOnUiThread because this method runs off
                // the main thread.
                Trip.clearCache();
                ((BaseMtripActivity) fragment.getActivity()).runOnUiThread(new DeferredRunnable(fragment));
            }
        }
        return -1;
    }

    /**
     * Unchecks the trip toggle only while it is bound and the activity is alive, so it does
     * nothing if run after onDestroy.
     */
    static void uncheckTripToggle(PoiFragment fragment) {
        if (fragment.isInTripTB2 != null && !fragment.isActivityGone()) {
            fragment.isInTripTB2.setChecked(false);
        }
    }

    /**
     * Same guards as uncheckTripToggle, but checks the toggle.
     */
    static void checkTripToggle(PoiFragment fragment) {
        if (fragment.isInTripTB2 != null && !fragment.isActivityGone()) {
            fragment.isInTripTB2.setChecked(true);
        }
    }

    /**
     * Updates the tag selection for the item's mtripId on a background thread. The offers dialog
     * then opens on the activity's own fragment manager, not the child manager.
     */
    static void openBookingOffers(final PoiFragment fragment) {
        AsyncRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                // Every tag of the poi is selected before the offers dialog opens. The content source
                // is set to GUIDE before showing it.
                TourQueries.updateTagSelection(-1, false, fragment.item.mtripId, SuggestionDao.getInstance(fragment.getContext()), Boolean.TRUE);
                return null;
            }

            @Override
            public void onResult(Object result) {
                // Both ids are read from the fragment's item when the result arrives, after the
                // background tag update has finished.
                int subjectId = fragment.item.subjectId;
                int mtripId = fragment.item.mtripId;
                ScreenOrigin source = ScreenOrigin.GUIDE;
                FragmentActivity activity = fragment.getActivity();
                SessionHolder.getInstance().dataSource = source;
                TripDialog.showTripDialog(activity.getSupportFragmentManager(), subjectId, mtripId);
            }
        });
    }

    /**
     * Caches one related-place row's views. position is rewritten on every getView, so the click
     * listener attached once at inflation always sees the row's current index after recycling.
     */
    final static class SuggestedTourViewHolder {
        public final TextView titleText;
        public final ImageView photoView;
        public int position;

        public SuggestedTourViewHolder(View view) {
            this.titleText = (TextView) view.findViewById(R.id.titlePoiTv);
            this.photoView = (ImageView) view.findViewById(R.id.photoSuggestedTourIV);
        }
    }

    /**
     * Adapter for related places. Resource 0 is passed because getView inflates its own row
     * layout. It is an inner class, so applyProgressValues creates it with fragment.new.
     */
    final class SuggestedTourAdapter extends ArrayAdapter<Poi> {
        public SuggestedTourAdapter(List<Poi> list, Context view) {
            super(view, 0, 0, list);
        }

        @Override
        public final long getItemId(int position) {
            Poi item = getItem(position);
            if (item != null) {
                return item.mtripId;
            }
            return -1L;
        }

        @Override
        public final View getView(int index, View view, ViewGroup parent) {
            SuggestedTourViewHolder holder;
            // A click listener is attached only when a row is first inflated. A recycled row keeps
            // its listener and gets its holder back from the view tag.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_html_poi_suggested_tour_row, parent, false);
                holder = new SuggestedTourViewHolder(view);
                view.setOnClickListener(new SuggestedTourClickListener(this, holder));
                view.setTag(holder);
            } else {
                holder = (SuggestedTourViewHolder) view.getTag();
            }
            Poi poi = getItem(index);
            holder.position = index;
            if (poi != null) {
                holder.titleText.setText(poi.name);
                // Title and image are set only for a non-null item; a recycled row shown for a
                // null item keeps its old content.
                ImageLoader.loadImage(poi.picture, holder.photoView, false);
            }
            return view;
        }
    }

    /**
     * Caches a coupon row's title view and the index of the item it currently shows, which getView
     * updates on every bind.
     */
    public static final class CouponViewHolder {
        public final TextView titleText;
        public int position;

        public CouponViewHolder(View view) {
            this.titleText = (TextView) view.findViewById(R.id.titlePoiTv);
        }
    }

    /**
     * Adapter for coupon places. It uses the same inflate-once pattern as SuggestedTourAdapter,
     * but each row shows only a title.
     */
    final class CouponRelatedAdapter extends ArrayAdapter<Poi> {
        public CouponRelatedAdapter(List<Poi> list, Context view) {
            super(view, 0, 0, list);
        }

        @Override
        public final long getItemId(int position) {
            Poi poi = getItem(position);
            return poi.id;
        }

        @Override
        public final View getView(int index, View view, ViewGroup parent) {
            CouponViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_html_poi_coupon_related_poi, parent, false);
                holder = new CouponViewHolder(view);
                view.setOnClickListener(new CouponItemClickListener(this, holder));
                view.setTag(holder);
            } else {
                holder = (CouponViewHolder) view.getTag();
            }
            Poi poi = getItem(index);
            holder.position = index;
            holder.titleText.setText(poi.name);
            return view;
        }
    }

    /**
     * Applies one progress update; values[0] holds the action code, the rest its data.
     */
    @SuppressWarnings("unchecked")
    static void applyProgressValues(PoiFragment fragment, Object[] values, int index) {
        if (values == null || values.length < 2 || values[0] == null || fragment.isActivityGone()) {
            return;
        }
        try {
            int action = Integer.valueOf(values[0].toString());
            if (action == 7) {
                // Example: values ("", "5 EUR") hide the opening-hours row, show the price row,
                // and keep the shared include visible because one of the two has text.
                if (!fragment.isActivityGone() && (fragment.openingHoursTV != null) && (fragment.priceTV != null)) {
                    String text = TextUtils2.toStringOrEmpty(values[1]);
                    boolean visible = text != null && text.trim().length() > 0;
                    fragment.openingHoursLL.setVisibility(visible ? View.VISIBLE : View.GONE);
                    if (visible) {
                        fragment.openingHoursTV.setText(text);
                    }
                    String priceText = TextUtils2.toStringOrEmpty(values[2]);
                    boolean hasPriceInfo = priceText != null && priceText.trim().length() > 0;
                    fragment.priceLL.setVisibility(hasPriceInfo ? View.VISIBLE : View.GONE);
                    if (hasPriceInfo) {
                        fragment.priceTV.setText(priceText);
                    }
                    fragment.openningHoursInc.setVisibility((hasPriceInfo || visible) ? View.VISIBLE : View.GONE);
                }
                return;
            }
            if (action == 110) {
                if (!fragment.isActivityGone()) {
                    PoiButtonIconTextViewToggle toggle = fragment.isInTripTB2;
                    if (toggle != null && values[1] != null) {
                        // Anything other than a Boolean counts as false, so the toggle ends up
                        // unchecked.
                        fragment.setToggleState(toggle, values[1] instanceof Boolean ? ((Boolean) values[1]).booleanValue() : false);
                    }
                }
                return;
            }
            if (action == 1110) {
                if (!fragment.isActivityGone() && fragment.getActivity() != null && values[1] != null && values[1] instanceof Poi) {
                    Poi poi = (Poi) values[1];
                    // The title shows description2. The secondary line shows name only when it
                    // differs from description2 ignoring case. Example: "Louvre" and "louvre" hide
                    // it, and a null description2 also hides it.
                    fragment.locationNameTV.setText(poi.description2);
                    ViewUtils.setTextOrHide(fragment.poiCategoryTV, poi.categoryName);
                    if (poi.description2 != null && !poi.description2.equalsIgnoreCase(poi.name)) {
                        fragment.vDetailsTV.setVisibility(View.VISIBLE);
                        fragment.vDetailsTV.setText(poi.name);
                    } else {
                        fragment.vDetailsTV.setVisibility(View.GONE);
                    }
                    if (!fragment.isActivityGone()) {
                        fragment.bookingInc.setVisibility(fragment.isLoaded ? View.VISIBLE : View.GONE);
                        fragment.bookNowMore.setVisibility(fragment.isLoaded ? View.VISIBLE : View.GONE);
                        // The edit block appears only for items with mtripId 0 and a non-blank
                        // localId2; the report-error button needs a positive mtripId.
                        fragment.editPoiInc.setVisibility(poi.mtripId == 0 && !TextUtils2.isBlank(poi.localId2) ? View.VISIBLE : View.GONE);
                        fragment.isFavoriteTB2.setChecked(poi.favorite);
                        boolean hasPhone = !TextUtils2.isBlank(poi.phone);
                        fragment.visitInPersonTools.callButton.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
                        fragment.visitInPersonTools.visitWebSiteButton.setVisibility(!fragment.isLoaded && CommonUtils.isUrl(poi.homepage) ? View.VISIBLE : View.GONE);
                        // The same more-than-3-characters email rule as hasAdditionalInfo, so the mail
                        // button and the extra-info decision agree.
                        fragment.visitInPersonTools.sendMailButton.setVisibility(poi.email != null && poi.email.length() > 3 ? View.VISIBLE : View.GONE);
                        if (!fragment.isActivityGone()) {
                            fragment.reportErrorBtn.setVisibility(poi.mtripId > 0 ? View.VISIBLE : View.GONE);
                        }
                    }
                }
                return;
            }
            if (action == 1112) {
                if (!fragment.isActivityGone() && fragment.ratingBarTB != null) {
                    // When the rating is not to be shown, -1 is passed in its place; the price
                    // range is always passed.
                    fragment.ratingBarTB.setRatingAndPrice(!fragment.item.showRating ? -1.0f : fragment.item.rating, fragment.item.priceRange);
                }
                return;
            }
            if (action == 121212) {
                if (!fragment.isActivityGone() && fragment.poiLVCoupon != null) {
                    // Both rows are hidden first, so a new coupon list always starts from a hidden
                    // state. With an empty or non-list payload the old adapter and heading text
                    // are cleared, if an adapter was set.
                    CouponRelatedAdapter couponRelatedAdapter = (CouponRelatedAdapter) fragment.poiLVCoupon.getAdapter();
                    fragment.poiLVCoupon.setVisibility(View.GONE);
                    fragment.poiCouponRow.setVisibility(View.GONE);
                    ArrayList<Poi> couponsList = values[1] instanceof ArrayList ? (ArrayList<Poi>) values[1] : null;
                    if (couponsList != null && !couponsList.isEmpty()) {
                        fragment.couponSubjectNameTV.setText(TextUtils2.toStringOrEmpty(values[2]));
                        fragment.poiCouponRow.setVisibility(View.VISIBLE);
                        fragment.poiLVCoupon.setVisibility(View.VISIBLE);
                        fragment.poiLVCoupon.setAdapter(fragment.new CouponRelatedAdapter(couponsList, fragment.getContext()));
                        return;
                    }
                    if (couponRelatedAdapter != null) {
                        fragment.couponSubjectNameTV.setText("");
                        fragment.poiLVCoupon.setAdapter(null);
                    }
                }
                return;
            }
            if (action == 1133244) {
                // If the current helper is a ReviewInclude, it is completed and replaced by a
                // YelpRatingHolder built on the fragment's root view.
                if (fragment.info == null || !(fragment.info instanceof YelpRatingHolder)) {
                    if (fragment.info != null) {
                        fragment.info.onComplete();
                    }
                    View ratingView = fragment.getView();
                    fragment.info = new YelpRatingHolder(ratingView, fragment);
                }
                fragment.info.onResult(values[1]);
                return;
            }
            if (action == 119) {
                if (!fragment.isActivityGone() && fragment.acPriceTV != null && fragment.perNightLL != null && values[1] != null) {
                    // A blank price hides both the per-night row and the price text; a null
                    // payload leaves them unchanged.
                    String price = values[1].toString();
                    if (TextUtils2.isBlank(price)) {
                        fragment.perNightLL.setVisibility(View.GONE);
                        fragment.acPriceTV.setVisibility(View.GONE);
                        return;
                    }
                    fragment.perNightLL.setVisibility(View.VISIBLE);
                    fragment.acPriceTV.setVisibility(View.VISIBLE);
                    fragment.acPriceTV.setText(price);
                }
                return;
            }
            if (action == 120) {
                if (fragment.sourceTV != null && values[1] != null && (values[1] instanceof HashMap)) {
                    HashMap map = (HashMap) values[1];
                    CommonUtils.appendLinks(fragment.sourceTV, map, (BaseMtripActivity) fragment.getActivity());
                    // The links are appended first; the row is visible only when the map has at
                    // least one entry.
                    fragment.sourceLL.setVisibility(map.size() > 0 ? View.VISIBLE : View.GONE);
                }
                return;
            }
            switch (action) {
                case 112:
                    fragment.updateDescription(values);
                    return;
                case 113:
                    if (fragment.info == null || !(fragment.info instanceof ReviewInclude)) {
                        if (fragment.info != null) {
                            fragment.info.onComplete();
                        }
                        View reviewView = fragment.getView();
                        fragment.info = new ReviewInclude(reviewView, fragment);
                    }
                    // Same helper swap as 1133244, but toward ReviewInclude. The review flag is
                    // false unless the payload is Boolean TRUE.
                    fragment.info.onResult(Boolean.valueOf(values[1] != null && (values[1] instanceof Boolean) && ((Boolean) values[1]).booleanValue()));
                    return;
                case 114:
                    fragment.setNearByVisible(TextUtils2.toBoolean(values[1]));
                    return;
                case 115:
                    if (fragment.item != null) {
                        // The visit title fields are filled from the fragment's item, not from the
                        // payload, and are skipped when no item is loaded.
                        fragment.visitCallTitleTV.setText(fragment.item.phone);
                        fragment.visitEmailTitleTV.setText(fragment.item.email);
                        fragment.visitWebsiteTitleTV.setText(fragment.item.getFormattedCode());
                    }
                    // This inner try logs its own exceptions and returns, so a failure here never
                    // reaches the outer catch.
                    try {
                        if (!fragment.isActivityGone() && fragment.contactInfo != null && fragment.contactInfoInc != null) {
                            // Only Spanned text is shown; any other payload sets an empty text,
                            // but visibility still follows the payload's trimmed string.
                            fragment.contactInfo.setText(values[1] instanceof Spanned ? (Spanned) values[1] : "");
                            boolean show = values[1] != null && values[1].toString().trim().length() > 0;
                            fragment.contactInfoInc.setVisibility(show ? View.VISIBLE : View.GONE);
                            fragment.contactInfo.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                        return;
                    } catch (Exception e) {
                        ExceptionReporter.logException(e, false);
                        return;
                    }
                case 116:
                    if (!fragment.isActivityGone() && fragment.transportInfoTV != null && values[1] != null) {
                        // loadItem sends an empty string for a blank summary, which hides both the
                        // row and its text.
                        fragment.transportInfoTV.setText(values[1] instanceof Spanned ? (Spanned) values[1] : "");
                        boolean show = values[1].toString().trim().length() > 0;
                        fragment.transportInfoLL.setVisibility(show ? View.VISIBLE : View.GONE);
                        fragment.transportInfoTV.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                    return;
                case 117:
                    fragment.updateSafetyScore(values[1]);
                    return;
                case 1114:
                    if (!fragment.isActivityGone() && fragment.bookingInfo != null) {
                        fragment.bookingInfo.setVisibility(values[1] != null && (values[1] instanceof Boolean) && ((Boolean) values[1]).booleanValue() ? View.VISIBLE : View.GONE);
                    }
                    return;
                case 1115:
                    if (!fragment.isActivityGone() && fragment.isInTripTB2 != null && values[1] != null) {
                        // Anything other than a Boolean disables the toggle through
                        // setEnabledState.
                        fragment.isInTripTB2.setEnabledState(values[1] instanceof Boolean ? ((Boolean) values[1]).booleanValue() : false);
                    }
                    return;
                case 1116:
                    if (!fragment.isActivityGone() && fragment.skipLineInc != null) {
                        fragment.skipLineInc.setVisibility(values[1] != null && (values[1] instanceof Boolean) && ((Boolean) values[1]).booleanValue() ? View.VISIBLE : View.GONE);
                    }
                    return;
                case 1117:
                    if (!fragment.isActivityGone() && fragment.poiLV != null) {
                        // Same reset-then-fill pattern as the coupon list. Related places show
                        // only when the list is non-empty, and a stale adapter is removed
                        // otherwise.
                        SuggestedTourAdapter poiRelatedAdapter = (SuggestedTourAdapter) fragment.poiLV.getAdapter();
                        fragment.poiLV.setVisibility(View.GONE);
                        fragment.poiRelatedRow.setVisibility(View.GONE);
                        ArrayList<Poi> poiList = values[1] instanceof ArrayList ? (ArrayList<Poi>) values[1] : null;
                        if (poiList != null && !poiList.isEmpty()) {
                            fragment.poiRelatedRow.setVisibility(View.VISIBLE);
                            fragment.poiLV.setVisibility(View.VISIBLE);
                            fragment.poiLV.setAdapter(fragment.new SuggestedTourAdapter(poiList, fragment.getContext()));
                            return;
                        }
                        if (poiRelatedAdapter != null) {
                            fragment.poiLV.setAdapter(null);
                        }
                    }
                    return;
                case 1118:
                    fragment.updateAddress(values);
                    return;
                case 1119:
                    if (!fragment.isActivityGone() && fragment.closeOnDateTV != null) {
                        // The banner is hidden first, so each update shows it only for a TRUE
                        // flag. The color is applied unless it is -1. The text is set only when a
                        // String is given.
                        fragment.closeOnDateBKGLL.setVisibility(View.GONE);
                        if (values[1] != null && values[1] instanceof Boolean && (Boolean) values[1]) {
                            fragment.closeOnDateBKGLL.setVisibility(View.VISIBLE);
                            if (values[2] != null && values[2] instanceof Integer && ((Integer) values[2]).intValue() != -1) {
                                // Color ints with a full alpha byte are negative, and
                                // Integer.parseInt of their toString keeps the minus sign.
                                fragment.closeOnDateBKGLL.setCardBackgroundColor(Integer.parseInt(values[2].toString()));
                            }
                            if (values[3] != null && values[3] instanceof String) {
                                fragment.closeOnDateTV.setText(values[3].toString());
                            }
                        }
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }
}
