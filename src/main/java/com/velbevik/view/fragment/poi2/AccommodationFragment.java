/*
 * Shows the detail screen for one accommodation point of interest. loadItem starts a background
 * task that loads the Poi and then publishes a series of progress messages. Each message is an
 * Object array whose element 0 is an integer code and whose later elements are its payload.
 * onProgressUpdate dispatches on that code on the UI thread to fill in the title, logo, safety
 * score, review section, related-POI list and check-in rows. onPostExecute reveals the route and
 * map buttons once loading succeeds. bindViews must run before any message arrives, because the
 * handlers write to the views it caches; onDestroy releases those views and closes the related-POI
 * cursor.
 */
package com.velbevik.view.fragment.poi2;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbevik.cdn.ImageUrls;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.query.UserPoiRelations;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.poi.Poi;
import com.velbevik.poi.SafetyScoreQueries;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.list.LinearListView;
import com.velbevik.view.fragment.dialog.UserMessageDialog;
import com.velbevik.view.fragment.dialog.ValueChangeListener;
import com.velbevik.view.fragment.poi.PoiDetailHelper;
import com.velbevik.view.fragment.poi.ReportPoiErrorDialog;
import com.velbevik.view.fragment.poidetail.review.ContactClickListener;
import com.velbevik.view.fragment.poidetail.review.ReviewInclude;
import com.velbevik.view.fragment.poidetail.review.YelpRatingHolder;
import com.velbevik.view.fragment.transport.AddAccommodationDialog;
import com.velbevik.view.fragment.transport.AddItemCallback;
import com.velbevik.view.item.Callback;
import com.velbevik.view.item.RecordFields;
import com.velbevik.view.task.BackgroundTask;
import com.velbevik.view.travel.menu.VoyageItemsAdapter.TransportOptionsHolder;
import com.tahiti.R;

import java.text.NumberFormat;
import java.util.List;

/**
 * Add-item notifications are passed up to whoever hosts this fragment. Menu value changes and sent
 * user messages go to PoiDetailHelper together with the currently loaded item.
 */
public class AccommodationFragment extends PoiDetailFragment implements AddItemCallback, UserMessageDialog.UserMessageListener, ValueChangeListener {

    /**
     * Holds one inflated row per accommodation record delivered under code 1122, and is emptied
     * before each refill.
     */
    private LinearLayout checkingContainer;
    private TextView visitCallTitle;
    private TextView visitEmailTitle;
    private TextView visitWebsiteTitle;
    private TransportOptionsHolder transportOptionView;
    private TextView categoryView;
    /**
     * The current review-style section: a ReviewInclude for code 113 or a YelpRatingHolder for
     * code 1133244. Switching type completes the old holder first, and onDestroy completes
     * whichever one is left.
     */
    private Callback infoSection;
    private TextView contactInfoView;
    private LinearListView linkedPoiList;
    private View contactInfoContainer;
    /**
     * Owns the call, web and mail buttons whose visibility code 1110 sets; onDestroy calls
     * clearViews on it before dropping it.
     */
    private ContactClickListener contactInfoHelper;
    private TextView titleView;
    private TextView translationTitleView;
    private View editPoiContainer;
    private View routeButton;
    private View locateOnMapButton;
    private TextView editPoiButton;
    /**
     * The callback set in bindViews shows this on a successful load and makes it INVISIBLE, still
     * taking space, on failure.
     */
    private ImageViewWithCallBack headerLogo;

    @Override
    public final void notifyUpdated() {
        // The parent fragment takes precedence over the activity; if neither implements
        // AddItemCallback, the notification is dropped silently.
        if (getParentFragment() instanceof AddItemCallback) {
            ((AddItemCallback) getParentFragment()).notifyUpdated();
        } else if (getActivity() instanceof AddItemCallback) {
            ((AddItemCallback) getActivity()).notifyUpdated();
        }
    }

    @Override
    public final void notifyItemSelected(final int id) {
        // Uses the same routing as notifyUpdated and passes the id through unchanged.
        if (getParentFragment() instanceof AddItemCallback) {
            ((AddItemCallback) getParentFragment()).notifyItemSelected(id);
        } else if (getActivity() instanceof AddItemCallback) {
            ((AddItemCallback) getActivity()).notifyItemSelected(id);
        }
    }

