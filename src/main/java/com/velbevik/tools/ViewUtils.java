/*
 * Static helpers for Android views, map annotations, saved map positions and small background
 * jobs. The marker builders create an annotation at a location with a minimum zoom and attach an
 * inflated or supplied view; createLocationMarker and getCachedMarkerHeight measure a view once
 * and keep the result in static fields for every later call. restoreMapPosition and
 * saveMapPosition build the same preference keys from the class name and the destination name, so
 * a position is only restored for the same screen class and destination it was saved for. The
 * async helpers hand a BackgroundTask to AsyncRunner.runInBackground, where compute produces the
 * value and onResult applies it.
 */
package com.velbevik.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.MapController;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.poi.MapAnnotation;
import com.velbevik.model.Picture;
import com.velbevik.poi.Poi;
import com.velbevik.poi.SortKeys;
import com.velbevik.poi.Subject;
import com.velbevik.poi.Trip;
import com.velbevik.view.BaseMtripActivity;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKScreenPoint;
import com.tahiti.R;
import org.mapsforge.geo.GeoPoint;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.reader.header.MapFileInfo;
import org.mapsforge.map.reader.MapDatabase;

public final class ViewUtils {
    /**
     * Y offset shared by all location markers; -1 until createLocationMarker first measures a
     * marker view, after which later calls reuse it whatever context they pass.
     */
    private static int cachedMarkerOffset = -1;
    /**
     * Height kept by getCachedMarkerHeight; -1 until the first call, afterwards the first view's
     * height is returned for every view passed.
     */
    private static int cachedMarkerHeight = -1;


    /**
     * Makes the dialog window resize for the soft keyboard; it returns early when the fragment has
     * no dialog yet or the dialog has no window.
     */
    public static void setAdjustResize(DialogFragment fragment) {
        final Dialog dialog = fragment.getDialog();
        if (dialog == null) {
            return;
        }
        final Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    }

    public static int getGridColumnCount(final Context context) {
        if (context == null) {
            return 1;
        }
        // A null context gives one column, and the resource value is raised to at least 1, e.g. a
        // grid_column_count of 0 gives 1.
        return Math.max(1, context.getResources().getInteger(R.integer.grid_column_count));
    }

    /**
     * @return a Label for the Settings
     */
    public static String getSettingsLabel(final Context context) {
        return context.getString(R.string.Settings);
    }

