/*
 * Base fragment for one POI page in a pager: it inflates the layout a subclass supplies, binds the
 * shared picture, description, read-more, nearby, safety-score and address/contact views, and then
 * calls the subclass's loadItem with the page number taken from its arguments. onCreate must run
 * before onViewCreated, because it reads the number and dialogMode that bindViews and loadItem
 * use. Picture load results go from pictureCallback through showPicture/hidePicture to the handler
 * as messages 3 and 2, which onPageMessage handles by swapping the MotionLayout scene and telling
 * the parent pager. Subclasses build Object arrays with the build* helpers and pass them to the
 * update* methods, which check isActivityGone before touching views. onDestroy nulls the handler,
 * views and item, so later callbacks do nothing.
 */
package com.velbevik.view.fragment.poi2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Layout;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.ImportMapTask;
import com.velbevik.background.ShareTask;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.poi.MapMarker;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.ScoreColorTextView;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialog.AddPlaceDialogFragment;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;
import com.velbevik.view.fragment.poidetail.album.PoiPhotoFragment;
import com.velbevik.view.task.BackgroundTask;
import com.velbevik.view.web.DescriptionDialog;
import com.velbevik.view.web.HtmlHelper;
import com.tahiti.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as click, import, add-place, photo-source, pager-page and photo-change listener at once, so
 * all those callbacks land here and most of them finish by reloading through loadItem(number).
 */
