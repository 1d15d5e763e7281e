/*
 * Shows a POI's description screen. loadItem starts a BackgroundTask that loads the Poi and its
 * related data off the UI thread and publishes each piece as an (update code, payload) pair;
 * onProgressUpdate passes each pair to updateProgress on the UI thread, which switches on the code
 * to fill views. The views found in bindViews and the period and dialogMode read in onCreate are
 * used by that load. onDestroy drops the views, detaches the related-POI cursor and completes any
 * open panel. PoiRowHolder binds one related-POI cursor row to a title and a photo view.
 */
package com.velbevik.view.fragment.poi2;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.query.UserPoiRelations;
import com.velbevik.poi.Poi;
import com.velbevik.poi.SafetyScoreQueries;
import com.velbevik.poi.TourQueries;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.list.LinearListView;
import com.velbevik.view.fragment.poi.PoiDetailHelper;
import com.velbevik.view.fragment.poidetail.review.ContactClickListener;
import com.velbevik.view.fragment.poidetail.review.ReviewInclude;
import com.velbevik.view.item.Callback;
import com.velbevik.view.task.BackgroundTask;
import com.tahiti.R;

/**
 * Description fragment.
 */
public class PoiDescriptionFragment extends PoiDetailFragment {

    private TextView titleText;
    private TextView contactInfoText;
    private TextView categoryText;

    private View locateOnMapButton;
    private View routeButton;

    private View bookingInfo;
    private TextView bookInfoButton;

    private LinearListView linkedPoiList;
    private View poiRelatedRow;
    public FlexboxLayout tagLayout;
    private TextView visitCallTitle;
    private TextView visitEmailTitle;
    private TextView visitWebsiteTitle;
    private ContactClickListener actionPanel;

    private Callback currentPanel;
    private View contactInfoContainer;

    /**
     * Taps on the description picture reload the current item by number; every other view id,
     * including the buttons registered in bindViews, goes to the superclass.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        if (v.getId() == R.id.pictureAttractionDescription) {
            loadItem(number);
        } else {
            super.onClick(v);
        }
    }

    /**
     * Binds controls to object fields.
     *
     * @param v the root view object.
     */
    @Override
    protected final void bindViews(final View v, final int periodType) {
        super.bindViews(v, periodType);

        bookingInfo = v.findViewById(R.id.bookingInfo);
        // The booking row starts hidden and is shown only when a 1114 update arrives with a true
        // payload.
        bookingInfo.setVisibility(View.GONE);
        bookInfoButton = (TextView) bookingInfo.findViewById(R.id.bookInfoBtn);
        bookInfoButton.setOnClickListener(this);
        titleText = (TextView) v.findViewById(R.id.titlePoiTV);
        categoryText = (TextView) v.findViewById(R.id.categoryTV);
        locateOnMapButton = v.findViewById(R.id.locateOnMapBtn);
        locateOnMapButton.setOnClickListener(this);
        routeButton = v.findViewById(R.id.routeBtn);
        routeButton.setOnClickListener(this);
        contactInfoText = (TextView) v.findViewById(R.id.contactInfo);
        contactInfoContainer = v.findViewById(R.id.contactInfoInc);
        // The listener is built over the root view; updateProgress later toggles its call, website
        // and mail buttons, and onDestroy clears its views.
        actionPanel = new ContactClickListener(v, this);

        linkedPoiList = (LinearListView) v.findViewById(R.id.linkedPoiLV);
        poiRelatedRow = v.findViewById(R.id.poiRelatedRow);
        // The related-POI row starts hidden; the 1212 handler shows it only when the adapter holds
        // at least one row.
        poiRelatedRow.setVisibility(View.GONE);

        tagLayout = (FlexboxLayout) v.findViewById(R.id.tagFL);

        visitCallTitle = (TextView) v.findViewById(R.id.visitCallTitleTV);
        visitEmailTitle = (TextView) v.findViewById(R.id.visitEmailTitleTV);
        visitWebsiteTitle = (TextView) v.findViewById(R.id.visitWebsiteTitleTV);

        // Lifts the line limit so the whole description text is shown on this screen.
        descriptionView.setMaxLines(Integer.MAX_VALUE);

    }