    @Override
    public final void notifyClosed() {
        if (getParentFragment() instanceof AddItemCallback) {
            ((AddItemCallback) getParentFragment()).notifyClosed();
        } else if (getActivity() instanceof AddItemCallback) {
            ((AddItemCallback) getActivity()).notifyClosed();
        }
    }

    @Override
    public void onClick(final View view) {
        // Clicks that arrive before the item has loaded are ignored, including those the
        // superclass would handle.
        if (item == null) {
            return;
        }
        // A positive mtripId makes the edit button open the error-report dialog, ahead of the
        // share/user branch; for example, mtripId 5 with userId 3 still opens
        // ReportPoiErrorDialog.
        if (view.getId() == R.id.editPoiBtn && item.mtripId > 0) {
            ReportPoiErrorDialog.showDialog(getChildFragmentManager());
        } else if (item.shareId > 0 || item.userId > 0) {
            if (view.getId() == R.id.editPoiBtn) {
                // The edit dialog for share- or user-owned items is keyed by item.id and the
                // boolean argument takeFirstCurrentDayNumber, so this branch relies on the
                // fragment having arguments.
                AddAccommodationDialog.showDialog(getChildFragmentManager(), item.id, getArguments().getBoolean(
                        "takeFirstCurrentDayNumber"));
            } else {
                super.onClick(view);
            }
        } else {
            // Locate-on-map, route and any other clicks on items without a positive shareId or
            // userId fall through to the superclass.
            super.onClick(view);
        }
    }

    @Override
    public final void onValueChanged(final int oldValue, final int newValue) {
        // item may still be null here if the load task has not yet stored it.
        PoiDetailHelper.handleMenuItem(this, item, oldValue, newValue);
    }

    @Override
    public final void onMessageSent(final String msg, final int id) {
        PoiDetailHelper.sendPoiReport(this, item, msg, id);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.guide_html_poi_activity_accomodation_type;
    }

    @Override
    protected final void bindViews(final View view, final int id) {
        // The superclass binds its views first; the fields below are then resolved from the same
        // inflated layout.
        super.bindViews(view, id);
        categoryView = (TextView) view.findViewById(R.id.categoryTV);
        headerLogo = (ImageViewWithCallBack) view.findViewById(R.id.hearderAccoLogoIV);
        // The callback only toggles visibility. onLoadFailure always returns false and uses
        // INVISIBLE, so the header keeps its space.
        headerLogo.setImageCallBack(new ImageLoadCallback() {
            @Override
            public final void onLoadSuccess() {
                headerLogo.setVisibility(View.VISIBLE);
            }

            @Override
            public final boolean onLoadFailure() {
                headerLogo.setVisibility(View.INVISIBLE);
                return false;
            }
        });
        titleView = (TextView) view.findViewById(R.id.titlePoiTV);
        translationTitleView = (TextView) view.findViewById(R.id.translationTitleParagraphTV);
        editPoiContainer = view.findViewById(R.id.editPoiInc);
        editPoiButton = (TextView) view.findViewById(R.id.editPoiBtn);
        editPoiButton.setOnClickListener(this);
        // Edit controls start hidden until code 1110 decides whether the item can be edited or
        // reported.
        editPoiContainer.setVisibility(View.GONE);
        locateOnMapButton = view.findViewById(R.id.locateOnMapBtn);
        // The locate and route buttons both route to onClick above; onPostExecute later shows or
        // hides them according to mapReady.
        locateOnMapButton.setOnClickListener(this);
        routeButton = view.findViewById(R.id.routeBtn);
        routeButton.setOnClickListener(this);
        contactInfoView = (TextView) view.findViewById(R.id.contactInfo);
        // The address icon is always hidden on this screen.
        view.findViewById(R.id.iconAddress).setVisibility(View.GONE);
        contactInfoContainer = view.findViewById(R.id.contactInfoInc);
        contactInfoHelper = new ContactClickListener(view, this);
        linkedPoiList = (LinearListView) view.findViewById(R.id.linkedPoiLV);
        // Hidden until a cursor with at least one row arrives under code 1212.
        linkedPoiList.setVisibility(View.GONE);
        checkingContainer = (LinearLayout) view.findViewById(R.id.checking_container_ll);
        // Route taps from the transport options go to AccommodationRouteListener, which reads
        // item.accoId at click time rather than now.
        transportOptionView = new TransportOptionsHolder(view.findViewById(R.id.transportOptionLL), new AccommodationRouteListener(this));
        visitCallTitle = (TextView) view.findViewById(R.id.visitCallTitleTV);
        visitEmailTitle = (TextView) view.findViewById(R.id.visitEmailTitleTV);
        visitWebsiteTitle = (TextView) view.findViewById(R.id.visitWebsiteTitleTV);
    }