public abstract class AbstractPoiFragment extends MtripBaseFragment
        implements View.OnClickListener,
        ImportMapTask.ImportListener,
        AddPlaceDialogFragment.AddPlaceCallback,
        PhotoSourceDialog.PhotoSourceListener,
        BasePoiPagerFragment.PoiPageHost,
        PoiPhotoFragment.OnPhotosChangedListener {

    /**
     * The POI on this page, set by subclass code; onDestroy clears its cache and nulls it, so
     * every use checks for null first.
     */
    public Poi item;
    /**
     * Page number from the "num" argument, 1 when there are no arguments; it is passed to
     * bindViews and loadItem and is also what toString returns.
     */
    protected int number;
    protected int currentPosition;
    protected boolean isLoaded;
    /**
     * Read from "mode_poi_dialog": 1000 when there are no arguments, and Bundle's 0 default when
     * the key is missing; 141000 leaves the nearby view hidden with no click listener.
     */
    protected int dialogMode;
    protected String language;

    protected ImageViewWithCallBack pictureView;
    protected boolean canShowPicture = true;
    /**
     * Cancelled in onDetach and again in onDestroy, where it is also released.
     */
    protected BackgroundTask<Void, Object, Boolean> loadTask;

    private CurrencyInfo currencyInfo;
    private MotionLayout motionLayout;
    /**
     * Built with this fragment as its host; the what-values 2 and 3 sent through it are the ones
     * onPageMessage handles. It is nulled in onDestroy, which turns showPicture and hidePicture
     * into no-ops.
     */
    private BasePoiPagerFragment.WeakPoiHandler handler = new BasePoiPagerFragment.WeakPoiHandler(this);
    /**
     * Created at field initialisation, so it already exists when bindViews attaches it to
     * pictureView.
     */
    protected ImageLoadCallback pictureCallback = createPictureCallback();

    protected TextView descriptionView;
    private View descriptionContainer;
    private View readMoreView;
    private View nearByView;
    private View safetyScoreView;
    protected MapMarker safetyScore;
    private ScoreColorTextView scoreView;
    private View addressContactView;

    /**
     * Tracks which MotionLayout scene is loaded; starting true means the first message 3 reloads
     * nothing, while the first message 2 switches to the no-picture scene.
     */
    private boolean pictureShown = true;


    protected abstract void loadItem(int position);

    protected abstract int getLayoutId();

    /**
     * Logs only a real item: a null item or an mtripId of 0 or less sends no event.
     */
    public static void logViewItem(Poi item, Context context) {
        if (item != null && item.mtripId > 0) {

            AnalyticsHelper.logEvent2(context, "view_item", new BundleBuilder()
                    .putInt("item_id", item.mtripId)
                    .putString("item_category", item.analyticsCategoryName)
                    .putString("item_name", item.name)
                    .bundle
            );
        }
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }
        // Both the description container and its read-more link open the full description dialog;
        // pictureView, nearByView and safetyScoreView also register this listener but reach the
        // default case here.
        switch (view.getId()) {

            case R.id.descriptionInc:
            case R.id.readMoreTV:

                // The title falls back to the name when description2 is blank; newlines become
                // <br/> tags, and a null description gives an empty string.
                if (item != null)
                    DescriptionDialog.showDescription(TextUtils2.defaultIfBlank(item.description2, item.name), item.description != null ? item.description.replaceAll("\n", "<br/>") : "", getChildFragmentManager());

                break;
            default:
                break;
        }
    }

    @Override
    public String toString() {
        return "" + number;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        getClass().getName();

        // The MotionLayout is wired only when the parent listens for transitions; its tag stores
        // the "position" argument (0 if absent), which onPageMessage later reads to tell the
        // parent which page changed.
        if (getParentFragment() instanceof MotionLayout.TransitionListener)
        {
            motionLayout = view.findViewById(R.id.poiMotionLayout);

            if (motionLayout != null) {

                motionLayout.setTag(R.string.view_position_key, getArguments().getInt("position", 0));
                motionLayout.setTransitionListener((MotionLayout.TransitionListener) getParentFragment());
            }
        }

        // Views are bound before loading so the update methods find them when the data arrives.
        bindViews(view, number);
        loadItem(number);
    }

    /**
     * Every optional section starts hidden and is revealed only by the matching update method; the
     * picture alone starts visible until a load fails.
     */
    protected void bindViews(View fragmentView, int position) {
        addressContactView = fragmentView.findViewById(R.id.addressContactInc);

        pictureView = fragmentView.findViewById(R.id.pictureAttractionDescription);
        pictureView.setImageCallBack(pictureCallback);
        pictureView.setVisibility(View.VISIBLE);
        pictureView.setOnClickListener(this);

        descriptionView = fragmentView.findViewById(R.id.descriptionTV);
        descriptionView.setVisibility(View.GONE); //hidden
        descriptionContainer = fragmentView.findViewById(R.id.descriptionInc);
        descriptionContainer.setVisibility(View.GONE); //hidden
        descriptionContainer.setOnClickListener(this);

        readMoreView = descriptionContainer.findViewById(R.id.readMoreTV);
        readMoreView.setVisibility(View.GONE);
        readMoreView.setOnClickListener(this);

        // The nearby section is optional in the layout; in dialog mode 141000 it stays hidden and
        // gets no click listener.
        if ((nearByView = fragmentView.findViewById(R.id.nearByInc)) != null) {
            nearByView.setVisibility(View.GONE); //hidden
            if (nearByView != null)
                if (dialogMode == 141000)
                    nearByView.setVisibility(View.GONE);
                else {
                    nearByView.setOnClickListener(this);
                }
        }

        // scoreView is looked up only when the safety-score container exists; updateSafetyScore
        // checks only the container.
        if ((safetyScoreView = fragmentView.findViewById(R.id.safetyScoreCV)) != null) {
            scoreView = fragmentView.findViewById(R.id.scoreTV);
            safetyScoreView.setVisibility(View.GONE); //hidden
            safetyScoreView.setOnClickListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Stops loading once detached so results are not delivered to a fragment without an
        // activity.
        if (loadTask != null)
            loadTask.cancel();
    }

    /**
     * Saving re-reads the item so the page shows the stored changes.
     */
    @Override
    public final void onPlaceSaved(int id, boolean isActivity) {
        loadItem(number);
    }

    @Override
    public final void onPlaceDeleted() {
        ((BaseMtripActivity) getActivity()).exitFlow();
    }

    @Override
    public Poi getPoi() {
        return item;
    }

    /**
     * Runs on the handler's thread; any exception is reported rather than thrown.
     */
    @Override
    public void onPageMessage(Message msg) {

        try {

            if (isActivityGone()) {
                return;
            }

            if (msg != null) {
                // 2: picture could not be loaded, 3: picture loaded
                switch (msg.what) {

                    case 2:

                        if (pictureView != null)
                            pictureView.setVisibility(View.GONE);

                        // The scene is reloaded only when the state changes, and pictureShown
                        // flips only when a MotionLayout exists, so without one each failure
                        // message just hides the picture again.
                        if (pictureShown) {

                            if (motionLayout != null) {
                                motionLayout.loadLayoutDescription(R.xml.scene_poi_items_no_picture);
                                if (getParentFragment() instanceof BasePoiPagerFragment) {
                                    ((BasePoiPagerFragment) getParentFragment()).showIfCurrent((int) motionLayout.getTag(R.string.view_position_key));
                                }
                                pictureShown = false;
                            }
                        }
                        break;


                    // Restoring the picture scene passes the current progress, so the parent can
                    // fade this page if it is the current one.
                    case 3:

                        if (pictureView != null)
                            pictureView.setVisibility(View.VISIBLE);

                        if (!pictureShown) {

                            if (motionLayout != null) {
                                motionLayout.loadLayoutDescription(R.xml.scene_poi_items);
                                if (getParentFragment() instanceof BasePoiPagerFragment) {
                                    ((BasePoiPagerFragment) getParentFragment()).fadeIfCurrent(motionLayout.getProgress(), (int) motionLayout.getTag(R.string.view_position_key));
                                }
                                pictureShown = true;
                            }
                        }
                }
            }
        } catch (Exception e) {

            ExceptionReporter.logException(e, false);
        }
    }

    @Override
    public final boolean isActivityGone() {

        // Also counts a detached fragment as gone, which every guarded update in this class relies
        // on.
        return super.isActivityGone() || isDetached();
    }

    @Override
    public void logError(int msgId, String tag, Object params) {

        // Intercepts the "show in Maps" prompt: when showNoInternet returns true, the item's map
        // search URL opens in a custom tab; every other message id goes to the superclass.
        if (msgId == R.string.Do_you_want_to_show_this_location_in_the_Maps_application__) {

            if (showNoInternet()) {
                if (item != null)
                    ActivityNavigator.openCustomTab(MapDao.searchUrlForPoint(item), (BaseMtripActivity) getActivity());
            }
        } else
            super.logError(msgId, tag, params);
    }

    /**
     * Acts only on RESULT_OK. Codes 84 (camera) and 81 (picked image) both start an import under
     * id 81: the camera case reads the saved camera URI, the picker case the returned data URI. 80
     * shares, 304 starts a route, 647 restarts the activity. The superclass is always called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case 647:

                    ((BaseMtripActivity) getActivity()).restart();
                    break;

                case 84:

                    if (item != null)
                        new ImportMapTask(81, this, getContext()).execute(CommonUtils.getCameraImageUri(getContext()), item.id);
                    break;

                case 81:
                    if (item != null)
                        new ImportMapTask(81, this, getContext()).execute(data.getData(), item.id);
                    break;

                case 80:

                    // Shares only when the result action is "send_by_mail"; the subject is "city |
                    // category", and a null description is sent as a single space.
                    if (item != null && "send_by_mail".equalsIgnoreCase(data != null ? data.getAction() : null))
                        new ShareTask((BaseMtripActivity) getActivity()).execute(item.mtripId, CityQueries.getPoiCityName(item.id, SuggestionDao.getInstance(getContext())) + " | " + item.categoryName, item.description != null ? item.description : " ", item.name, item.picture);

                    break;

                case 304:

                    MapDao.startRouteFromIntent(data, AppSettings.getEndPoiId(getContext()), (BaseMtripActivity) getActivity());
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Defaults apply only when there are no arguments at all.
        number = args != null ? args.getInt("num") : 1;
        dialogMode = args != null ? args.getInt("mode_poi_dialog") : 1000;
        language = AppSettings.getInstance(getContext()).locale.getLanguage();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }

        new StringBuilder("onDestroy poi ").append(number);
        language = null;
        handler = null;

        // The bitmap is recycled and the callback detached before the view is released, so a late
        // load cannot draw into it.
        if (pictureView != null) {

            final Drawable drawable = pictureView.getDrawable();

            if (drawable instanceof BitmapDrawable) {

                Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
                if (bmp != null)
                    bmp.recycle();
            }

            pictureView.setImageBitmap(null);
            pictureView.setImageCallBack(null);
            pictureView = null;
        }

        if (item != null) {
            item.clearCache();
            item = null;
        }

        currencyInfo = null;
        pictureCallback = null;
        motionLayout = null;
        descriptionView = null;
        descriptionContainer = null;
        readMoreView = null;
        nearByView = null;
        safetyScoreView = null;
        scoreView = null;
        safetyScore = null;
    }

    @Override
    public final float getFadeProgress() {

        // Returns 0 when this page has no MotionLayout.
        return motionLayout != null ? motionLayout.getProgress() : 0;
    }

    @Override
    public final boolean usesFade() {

        // True while the picture scene is loaded, so the pager fades only pages that show a
        // picture.
        return pictureShown;
    }

    @Override
    public final boolean isAborted() {

        return isActivityGone();
    }

    @Override
    public final void onImportFinished(Integer result, String newMessage) {

        // Both import callbacks report the same status id 145: first as a status while running,
        // then as a message when done.
        showMessage(145);
    }

    @Override
    public final void onImportStarted() {

        showStatus(145);
    }

    @Override
    public final void onPhotosChanged() {
        loadItem(number);
    }

    @Override
    public final void onPhotoSourceChosen(int index) {

        // Index 0 opens the image picker and 1 the camera under request 84, which onActivityResult
        // handles; any other index is ignored.
        if (index == 0) {

            ActivityNavigator.openImagePicker(false, this);
        } else if (index == 1) {

            ActivityNavigator.takePhoto(84, this);
        }
    }

    /**
     * Both callbacks do nothing once the page is gone or its picture or item is cleared; a failure
     * always returns true.
     */
    protected ImageLoadCallback createPictureCallback() {

        return new ImageLoadCallback() {
            @Override
            public final void onLoadSuccess() {

                if (!isActivityGone() && pictureView != null && item != null) {

                    showPicture();
                }
            }

            @Override
            public final boolean onLoadFailure() {

                if (!isActivityGone() && pictureView != null && item != null) {

                    hidePicture();
                }
                return true;
            }
        };
    }

    /**
     * Sends message 3, which onPageMessage treats as "picture loaded".
     */
    protected final void showPicture() {

        if (handler != null && !isActivityGone())
            handler.sendEmptyMessage(3);
    }

    /**
     * Sends message 2, the "picture could not be loaded" case.
     */
    protected final void hidePicture() {

        if (handler != null && !isActivityGone())
            handler.sendEmptyMessage(2);
    }

    protected final boolean isSavedItem() {

        return Trip.hasVisitForPoi(item, SuggestionDao.getInstance(getContext()));
    }

    /**
     * Builds the price line only when a selected currency exists and subjectId is positive, and
     * drops the last line break, so "12 EUR\n" becomes "12 EUR". Returns null when the page is
     * gone, when there is no price, or on error.
     */
    protected final String getDescriptionText() {

        try {

            if (isActivityGone()) {
                return null;
            }

            String result = "";
            CurrencyInfo curr = getItemInfo();
            if (curr != null && item != null && item.subjectId > 0) {
                String price = item.getPriceText(SuggestionDao.getInstance(getContext()), getContext());
                if (price != null && price.trim().length() > 0)
                    result += price;
            }
            if (result.length() > 0) {
                if (TextUtils2.isBlank(result))
                    result = "";

                // drop the trailing line break
                if (result.endsWith("\n")) {
                    try {
                        result = result.substring(0, result.lastIndexOf("\n"));
                    } catch (Exception ex) {
                        ExceptionReporter.logException(ex, false);
                    }
                }

                return result;
            }

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Looked up once from the DAO and then cached until onDestroy.
     */
    public final CurrencyInfo getItemInfo() {

        if (currencyInfo == null)
            currencyInfo = CurrencyInfo.getSelectedCurrency(SuggestionDao.getInstance(getContext()));

        return currencyInfo;
    }

    /**
     * Returns {1118, picture name, full URL}. The URL is built only for a non-blank name with a
     * positive pictureId, otherwise it is null; updateAddress reads indexes 1 and 2 of this
     * layout.
     */
    protected final Object[] buildFirstRowArgs() {

        final String fileName = item.picture;
        final int cityId = item.pictureId;
        final String fullFileName;

        if (!TextUtils2.isBlank(fileName) && cityId > 0) {

            fullFileName = ImageUrls.imageUrl(cityId, fileName);

        } else
            fullFileName = null;

        return new Object[]{1118, fileName, fullFileName};
    }

    /**
     * Returns {115, value}: a non-blank description is parsed from HTML with tabs kept, anything
     * else is passed through as is, including null.
     */
    protected final Object[] buildAddressArgs() {

        String address = item.getDescription();
        final Object result;
        if (!TextUtils2.isBlank(address) && address.trim().length() > 0)
            result = CommonUtils.fromHtmlWithTabs(address, false, null);
        else
            result = address;

        return new Object[]{115, result};
    }

    /**
     * Returns {112, Spanned}, or {112, ""} when conversion yields null, which updateDescription
     * then treats as no text.
     */
    protected final Object[] buildWebsiteArgs() {

        Object html = HtmlHelper.toSpanned(item.description, item.isActivity, getResources());
        if (html == null)
            html = "";
        return new Object[]{112, html};
    }

    /**
     * Strips tags with a lazy DOTALL match, so "<b>Hi</b>\n<i>x</i>" becomes "Hi\nx", then
     * re-wraps it with HTML breaks. Returns {112, ""} for a blank description or on error.
     */
    protected final Object[] buildPlainDescription(BackgroundTask bgTask) {

        try {
            // plain text for expose textview only
            if (!TextUtils2.isBlank(item.description)) {
                Matcher mat = Pattern.compile("<.*?>", Pattern.DOTALL).matcher(item.description);

                StringBuffer stb = new StringBuffer();
                while (mat.find())
                    mat.appendReplacement(stb, "");

                mat.appendTail(stb);

                String fullText = HtmlHelper.fixImageSources(HtmlHelper.toHtmlWithBreaks(stb.toString())).trim();
                // Checked after the costly text work, so a cancelled or orphaned task returns null
                // instead of a result.
                if (isActivityGone() || bgTask.future.isCancelled()) {
                    return null;
                }
                // Caps the HTML at 2000 characters before parsing: a 5000-character text keeps its
                // first 2000.
                int maxLength = Math.min(fullText.length(), 2000); // limit load text
                return new Object[]{112, CommonUtils.fromHtmlPlain(fullText.substring(0, maxLength))};
            }
        } catch (Exception e) {

            ExceptionReporter.logException(e, false);
        }
        return new Object[]{112, ""};
    }

    /**
     * Shows the text only when dataResults[1] is a non-blank Spanned; read-more is hidden first
     * and shown again only if a later layout pass finds the last line ellipsized.
     */
    protected final void updateDescription(final Object[] dataResults) {
        try {
            if (!isActivityGone() && descriptionContainer != null && descriptionView != null && readMoreView != null) {

                Object value = dataResults[1];
                boolean hasText = (value instanceof Spanned && value.toString().trim().length() > 0);

                descriptionContainer.setVisibility(hasText ? View.VISIBLE : View.GONE);
                if (readMoreView != null)
                    readMoreView.setVisibility(View.GONE);

                descriptionView.setVisibility(hasText ? View.VISIBLE : View.GONE); // may not be null here so no redundant checks
                if (hasText) {
                    descriptionView.setText((Spanned) value);
                    descriptionView.invalidate();
                    descriptionView.forceLayout();

                    // A view already expanded to unlimited lines can't be ellipsized, so no
                    // listener is added.
                    if (descriptionView.getMaxLines() != Integer.MAX_VALUE && readMoreView != null) { // skip readmore if expanded
                        descriptionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public final void onGlobalLayout() {

                                if (isActivityGone()) {
                                    return;
                                }

                                Layout layout = descriptionView.getLayout();
                                // may eventually not yet ready
                                if (layout != null) {
                                    int line = layout.getLineCount();
                                    if (line > 0) {
                                        // A positive ellipsis count on the last laid-out line
                                        // means the text was cut off.
                                        int ellipsisCount = layout.getEllipsisCount(line - 1);
                                        boolean readMoreVisible = ellipsisCount > 0;
                                        readMoreView.setVisibility(readMoreVisible ? View.VISIBLE : View.GONE);
                                    }
                                }
                                // The listener removes itself after its first pass, so each update
                                // measures once.
                                descriptionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            // On any failure the whole description section is hidden rather than left half-filled.
            if (descriptionContainer != null)
                descriptionContainer.setVisibility(View.GONE);
        }
    }

    protected final void setNearByVisible(boolean show) {

        if (!isActivityGone() && nearByView != null)
            nearByView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A non-MapMarker argument, null included, hides the score. A marker's priority sets the
     * color, the score and the text; the formatted number set last is what stays shown.
     */
    protected final void updateSafetyScore(Object arg) {

        if (!isActivityGone() && safetyScoreView != null) {

            if (arg instanceof MapMarker) {
                safetyScore = (MapMarker) arg;
                scoreView.setText(String.valueOf(safetyScore.priority));
                safetyScoreView.setVisibility(View.VISIBLE);
                scoreView.setBackgroundColor(MarkerBalloonFactory.scoreToColor(safetyScore.priority));
                scoreView.setScore(safetyScore.priority);
                scoreView.setText(ViewUtils.formatNumber(safetyScore.priority, getContext()));
            } else
                safetyScoreView.setVisibility(View.GONE);
        }
    }


    /**
     * The hook runs before visibility is reported as false; both default to doing nothing.
     */
    protected final void resetViews() {

        onResetHook();
        onVisibilityChanged(false);
    }

    protected void onResetHook() {

    }

    protected void onVisibilityChanged(boolean visible) {

    }

    /**
     * Reads the layout from buildFirstRowArgs: index 1 is the file name and index 2 the full URL.
     * A blank name calls onLoadFailure directly, which hides the picture through message 2.
     */
    protected final void updateAddress(Object[] dataResults) {
        getClass().getName();


        if (isActivityGone()) {
            return;
        }

        final String fileName = TextUtils2.toStringOrEmpty(dataResults[1]);
        final Object fullFileName = dataResults[2];

        if (TextUtils2.isBlank(fileName)) {
            pictureCallback.onLoadFailure();

        } else {

            ImageLoader.loadCachedImage(fileName, fullFileName != null ? fullFileName.toString() : null, pictureView);
        }
    }

    /**
     * Shows the address/contact block only when hasAdditionalInfo finds something to show in it.
     */
    protected final void updateAddressContact() {
        // show address, website, telephone and email

        if (hasAdditionalInfo()) {

            addressContactView.setVisibility(View.VISIBLE);
        } else
            addressContactView.setVisibility(View.GONE);

    }

    /**
     * Any one of these is enough: the item in bounds, a phone, an email longer than 3 characters,
     * or a description. A homepage URL counts only while isLoaded is false. For example, "a@b"
     * alone does not count.
     */
    protected boolean hasAdditionalInfo() {

        return item != null && (item.isInBounds()
                || !TextUtils2.isBlank(item.phone)
                || (item.email != null && item.email.length() > 3)
                || !TextUtils2.isBlank(item.getDescription())
                || (!isLoaded && CommonUtils.isUrl(item.homepage)));
    }

}