    /**
     * Loads details on POI.
     *
     * @param id the POI Id.
     */
    @Override
    public final void loadItem(final int id) {

        // doInBackground returns the Boolean from loadInBackground: false when the load stops
        // early, true otherwise; onPostExecute updates the buttons only on true.
        loadTask = new BackgroundTask() {
            @Override
            public final Object doInBackground() {
                return loadInBackground();
            }

            private Boolean loadInBackground() {
                try {
                    // This check is repeated between steps so that a closed activity or a
                    // cancelled future stops the work before the next query and skips the
                    // post-execute updates.
                    if (isActivityGone() || future.isCancelled()) {
                        return false;
                    }

                    SuggestionDao suggestionDao = SuggestionDao.getInstance(getContext());
                    Context context = getContext();
                    AppSettings2.init(context);

                    // item is a shared field. It is assigned here off the UI thread and read later
                    // by code 115 on the UI thread.
                    item = Poi.loadPoi(id, period, suggestionDao);

                    // A missing item or a subjectId of zero or less ends the load before anything
                    // is published; for example, subjectId 0 returns false.
                    if (item == null || item.subjectId <= 0 || isActivityGone() || future.isCancelled()) {
                        return false;
                    }

                    publishProgress(buildFirstRowArgs());

                    if (isActivityGone() || future.isCancelled()) {
                        return false;
                    }
                    // Kept for onPostExecute, which shows and enables the route and locate buttons
                    // only when this is true.
                    mapReady = item.isInBounds();

                    if (isActivityGone() || future.isCancelled()) {
                        return false;
                    }
                    // Sends the whole Poi; the 1110 handler fills the title, category and contact
                    // buttons from it.
                    publishProgress(1110, item);

                    if (item.reviewable) {
                        publishProgress(113, Boolean.TRUE);
                    }

                    publishProgress(buildWebsiteArgs());

                    // The booking update is sent when the screen is not yet loaded or a booking
                    // URL exists, and its payload is true when either hasBookingInfo is set or the
                    // URL is non-blank. With isLoaded true and a blank URL no update is sent, so
                    // the row keeps its current visibility.
                    if (!isLoaded || !TextUtils2.isBlank(item.bookingUrl)) {
                        publishProgress(1114, item.hasBookingInfo || !TextUtils2.isBlank(item.bookingUrl));
                    }

                    // 141000 is the nearby dialog mode
                    if (dialogMode != 141000) {
                        publishProgress(114, item.closed);
                    }

                    // The 117 payload is the safety score nearest to the item's coordinates.
                    publishProgress(117, SafetyScoreQueries.findNearestScore(item.getLatitude(),
                            item.getLongitude(), suggestionDao));

                    publishProgress(buildAddressArgs());

                    if (isActivityGone() || future.isCancelled()) {
                        return false;
                    }
                    publishProgress(1122,
                            TourQueries.getVisitTitle(item.shareId, SuggestionDao.getInstance(getContext())));

                    // The prepared cursor goes to the UI thread as a 1212 update; from there the
                    // adapter takes it, or it is closed if the activity is gone or the task
                    // cancelled.
                    Cursor cursor = UserPoiRelations.queryRelatedPois(item.shareId, false, SuggestionDao.getInstance(getContext()));
                    cursor = CommonUtils.prepareCursor(cursor);
                    publishProgress(1212, cursor);
                } catch (Exception e) {
                    // Any failure is logged and the method still returns true, so onPostExecute
                    // runs with whatever fields were set before the failure.
                    ExceptionReporter.logException(e, false);
                }

                return true;
            }

            @Override
            public final void onPreExecute() {
                // canShowPicture stays true only while the load runs; onPostExecute sets it back
                // to false.
                PoiDescriptionFragment.this.canShowPicture = true;
            }

            @Override
            public final void onProgressUpdate(final Object... val) {
                // When nothing will consume the update, a Cursor payload is closed here, because
                // no adapter will take it.
                if (!isActivityGone() && !future.isCancelled()) {
                    updateProgress(val);
                } else if (val != null && val.length > 1 && val[1] instanceof Cursor) {
                    ((Cursor) val[1]).close();
                }
            }

            @Override
            public final void onPostExecute(final Object result) {
                Boolean success = (Boolean) result;
                canShowPicture = false;
                if (isActivityGone() || future.isCancelled() || success == null || !success) {
                    return;
                }
                requestData(303, false, false);
                if (routeButton != null) {
                    routeButton.setVisibility(mapReady ? View.VISIBLE : View.GONE);
                    routeButton.setEnabled(mapReady);
                }

                if (locateOnMapButton != null) {
                    locateOnMapButton.setVisibility(mapReady ? View.VISIBLE : View.GONE);
                    locateOnMapButton.setEnabled(mapReady);
                }

                updateAddressContact();

                clearSelectedPosition();

            }
        };
        loadTask.execute();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle argv = getArguments();
        // Without arguments period defaults to 1 and dialogMode to 1000; with a Bundle that lacks
        // a key, getInt gives 0 instead.
        period = argv != null ? argv.getInt("period") : 1;
        dialogMode = argv != null ? argv.getInt("mode_poi_dialog") : 1000;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionPanel != null) {
            actionPanel.clearViews();
            actionPanel = null;
        }
        poiRelatedRow = null;
        contactInfoContainer = null;
        locateOnMapButton = null;
        routeButton = null;
        titleText = null;
        categoryText = null;
        // Detaches the related-POI cursor from the adapter before the list reference is dropped.
        if (linkedPoiList != null && linkedPoiList.getAdapter() instanceof RelatedPoiAdapter) {
            ((RelatedPoiAdapter) linkedPoiList.getAdapter()).changeCursor(null);
        }
        linkedPoiList = null;
        contactInfoText = null;