    /**
     * Hides the view of the fragment in the backBtnFragment container. A finishing activity, or a
     * missing manager, fragment or view, just returns; any other exception is caught and passed to
     * logException with false, so nothing is forwarded.
     */
    public static void hideBackButtonFragment(final FragmentActivity activity) {
        try {
            if (activity.isFinishing()) {
                return;
            }
            final FragmentManager fm = activity.getSupportFragmentManager();
            if (fm == null) {
                return;
            }
            final Fragment f = fm.findFragmentById(R.id.backBtnFragment);
            if (f == null) {
                return;
            }
            final View fView = f.getView();
            if (fView == null) {
                return;
            }
            fView.setVisibility(View.GONE);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

    }

    /**
     * Picks a sort key: the string stored under sortByPrefs, else Subject.findSortKey for
     * defaultSort, then adjusted for the trip and for excursions or cruises.
     */
    public static String resolveDateSetting(final int defaultSort, final boolean excursionOrCruise, final Trip trip, final String sortByPrefs, final DatabaseAccess access) {

        try {
            String sortBy = AppSettings.getInstance(access.context).getString(sortByPrefs, "");
            // Blank covers both a missing preference, read with the default "", and a stored blank
            // value.
            if (TextUtils2.isBlank(sortBy)) {
                sortBy = Subject.findSortKey(access, defaultSort);
            }
            // trip_dates needs a trip with dates: a trip whose hasDates() is false turns
            // trip_dates into ac_date, while a null trip keeps trip_dates.
            if ("trip_dates".equalsIgnoreCase(sortBy) && trip != null && !trip.hasDates()) {
                sortBy = "ac_date";
            }
            // Excursions and cruises accept only trip_dates or ac_date; any other key becomes
            // ac_date.
            if (excursionOrCruise && !"trip_dates".equalsIgnoreCase(sortBy) && !"ac_date".equalsIgnoreCase(sortBy)) {
                sortBy = "ac_date";
            }

            return sortBy;
        } catch (IllegalArgumentException e) {
            ExceptionReporter.logException(e, false);
        }
        if (excursionOrCruise) {
            return "ac_date";
        }

        return TripHelper.getDefaultSortKey();
    }

    /**
     * Builds a location annotation shown from zoom 5, whose view is the user routing marker built
     * by MarkerBalloonFactory for this context.
     */
    public static SKAnnotation createLocationMarker(final int id, final double latitude, final double longtitude, final Context context) {
        final SKAnnotation mark = new SKAnnotation(id);
        mark.setLocation(GeoPoint.create(latitude, longtitude));
        mark.setMininumZoomLevel(5);
        final SKAnnotationView view = new SKAnnotationView();

        final View markView = MarkerBalloonFactory.createUserRoutingMarker(context);

        final SKScreenPoint point = mark.getOffset();
        // A view that has not been laid out reports a measured size of 0, so it is measured at
        // wrap content first; this happens only on the first call.
        if (cachedMarkerOffset == -1) {
            if (markView.getMeasuredWidth() == 0 || markView.getMeasuredHeight() == 0) {
                markView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                markView.measure(0, 0);
            }
            // The offset is a quarter of TextUtils2.nextPowerOfTwo of the larger side, plus one;
            // e.g. if that call returns 128 the offset is 128 / 4 + 1 = 33.
            cachedMarkerOffset = ((TextUtils2.nextPowerOfTwo(Math.max(markView.getMeasuredHeight(), markView.getMeasuredWidth())) / 4) + 1);
        }
        point.setY(cachedMarkerOffset);
        view.setView(markView);
        mark.setAnnotationView(view);

        return mark;
    }


    /**
     * Wraps a supplied view in an annotation with the given id; high-density markers appear only
     * from zoom 16, all others from zoom 5.
     */
    public static MapAnnotation createViewMarker(final int id, final double latitude, final double longtitude, final boolean highdensity, final View view, final String identifier) {
        final MapAnnotation mark = new MapAnnotation(id);

        mark.setUniqueID(id);
        mark.setLocation(GeoPoint.create(latitude, longtitude));
        if (highdensity) {
            mark.setMininumZoomLevel(16);
        } else {
            mark.setMininumZoomLevel(5);
        }
        final SKAnnotationView skview = new SKAnnotationView();
        // A non-blank identifier becomes the reuse identifier of the annotation view; a blank one
        // leaves it unset.
        if (!TextUtils2.isBlank(identifier)) {
            skview.setReuseIdentifierWithId(identifier);
        }
        skview.setView(view);
        mark.setAnnotationView(skview);
        return mark;
    }

    /**
     * Returns the first measured height on every later call, even when a different view is passed;
     * the view is measured at wrap content only if it has no measured size yet.
     */
    public static int getCachedMarkerHeight(final View view) {
        if (cachedMarkerHeight == -1) {
            if (view.getMeasuredWidth() == 0 || view.getMeasuredHeight() == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                view.measure(0, 0);
            }
            cachedMarkerHeight = view.getMeasuredHeight();
        }
        return cachedMarkerHeight;
    }

    /**
     * Like getCachedMarkerHeight without the cache: the height of this view, measured at wrap
     * content size when it was not measured yet.
     */
    public static int measureView(final View view) {
        // measure(0, 0) passes UNSPECIFIED specs, since a measure spec of 0 is mode UNSPECIFIED
        // with size 0, so the view takes its natural size.
        if (view.getMeasuredWidth() == 0 || view.getMeasuredHeight() == 0) {
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(0, 0);
        }
        return view.getMeasuredHeight();
    }


    /**
     * Builds a highlighted annotation shown from zoom 5, with a view inflated from
     * marker_big_layout for the photo id, name and typeface.
     */
    public static MapAnnotation createBigMarker(final int id, final double latitude, final double longtitude, final int photoWithSubjectId, final String name, final Context mainActivity, final Typeface typeFace) {
        final MapAnnotation mark = new MapAnnotation(id);
        mark.highlighted = true;
        mark.setUniqueID(id);
        mark.setLocation(GeoPoint.create(latitude, longtitude));
        mark.setMininumZoomLevel(5);

        final SKAnnotationView view = new SKAnnotationView();
        final View markView = MarkerBalloonFactory.inflateMarkerView(photoWithSubjectId, name, mainActivity, typeFace, R.layout.marker_big_layout);
        view.setView(markView);

        mark.setAnnotationView(view);
        return mark;
    }

    /**
     * Day markers show from zoom 2. High density picks marker_big_layout, else marker_layout, and
     * the text size is the view_marker_cruise_day_text_size_new dimension in pixels.
     */
    public static MapAnnotation createDayMarker(final int id, final double latitude, final double longtitude, final boolean highdensity, final int photoWithSubjectId, final String name, final Context mainActivity, final Typeface typeFace) {
        final MapAnnotation mark = new MapAnnotation(id);

        mark.setUniqueID(id);
        mark.setLocation(GeoPoint.create(latitude, longtitude));
        mark.setMininumZoomLevel(2);

        final SKAnnotationView view = new SKAnnotationView();
        final int layout;
        if (highdensity) {
            layout = R.layout.marker_big_layout;
        } else {
            layout = R.layout.marker_layout;
        }
        final Resources res = mainActivity.getResources();
        final View markView = MarkerBalloonFactory.inflateMarkerViewScaled(photoWithSubjectId, name, mainActivity, typeFace, layout, res.getDimensionPixelSize(R.dimen.view_marker_cruise_day_text_size_new));
        view.setView(markView);


        mark.setAnnotationView(view);
        return mark;
    }


    /**
     * Plays slid_up only on a GONE view; null, VISIBLE or INVISIBLE views are left as they are.
     */
    public static void showWithSlideUp(final View view) {
        try {
            if (view == null || view.getVisibility() != View.GONE) {
                return;
            }
            final Animation slide = AnimationUtils.loadAnimation(view.getContext(),
                    R.anim.slid_up);
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {

                }

                @Override
                public void onAnimationRepeat(final Animation animation) {

                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            });
            // A GONE view is not drawn, so it is made visible before the animation starts; the end
            // callback sets VISIBLE again.
            view.setVisibility(View.VISIBLE);

            view.startAnimation(slide);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

    }


    /**
     * Plays slid_down only on a VISIBLE view and sets it GONE when the animation ends, so the view
     * stays drawn while it slides out.
     */
    public static void hideWithSlideDown(final View vbte) {
        try {
            if (vbte == null || vbte.getVisibility() != View.VISIBLE) {
                return;
            }
            final Animation slideOut = AnimationUtils
                    .loadAnimation(vbte.getContext(), R.anim.slid_down);

            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {

                }

                @Override
                public void onAnimationRepeat(final Animation animation) {

                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    if (vbte != null) {
                        vbte.setVisibility(View.GONE);
                    }
                }
            });

            vbte.startAnimation(slideOut);

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Fades the view with fade_out and sets it GONE when the animation ends; unlike
     * hideWithSlideDown it starts whatever the current visibility is.
     */
    public static void fadeOutHide(final View vbte) {
        final Animation slideOut = AnimationUtils
                .loadAnimation(vbte.getContext(), R.anim.fade_out);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {

            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                if (vbte != null) {
                    vbte.setVisibility(View.GONE);
                }
            }
        });