    @Override
    public final void loadItem(final int itemId) {
        // Each call replaces loadTask with a new task. doInBackground returns loadPoiData's
        // Boolean, which onPostExecute then checks.
        loadTask = new BackgroundTask() {
            @Override
            public final Object doInBackground() {
                return loadPoiData();
            }

            // Returns false when the screen is gone, the task is cancelled, or the item is missing
            // or has no positive subjectId. Any exception is logged and still yields true, so
            // onPostExecute runs its success path with whatever was already published.
            private Boolean loadPoiData() {
                try {
                    // Liveness is checked again between stages so that a cancelled task stops
                    // before doing further database work.
                    if (isActivityGone() || future.isCancelled()) {
                        return false;
                    }
                    this.getClass().getName();
                    SuggestionDao dao = SuggestionDao.getInstance(getContext());
                    Integer.valueOf(itemId);
                    MapManager.obtain(getContext());
                    // Stores the result in the shared item field, which the UI-thread handlers,
                    // onClick and the route listener all read.
                    item = Poi.loadPoi(itemId, period, dao);
                    if (item == null) {
                        return false;
                    }
                    if (item.subjectId <= 0) {
                        return false;
                    }
                    if (isActivityGone() || future.isCancelled()) {
                        return false;
                    }
                    Integer.valueOf(itemId);
                    publishProgress(buildFirstRowArgs());
                    Integer.valueOf(itemId);
                    String accoCode = item.accoCode;
                    // A blank accoCode gives a null URL, but the asset name is built either way.
                    // For example, accoCode H12 gives picture_acco_logo_img_H12.png together with
                    // ImageUrls.hotelLogoUrl("H12").
                    String logoUrl = !TextUtils2.isBlank(accoCode) ? ImageUrls.hotelLogoUrl(accoCode) : null;
                    publishProgress(1124, "picture_acco_logo_img_" + accoCode + ".png", logoUrl);

                    if (isActivityGone() || future.isCancelled()) {
                        return false;
                    }
                    // mapReady is read only in onPostExecute, where it decides the route and map
                    // buttons.
                    mapReady = item.isInBounds();
                    boolean closed;
                    // A closed item stays closed unless dialogMode is 141000, which clears the
                    // flag before the item is published.
                    if (item.closed && dialogMode != 141000) {
                        getActivity();
                        closed = true;
                    } else {
                        closed = false;
                    }
                    item.closed = closed;
                    // Code 1110 carries the Poi itself. Its handler reads display fields from this
                    // payload but takes the closed flag from item.
                    publishProgress(1110, item);
                    Integer.valueOf(itemId);
                    // The nearest safety score for the item's coordinates is sent as code 117.
                    Object safetyScore = SafetyScoreQueries.findNearestScore(item.getLatitude(), item.getLongitude(), dao);
                    publishProgress(117, safetyScore);
                    Integer.valueOf(itemId);
                    publishProgress(buildPlainDescription(this));
                    // Because && binds tighter than ||, this reads as (reviewable and shareId > 0)
                    // or mtripId > 0; for example, mtripId 4 publishes code 113 even when the item
                    // is not reviewable. The payload is true only when the item has a review and
                    // mtripId is positive.
                    if (item.reviewable && item.shareId > 0 || item.mtripId > 0) {
                        boolean canQuery = item.hasReview && item.mtripId > 0;
                        publishProgress(113, canQuery);
                    }

                    Integer.valueOf(itemId);
                    publishProgress(buildAddressArgs());
                    // The related-POI cursor crosses to the UI thread as code 1212. From then on
                    // the adapter owns it, and every path that drops the message closes it
                    // instead.
                    Cursor relatedPoiCursor = UserPoiRelations.queryRelatedPois(item.shareId, false, dao);
                    publishProgress(1212, CommonUtils.prepareCursor(relatedPoiCursor));
                    // Each String[] row becomes one check-in row under code 1122.
                    List<String[]> accoContacts = TripVisitDao.loadAccommodationRows(dao, item, true);
                    publishProgress(1122, accoContacts);
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return true;
            }

            @Override
            public final void onPreExecute() {
                // canShowPicture stays true only while the task runs; onPostExecute resets it.
                canShowPicture = true;
            }

            @Override
            public final void onProgressUpdate(Object[] values) {
                // Dropped messages still close any Cursor payload, so a cancelled or stale 1212
                // message does not keep a cursor open.
                if (future.isCancelled()) {
                    closeCursorPayload(values);
                    return;
                }
                // Every message needs a code plus at least one payload element; shorter arrays are
                // dropped.
                if (values == null || values.length < 2 || values[0] == null || isActivityGone()) {
                    closeCursorPayload(values);
                    return;
                }

                try {
                    // The code is parsed from its string form, so either an Integer or a numeric
                    // String works; anything else throws and is logged by the catch below.
                    int current = Integer.valueOf(values[0].toString());
                    AccommodationFragment.this.getClass().getName();
                    new StringBuilder("onProgressUpdate").append(itemId).append("|| current ").append(current);
                    switch (current) {
                        case 1110:
                            AccommodationFragment.this.getClass().getName();
                            if (!isActivityGone() && getActivity() != null) {
                                if (values[1] != null) {
                                    if (values[1] instanceof Poi) {
                                        Poi poi = (Poi) values[1];

                                        // The title shows description2. When that differs from
                                        // name ignoring case, name appears underneath as a
                                        // translation line; a null description2 hides that line.
                                        titleView.setText(poi.description2);
                                        ViewUtils.setTextOrHide(categoryView, poi.categoryName);
                                        if (poi.description2 != null && !poi.description2.equalsIgnoreCase(poi.name)) {
                                            translationTitleView.setVisibility(View.VISIBLE);
                                            translationTitleView.setText(poi.name);
                                        } else {
                                            translationTitleView.setVisibility(View.GONE);
                                        }
                                        boolean hasPhone = !TextUtils2.isBlank(poi.phone);
                                        contactInfoHelper.callButton.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
                                        boolean isUrl = CommonUtils.isUrl(poi.homepage);
                                        // The website button needs a URL homepage and stays hidden
                                        // once isLoaded is set.
                                        contactInfoHelper.visitWebSiteButton.setVisibility(!isLoaded && isUrl ? View.VISIBLE : View.GONE);
                                        // Mail needs an email longer than three characters, so a
                                        // three-character value such as a@b keeps the button
                                        // hidden.
                                        contactInfoHelper.sendMailButton.setVisibility((poi.email != null && poi.email.length() > 3) ?
                                                View.VISIBLE : View.GONE);
                                        // A positive mtripId shows the edit controls with the
                                        // report-error text, and a zero mtripId with a non-blank
                                        // localId2 shows edit-information. A negative mtripId, or
                                        // zero with a blank localId2, hides them.
                                        if (poi.mtripId != 0 || TextUtils2.isBlank(poi.localId2)) {
                                            if (poi.mtripId > 0) {
                                                editPoiContainer.setVisibility(View.VISIBLE);
                                                editPoiButton.setText(poi.mtripId > 0 ? R.string.Report_error : R.string.Edit_information);
                                            } else {
                                                editPoiContainer.setVisibility(View.GONE);
                                            }
                                        } else {
                                            editPoiContainer.setVisibility(View.VISIBLE);
                                            editPoiButton.setText(R.string.Edit_information);
                                        }
                                        Integer.valueOf(itemId);
                                        // Nearby visibility follows the closed flag computed in
                                        // the background step.
                                        setNearByVisible(item.closed);
                                    }
                                }
                            }
                            break;
                        case 117: {
                            updateSafetyScore(values[1]);
                        }
                        break;
                        case 112: {
                            updateDescription(values);
                        }
                        break;

                        case 113:
                            // Switching section type completes the previous holder before
                            // replacing it, so only one holder is live at a time; a repeat of the
                            // same code reuses the existing holder.
                            if (infoSection == null || !(infoSection instanceof ReviewInclude)) {
                                if (infoSection != null) {
                                    infoSection.onComplete();
                                }
                                infoSection = new ReviewInclude(getView(), AccommodationFragment.this);
                            }
                            // A missing or non-Boolean payload is treated as false.
                            infoSection.onResult(Boolean.valueOf(values[1] != null && values[1] instanceof Boolean
                                    ? ((Boolean) values[1]).booleanValue() : false));
                            break;
                        case 1133244:
                            if (infoSection == null || !(infoSection instanceof YelpRatingHolder)) {
                                if (infoSection != null) {
                                    infoSection.onComplete();
                                }
                                infoSection = new YelpRatingHolder(getView(), AccommodationFragment.this);
                            }
                            infoSection.onResult(values[1]);
                            break;
                        case 1118:
                            updateAddress(values);
                            break;
                        case 1212:
                            if (isActivityGone()) {
                                closeCursorPayload(values);
                                break;
                            }
                            RelatedPoiAdapter lpa = (RelatedPoiAdapter) linkedPoiList.getAdapter();
                            // The list is hidden first and shown again only if the new cursor has
                            // rows.
                            linkedPoiList.setVisibility(View.GONE);
                            if (!(values[1] instanceof Cursor)) {
                                if (lpa != null) {
                                    // A non-cursor payload empties the adapter and closes the
                                    // cursor it held.
                                    Cursor old = lpa.swapCursor(null);
                                    if (old != null) old.close();
                                }
                            } else {
                                Cursor result = (Cursor) values[1];
                                if (lpa != null) {
                                    Cursor old = lpa.swapCursor(result);
                                    // The previous cursor is closed unless it is the same object,
                                    // since closing it would otherwise close the cursor just
                                    // installed.
                                    if (old != null && old != result) old.close();
                                } else {
                                    linkedPoiList.setAdapter(new RelatedPoiAdapter(result, getContext()));
                                }
                                if (linkedPoiList.getAdapter().getCount() > 0) linkedPoiList.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 115:
                            if (item != null) {
                                // The visit titles come from the loaded item, not from the
                                // payload.
                                visitCallTitle.setText(item.phone);
                                visitEmailTitle.setText(item.email);
                                visitWebsiteTitle.setText(item.getFormattedCode());
                            }
                            if (!isActivityGone()) {
                                if (contactInfoView == null || contactInfoContainer == null) {
                                    break;
                                }
                                try {
                                    // The contact text is set only when the payload is a Spanned,
                                    // but visibility is decided from the payload's trimmed string
                                    // form.
                                    contactInfoView.setText(values[1] != null && values[1] instanceof Spanned ?
                                            (Spanned) values[1] : "");
                                    final boolean visible = values[1] != null && values[1].toString().trim().length() > 0;
                                    contactInfoContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
                                    contactInfoView.setVisibility(visible ? View.VISIBLE : View.GONE);
                                } catch (Exception ignored) {
                                }
                            }
                            break;
                        case 1124:
                            AccommodationFragment.this.getClass().getName();
                            if (isActivityGone()) {
                                break;
                            }
                            String assetName = TextUtils2.toStringOrEmpty(values[1]);
                            final Object urlObject = values[2];
                            // A blank asset name counts as a failed load and hides the logo
                            // through the same callback. Otherwise the name, a possibly null URL
                            // and the graphics directory go to ImageLoader.
                            if (TextUtils2.isBlank(assetName)) {
                                headerLogo.getImageCallBack().onLoadFailure();
                                break;
                            }
                            String logoUrl = null;
                            if (urlObject != null) {
                                logoUrl = urlObject.toString();
                            }
                            ImageLoader.loadWithCacheDir(assetName, logoUrl, headerLogo, StoragePaths
                                    .getInstance(headerLogo.getContext())
                                    .getGraphicsDir());
                            break;
                        case 1122:
                            if (isActivityGone()) {
                                break;
                            }

                            // Rows are rebuilt from scratch each time, one inflated item per
                            // record, and the loop stops early if the screen goes away midway.
                            checkingContainer.removeAllViews();
                            if (values[1] instanceof List) {
                                for (String[] record : ((List<String[]>) values[1])) {
                                    if (isActivityGone()) {
                                        break;
                                    }
                                    // Inflating with attachToRoot false and then adding the row
                                    // explicitly keeps the container's layout params on each row.
                                    checkingContainer.addView(PoiDetailHelper.bindAccommodationInfo(new RecordFields(record),
                                            LayoutInflater.from(getContext()).inflate(R.layout
                                                            .guide_html_poi_activity_accomodation_type_checking_items,
                                                    checkingContainer, false)));
                                }
                            }
                            break;
                        case 1123:
                            if (isActivityGone()) {
                                break;
                            }
                            if (values[1] instanceof String) {
                                // Payload layout for 1123 is [code, options string, default
                                // CurrencyInfo, current CurrencyInfo, NumberFormat]. Elements 2 to
                                // 4 are cast without checks, so a wrong type throws into the catch
                                // below.
                                CurrencyInfo defaultCurrency = (CurrencyInfo) values[2];
                                CurrencyInfo currentCurrency = (CurrencyInfo) values[3];
                                NumberFormat priceFormat = (NumberFormat) values[4];

                                transportOptionView.bindOptions(values[1].toString(), defaultCurrency,
                                        currentCurrency, priceFormat, false, true);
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
            public final void onPostExecute(Object obj) {
                Boolean result = (Boolean) obj;
                canShowPicture = false;
                // A false or null result, cancellation or a gone screen skips everything below,
                // leaving the route and map buttons as they were.
                if (isActivityGone() || future.isCancelled() || result == null || !result) {
                    return;
                }
                // Only after a successful load does it request data with code 303 and reveal the
                // map controls.
                requestData(303, false, false);
                if (routeButton != null) {
                    // Both buttons follow mapReady for both visibility and enabled state, so an
                    // item that is out of bounds hides them.
                    routeButton.setVisibility(mapReady ? View.VISIBLE : View.GONE);
                    routeButton.setEnabled(mapReady);
                }
                if (locateOnMapButton != null) {
                    locateOnMapButton.setVisibility(mapReady ? View.VISIBLE : View.GONE);
                    locateOnMapButton.setEnabled(mapReady);
                }

                clearSelectedPosition();
            }
        };
        loadTask.execute(new Void[0]);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the period defaults to 1. With arguments but no period key,
        // Bundle.getInt returns 0.
        period = args != null ? args.getInt("period") : 1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        contactInfoContainer = null;
        locateOnMapButton = null;
        routeButton = null;
        titleView = null;
        translationTitleView = null;
        categoryView = null;
        // The adapter's cursor is swapped out and closed before the list reference is dropped, so
        // it does not outlive the fragment.
        if (linkedPoiList != null && linkedPoiList.getAdapter() instanceof RelatedPoiAdapter) {
            Cursor old = ((RelatedPoiAdapter) linkedPoiList.getAdapter()).swapCursor(null);
            if (old != null) old.close();
        }
        linkedPoiList = null;
        contactInfoView = null;
        if (contactInfoHelper != null) {
            contactInfoHelper.clearViews();
            contactInfoHelper = null;
        }
        // Completing the info section here matches the completion done when code 113 and code
        // 1133244 swap holders.
        if (infoSection != null) {
            infoSection.onComplete();
            infoSection = null;
        }
        if (checkingContainer != null) {
            checkingContainer.removeAllViews();
            checkingContainer = null;
        }
        transportOptionView = null;
        editPoiContainer = null;
        visitCallTitle = null;
        visitEmailTitle = null;
        visitWebsiteTitle = null;
        editPoiButton = null;
    }

    /**
     * Closes a Cursor carried as payload element 1 of a message that will not be delivered; other
     * payloads are left alone.
     */
    private static void closeCursorPayload(final Object[] values) {
        if (values != null && values.length > 1 && values[1] instanceof Cursor) {
            ((Cursor) values[1]).close();
        }
    }
}