        bookingInfo = null;
        bookInfoButton = null;
        if (tagLayout != null) {
            tagLayout.removeAllViews();
            tagLayout = null;
        }
        // The open panel is completed before the reference is dropped, matching the swap done in
        // the 113 handler.
        if (currentPanel != null) {
            currentPanel.onComplete();
            currentPanel = null;
        }
        visitCallTitle = null;
        visitEmailTitle = null;
        visitWebsiteTitle = null;
    }

    /**
     * Applies a progress update published while loading the POI.
     * The first value is the update code, the second its payload.
     */
    private void updateProgress(final Object[] values) {
        // An update needs both a code and a payload; shorter arrays or a null code are ignored.
        if (values == null || values.length < 2 || values[0] == null || isActivityGone()) {
            return;
        }
        try {
            // The code is parsed from its string form, so an Integer 117 and a String "117" both
            // match; a non-numeric code throws, and the outer catch logs it.
            int code = Integer.valueOf(values[0].toString());
            switch (code) {
                case 117:
                    updateSafetyScore(values[1]);
                    break;
                case 1110:
                    if (!isActivityGone() && getActivity() != null && values[1] instanceof Poi) {
                        Poi loaded = (Poi) values[1];
                        ViewUtils.setTextOrHide(titleText, loaded.name);
                        ViewUtils.setTextOrHide(categoryText, loaded.categoryName);
                        // Call shows only for a non-blank phone. Website shows only when the
                        // screen is not yet loaded and the homepage passes isUrl. Mail shows for
                        // an email longer than three characters, so "a@b" is hidden and "a@bc" is
                        // shown.
                        actionPanel.callButton.setVisibility(!TextUtils2.isBlank(loaded.phone) ? View.VISIBLE : View.GONE);
                        boolean validLink = CommonUtils.isUrl(loaded.homepage);
                        actionPanel.visitWebSiteButton.setVisibility(!isLoaded && validLink ? View.VISIBLE : View.GONE);
                        actionPanel.sendMailButton.setVisibility(loaded.email != null && loaded.email.length() > 3
                                ? View.VISIBLE : View.GONE);
                    }
                    break;
                case 1114:
                    if (!isActivityGone() && bookingInfo != null) {
                        // Only a Boolean true payload shows the booking row; any other payload
                        // hides it.
                        bookingInfo.setVisibility(values[1] instanceof Boolean && (Boolean) values[1]
                                ? View.VISIBLE : View.GONE);
                    }
                    break;
                case 1118:
                    updateAddress(values);
                    break;
                case 1122:
                    if (!isActivityGone()) {
                        PoiDetailHelper.fillTags(tagLayout, TextUtils2.toStringOrEmpty(values[1]), false);
                    }
                    break;
                case 1212:
                    if (isActivityGone()) {
                        if (values[1] instanceof Cursor) {
                            ((Cursor) values[1]).close();
                        }
                        break;
                    }
                    // The row is hidden first, then shown again only if the new cursor gives a
                    // non-empty adapter. An existing adapter takes the new cursor through
                    // changeCursor, otherwise a new adapter is created. A non-Cursor payload
                    // clears the existing adapter's cursor.
                    RelatedPoiAdapter adapter = (RelatedPoiAdapter) linkedPoiList.getAdapter();
                    poiRelatedRow.setVisibility(View.GONE);
                    if (values[1] instanceof Cursor) {
                        Cursor cursor = (Cursor) values[1];
                        if (adapter != null) {
                            adapter.changeCursor(cursor);
                        } else {
                            Context context = getContext();
                            linkedPoiList.setAdapter(new RelatedPoiAdapter(cursor, context));
                        }
                        if (linkedPoiList.getAdapter().getCount() > 0) {
                            poiRelatedRow.setVisibility(View.VISIBLE);
                        }
                    } else if (adapter != null) {
                        adapter.changeCursor(null);
                    }
                    break;
                case 112:
                    updateDescription(values);
                    break;
                case 113:
                    // An existing ReviewInclude is reused. Any other panel is completed and
                    // replaced, so currentPanel holds at most one panel, and each 113 update calls
                    // onResult(FALSE) on it.
                    if (currentPanel == null || !(currentPanel instanceof ReviewInclude)) {
                        if (currentPanel != null) {
                            currentPanel.onComplete();
                        }
                        currentPanel = new ReviewInclude(getView(), this);
                    }
                    currentPanel.onResult(Boolean.FALSE);
                    break;
                case 114:
                    // The payload is converted with TextUtils2.toBoolean; the load publishes
                    // item.closed here unless the dialog is in nearby mode.
                    setNearByVisible(TextUtils2.toBoolean(values[1]));
                    break;
                case 115:
                    if (item != null) {
                        // The visit titles come from the item field, not from the payload.
                        visitCallTitle.setText(item.phone);
                        visitEmailTitle.setText(item.email);
                        visitWebsiteTitle.setText(item.getFormattedCode());
                    }
                    // This inner catch logs a failure while setting the contact text, so it never
                    // reaches the outer catch.
                    try {
                        if (!isActivityGone() && contactInfoText != null && contactInfoContainer != null) {
                            Object contact = values[1];
                            // Only a Spanned payload is shown as text, while visibility comes from
                            // the payload's trimmed string of any type; a null or whitespace-only
                            // payload hides both the container and the text.
                            contactInfoText.setText(contact instanceof Spanned ? (Spanned) contact : "");
                            int visibility = contact != null && contact.toString().trim().length() > 0
                                    ? View.VISIBLE : View.GONE;
                            contactInfoContainer.setVisibility(visibility);
                            contactInfoText.setVisibility(visibility);
                        }
                    } catch (Exception e) {
                        ExceptionReporter.logException(e, false);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.guide_html_poi_activity_type;
    }

    /**
     * Holds the photo and title views of one related-POI row; bind refreshes rowId and position
     * from the cursor, while sortOrder is not set by this class.
     */
    public static final class PoiRowHolder {

        public final PositionImageView photoView;
        public final TextView titleView;
        public int position;
        public int rowId;
        public int sortOrder;

        public PoiRowHolder(final View v) {
            this.photoView = (PositionImageView) v.findViewById(R.id.photoIV);
            // The symbol font is loaded through the application context, so the holder keeps no
            // reference to an activity context for it.
            this.photoView.setTypeface(Typefaces.getMtripSubjectsFont(v.getContext().getApplicationContext()));
            this.titleView = (TextView) v.findViewById(R.id.titlePoiTv);
        }

        public final void bind(final Cursor cursor) {
            // The row id comes from column 0 and the position from the cursor's current row; the
            // other values are looked up by column name.
            rowId = cursor.getInt(0);
            position = cursor.getPosition();
            titleView.setText(cursor.getString(cursor.getColumnIndex("ZA_ZNAME")));
            this.photoView.symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
            String avatar = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
            // A blank picture clears the bitmap, so a reused holder does not keep the image of an
            // earlier row.
            if (!TextUtils2.isBlank(avatar)) {
                ImageLoader.load(this.photoView, avatar, cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP")));
            } else {
                this.photoView.setImageBitmap(null);
            }
        }
    }
}