        vbte.startAnimation(slideOut);
    }

    public static void hide(final View vbte) {
        if (vbte != null) {
            vbte.setVisibility(View.GONE);
        }
    }

    /**
     * The cursor move is posted, so it runs in a later pass of the view's message queue after
     * setText; blank values leave the cursor where setText put it.
     */
    public static void setTextSelectEnd(final EditText text, final String value) {
        text.setText(value);
        if (TextUtils2.isBlank(value)) {
            return;
        }
        text.post(new SetTextRunnable(text, value));

    }

    /**
     * Requests focus, then 200 ms later TapRunnable fakes a tap and moves the cursor to the end; a
     * null field does nothing.
     */
    public static void focusEditText(final EditText speCity) {
        if (speCity == null) {
            return;
        }
        speCity.requestFocus();
        speCity.requestFocusFromTouch();
        if (speCity == null) {

        } else {
            speCity.postDelayed(new TapRunnable(speCity), 200);
        }
    }

    public static void setBackgroundSafe(final View pic, final Drawable current) {
        if (pic == null) {
            return;
        }
        pic.setBackground(current);
    }

    /**
     * Loading is shown and hidden with the same id, 145, and both calls must keep matching.
     * Exceptions become FALSE, so compute never throws.
     */
    public static void runBooleanTaskAsync(final BaseMtripActivity mtripActivity,
                                           final int travelId, final int landId, final int type) {
        AsyncRunner.runInBackground(new BackgroundTask<Boolean>() {
            @Override
            public void onResult(final Boolean result) {
                super.onResult(result);
                // The Boolean result is not used here; only message 145 is posted, pairing with
                // the one from onPrepare.
                mtripActivity.postMessageWithArg(145);
            }

            @Override
            public Boolean compute() {
                try {
                    return Poi.recomputeRange(travelId, landId, type, SuggestionDao.getInstance(mtripActivity.getApplicationContext()));
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    return Boolean.FALSE;
                }
            }

            @Override
            public void onPrepare() {
                super.onPrepare();
                mtripActivity.postEmptyMessage(145);
            }
        }
        );
    }

    /**
     * Returns true only for a live activity and text that CommonUtils.isEmail accepts. An invalid
     * address shows an OK dialog and returns false; null arguments or a finishing activity return
     * false with no dialog.
     */
    public static boolean validateEmailField(final TextView inputEmail, final FragmentActivity activityE) {
        if (inputEmail == null || activityE == null || activityE.isFinishing()) {
            return false;
        }
        final String email = inputEmail.getText().toString();
        if (!CommonUtils.isEmail(email)) {
            ActivityNavigator.showOkDialog(activityE.getString(R.string.Missing_informations), activityE.getString(R.string.Please_enter_a_valid_email), activityE);
            return false;
        } else {
            return true;
        }
    }

    /**
     * With restoreLast, moves the map to the position saved for this class and destination when it
     * lies inside the map file; otherwise, or without restoreLast, it goes to the file's start
     * position or center.
     */
    public static void restoreMapPosition(final BaseMapView mapView, final Class className, final boolean restoreLast, final AppSettings prefs) {
        if (mapView == null) {
            return;
        }

        GeoPoint mapCenter = null;
        final MapDatabase mapDatabase = mapView.getMapDatabase();
        // mapCenter is taken from the file info's startPosition when present, otherwise from
        // boundingBox.getCenterPoint(). It stays null when hasOpenFile() is false.
        if (mapDatabase.hasOpenFile()) {
            final MapFileInfo fileInfo = mapDatabase.getMapFileInfo();
            if (fileInfo != null) {
                if (fileInfo.startPosition != null) {
                    mapCenter = fileInfo.startPosition;
                } else {
                    mapCenter = fileInfo.boundingBox.getCenterPoint();
                }
            }
        }

        if (restoreLast) {
            // getInstance is called before getDestinationName, whose value forms the last part of
            // each key, e.g. latitude_<class name>_<destination>.
            AppSettings2.getInstance(mapView.getContext());
            final String tuple = AppSettings2.getDestinationName(mapView.getContext());

            // -500 lies outside every valid latitude, so with no map center and no stored value
            // the target cannot fall inside a bounding box.
            final float latitude = prefs.getFloat("latitude_" + className.getName() + "_" + tuple, (float) (mapCenter != null ? mapCenter.getLatitude() : -500));
            final float longitude = prefs.getFloat("longitude_" + className.getName() + "_" + tuple, (float) (mapCenter != null ? mapCenter.getLongitude() : -500));
            // The default zoom is the database start zoom; the stored int is cast to byte when the
            // position is applied.
            final int zoomLevel = prefs.getInt("zoomLevel_" + className.getName() + "_" + tuple, mapView.getMapDatabase().getStartZoomLevel().byteValue());
            final GeoPoint target = new GeoPoint(latitude, longitude);
            final MapFileInfo mapFileInfo = mapView.getMapDatabase().getMapFileInfo();
            // A saved position is applied only if boundingBox.contains(target) accepts it. Otherwise
            // it falls back to mapCenter at the database zoom getStartZoomLevel(). With no
            // mapCenter, the view does not move.
            if (mapFileInfo != null && mapFileInfo.boundingBox != null && mapFileInfo.boundingBox.contains(target)) {
                mapView.getMapViewPosition().setMapPosition(new MapPosition(target, (byte) zoomLevel));
                return;
            }

        }

        if (mapCenter != null) {
            mapView.getMapViewPosition().setMapPosition(new MapPosition(mapCenter, mapView.getMapDatabase().getStartZoomLevel().byteValue()));
        }
    }

    /**
     * Writes latitude, longitude and zoom under the keys restoreMapPosition reads; with no map
     * position nothing is written and earlier values stay.
     */
    public static void saveMapPosition(final MapController mapView, final Class className, final AppSettings prefs, final Context context) {
        final MapPosition mapPosition = mapView.getMapPosition();
        if (mapPosition != null) {
            final GeoPoint center = mapPosition.geoPoint;
            AppSettings2.getInstance(context);
            final String tuple = AppSettings2.getDestinationName(context);

            prefs.putFloat("latitude_" + className.getName() + "_" + tuple, (float) center.getLatitude());
            prefs.putFloat("longitude_" + className.getName() + "_" + tuple, (float) center.getLongitude());
            prefs.putInt("zoomLevel_" + className.getName() + "_" + tuple, mapPosition.zoomLevel);
        }
    }


    /**
     * Looks up the display name of a sort key in the background and puts it in textView. A blank
     * key starts no task, and the result is dropped when the activity is finishing.
     */
    public static void loadTextAsync(final BaseMtripActivity mtripActivity, final String key, final TextView textView) {
        if (TextUtils2.isBlank(key)) {
            return;
        }
        AsyncRunner.runInBackground(new BackgroundTask<String>() {

            @Override
            public String compute() throws Exception {
                return TextUtils2.emptyIfNull(SortKeys.getSortKeyName(key, SuggestionDao.getInstance(mtripActivity.getApplicationContext())));
            }

            @Override
            public void onResult(final String result) {
                super.onResult(result);
                if (mtripActivity == null || mtripActivity.isFinishing()) {
                    return;
                }
                if (textView != null) {
                    textView.setText(result);
                    // requestLayout lets the view resize to the new text, and invalidate redraws
                    // it.
                    textView.requestLayout();
                    textView.invalidate();
                }
            }
        });

    }

    public static void notifyActivity(final BaseMtripActivity mainActivity) {

        ActivityNavigator.openTripJournalTravel(true, mainActivity);


    }

    /**
     * In the background, marks the picture named fileName as synced, then writes the bitmap to
     * path; the mark is made before the write, so it has already happened if saveBitmap throws.
     */
    public static void saveBitmapAsync(final Bitmap bitmap, final String path, final String fileName, final Context context) {
        AsyncRunner.runInBackground(new BackgroundTask<Object>() {

            @Override
            public Object compute() throws Exception {

                Picture.markSyncedByName(fileName, SuggestionDao.getInstance(context));
                CommonUtils.saveBitmap(bitmap, path);
                return null;
            }
        });

    }

    /**
     * Below API 23 (M) only setTextAppearance(Context, int) exists; the typeface is then loaded
     * from the same style.
     */
    public static void applyCalloutStyle(final TextView calloutText) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            calloutText.setTextAppearance(calloutText.getContext().getApplicationContext(), R.style.CalloutTopBar);
        } else {
            calloutText.setTextAppearance(R.style.CalloutTopBar);
        }
        calloutText.setTypeface(Typefaces.loadStyledFont(R.style.CalloutTopBar, calloutText.getContext().getApplicationContext()));
    }


    /**
     * A value that TextUtils2.isEmpty accepts hides the view with GONE; any other value shows the
     * view and sets the text.
     */
    public static void setTextOrHide(final TextView calloutText, final CharSequence language) {
        if (!TextUtils2.isEmpty(language)) {
            calloutText.setVisibility(View.VISIBLE);
            calloutText.setText(language);
        } else {
            calloutText.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the bounce animation with no listener, so the view's visibility is not changed.
     */
    public static void bounceAnimate(final View invite) {
        final Animation mao = AnimationUtils.loadAnimation(invite.getContext(),
                R.anim.bounce);
        invite.startAnimation(mao);
    }


    /**
     * Only a TextView gets text; any other view with that id, or no view, is left untouched. A
     * null listener keeps the view's current listener.
     */
    private static void setTextWithClick(final CharSequence text, final int textViewId, final View parent, final View.OnClickListener clickListener) {
        final View textView = parent.findViewById(textViewId);
        if (textView == null) {
            return;
        }
        if (textView instanceof TextView) {
            final TextView ptn = (TextView) textView;

            if (clickListener != null) {
                ptn.setOnClickListener(clickListener);
            }
            ptn.setText(TextUtils2.toStringOrEmpty(text));
        }
    }

    /**
     * The center is the measured size halved and the radius is the smaller half; e.g. 100x60 gives
     * center (50, 30) and radius 30. Integer division drops odd halves, so a width of 101 gives x
     * = 50.
     */
    public static void drawCenteredCircle(final View view, final Paint paint, final Canvas canvas) {
        final int x = view.getMeasuredWidth() / 2;
        final int y = view.getMeasuredHeight() / 2;

        canvas.drawCircle(x, y, Math.min(x, y), paint);

    }

    /**
     * The number is formatted with the arabic_number string resource, and a literal % is appended.
     */
    public static String formatPercent(final int value, final Context context) {
        return context.getString(R.string.arabic_number, value) + "%";
    }

    public static String formatDelta(final int delta, final Context context) {

        // Only positive deltas get an explicit plus sign; zero and negatives rely on formatNumber
        // for any sign, and both results keep a leading and trailing space.
        if (delta > 0) {
            return " (+" + formatNumber(delta, context) + ") ";
        }
        return " (" + formatNumber(delta, context) + ") ";

    }

    public static String formatNumber(final int value, final Context context) {
        return context.getString(R.string.arabic_number, value);
    }

    /**
     * Passes no click listener, so any listener already on the view is kept.
     */
    public static void setTextById(final String value, final int viewId, final View parent) {
        setTextWithClick(value, viewId, parent, null);
    }

    public static void setTextByIdWithClick(final String value, final int viewId, final View parent, final View.OnClickListener clickListener) {
        setTextWithClick(value, viewId, parent, clickListener);
    }

    public static void noOp() {
        // no-op
    }
}
