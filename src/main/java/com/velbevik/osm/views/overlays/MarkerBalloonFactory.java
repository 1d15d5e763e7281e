/*
 * Builds the map's marker icons and info balloons by inflating an Android layout and filling its
 * views from a point, label or marker object. Most Drawable builders then measure the detached
 * view, lay it out, capture it as a bitmap and anchor it with mapsforge's ItemizedOverlay bounds.
 * The bind methods only fill a view that is already inflated, so callers hosting the layout
 * themselves can reuse them. Builders that take a Projection convert the point to screen pixels
 * and set side margins on the bubble before the final measure, keeping it on screen. Every method
 * returning a View or Drawable catches exceptions, reports them and returns null, so callers must
 * handle null.
 */
package com.velbevik.osm.views.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.helpers.StoragePaths;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.views.MarkerItineraryVector;
import com.velbevik.osm.views.MarkerVector;
import com.velbevik.poi.LocatedLabel;
import com.velbevik.poi.LocatedPoint;
import com.velbevik.poi.MapMarker;
import com.velbevik.poi.MapPoint;
import com.velbevik.poi.ScoreFilters;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.ScoreColorTextView;
import com.tahiti.R;

import java.util.Arrays;

import org.mapsforge.geo.GeoPoint;
import org.mapsforge.android.maps.overlay.ItemizedOverlay;
import org.mapsforge.android.maps.Projection;

/**
 * Holds no fields and only static methods, so every call inflates its own views and nothing is
 * shared between calls.
 */
public final class MarkerBalloonFactory {

    /**
     * Inflates the routing marker layout without a parent, so the returned view has no layout
     * params from a container; returns null if inflation fails.
     */
    public static View createUserRoutingMarker(Context context) {

        try {
            LayoutInflater inflater;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.user_routing_marker_vector_layout, null);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    /**
     * Passes a text scale of 0, which bindMarkerView ignores, so the marker keeps the text size
     * set in its layout.
     */
    public static View inflateMarkerView(int themeColor, String iconText, Context context, Typeface subjectsTypeface, int layout) {
        return inflateMarkerViewScaled(themeColor, iconText, context, subjectsTypeface, layout, 0f);
    }

    /**
     * Inflates with no root and attachToRoot false, then delegates all view filling to
     * bindMarkerView; a failure in either step yields null.
     */
    public static View inflateMarkerViewScaled(int themeColor, String iconText, Context context, Typeface subjectsTypeface, int layout, float textScale) {
        try {
            LayoutInflater inflater;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(layout, null, false);
            return bindMarkerView(themeColor, iconText, subjectsTypeface, view, textScale);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    /**
     * The view must contain a MarkerVector with id markerVector1, otherwise the lookup or the
     * calls on it throw and null is returned.
     */
    public static View bindMarkerView(int themeColor, String iconText, Typeface subjectsTypeface, View view, float textScale) {
        try {
            MarkerVector vectorView = view.findViewById(R.id.markerVector1);
            // Only scales above 1.0 are applied, so 0 (the value inflateMarkerView passes) and any
            // value up to 1.0 leave the default size.
            if (textScale > 1.0f)
                vectorView.setTextSize(textScale);
            vectorView.setColorAndText(themeColor, iconText);
            // A null typeface keeps whatever typeface the MarkerVector already has.
            if (subjectsTypeface != null)
                vectorView.setTypeFace(subjectsTypeface);
            return view;
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    /**
     * Builds the plain city-area bubble with no positioning or bitmap capture; createLabelBalloon
     * turns it into a Drawable.
     */
    public static View createCityAreaView(final CharSequence title, final Context context) {
        try {
            LayoutInflater inflater;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View cityAreaInfoView = inflater.inflate(
                    R.layout.custom_balloon_overlay_osm_city_area, null, false);
            TextView titleTextView = cityAreaInfoView.findViewById(R.id.balloon_item_title);
            titleTextView.setText(title);
            View mainViewBubble = cityAreaInfoView.findViewById(R.id.mainViewBubble);
            // The bubble is drawn at 70% opacity so the map stays partly visible beneath it.
            mainViewBubble.setAlpha(0.7f);
            return cityAreaInfoView;
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    /**
     * City-area style bubble with the title over the subtitle, for an item with no POI behind it.
     */
    public static Drawable createLabelBalloon(String subtitle, String title, Context context) {
        try {
            // A blank subtitle gives the title alone; otherwise the two parts are joined on
            // separate lines, for example title "Harbour" and subtitle "North" become
            // "Harbour\nNorth".
            CharSequence text = TextUtils2.isBlank(subtitle) ? title : title + "\n" + subtitle;
            return ItemizedOverlay.boundCenterBottom(GeoUtils.viewToDrawable(createCityAreaView(text, context), context));
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    /**
     * Scales 128 by the display density and caps the result at 128 px: density 0.75 gives 96,
     * while density 1 or higher always gives 128.
     */
    public static int getMarkerSizePx(Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        int ret = (int) (128 * scale);
        ret = Math.min(ret, 128);
        return ret;
    }

    /**
     * Produces a bitmap of the small marker layout with the given colour, icon text and optional
     * typeface, centred on its point.
     */
    public static Drawable createMarkerDrawable(int themeColor, String iconText, Typeface subjectsTypeface, Context context) {

        try {
            LayoutInflater inflater;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.marker_layout, null);
            CommonUtils.ensureLayoutParams(view);
            MarkerVector vectorView = view.findViewById(R.id.markerVector1);
            vectorView.setColorAndText(themeColor, iconText);
            if (subjectsTypeface != null)
                vectorView.setTypeFace(subjectsTypeface);

            // Layout params must exist before measuring, since the inflated view has no parent to
            // supply them.
            CommonUtils.ensureLayoutParams(view);

            // The view has not been measured yet, so both values are 0; a spec of 0 carries no
            // mode bits and means UNSPECIFIED, letting the view size itself to its content.
            int measuredWidth = View.MeasureSpec.getSize(view.getMeasuredWidth());
            int measuredHeight = View.MeasureSpec.getSize(view.getMeasuredHeight());
            view.measure(measuredWidth, measuredHeight);

            // A measured view still needs layout before it can be drawn into the drawing cache.
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            // Bitmap.createBitmap is called while caching is on, because getDrawingCache needs it
            // enabled and caching is switched off again right after.
            view.setDrawingCacheEnabled(true);
            Bitmap cache = Bitmap.createBitmap(view.getDrawingCache());

            BitmapDrawable ret = new BitmapDrawable(context.getResources(), cache);
            view.setDrawingCacheEnabled(false);
            // boundCenter places the bitmap's centre on the map point.
            return ItemizedOverlay.boundCenter(ret);

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    /**
     * Same capture steps as createMarkerDrawable but with the big marker layout and the
     * MarkerVector's own typeface, since no typeface is applied.
     */
    public static Drawable createBigMarkerDrawable(int themeColor, String iconText, Context context) {

        try {
            LayoutInflater inflater;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.marker_big_layout, null);
            CommonUtils.ensureLayoutParams(view);
            MarkerVector vectorView = view.findViewById(R.id.markerVector1);
            vectorView.setColorAndText(themeColor, iconText);

            // Both measured sizes are still 0 here, so this is an UNSPECIFIED measure that lets
            // the layout take its natural size.
            view.measure(View.MeasureSpec.getSize(view.getMeasuredWidth()),
                    View.MeasureSpec.getSize(view.getMeasuredHeight()));

            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.setDrawingCacheEnabled(true);
            Bitmap cache = Bitmap.createBitmap(view.getDrawingCache());

            BitmapDrawable ret = new BitmapDrawable(context.getResources(), cache);
            view.setDrawingCacheEnabled(false);
            return ItemizedOverlay.boundCenter(ret);

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    /**
     * Big marker with an optional typeface; a null typeface behaves like createBigMarkerDrawable.
     */
    public static Drawable createTypedBigMarkerDrawable(int themeColor,
                                                        String iconText,
                                                        Typeface subjectsTypeface,
                                                        Context context) {

        try {
            LayoutInflater inflater;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.marker_big_layout, null);
            CommonUtils.ensureLayoutParams(view);
            MarkerVector vectorView = view.findViewById(R.id.markerVector1);
            vectorView.setColorAndText(themeColor, iconText);
            if (subjectsTypeface != null)
                vectorView.setTypeFace(subjectsTypeface);

            view.measure(View.MeasureSpec.getSize(view.getMeasuredWidth()),
                    View.MeasureSpec.getSize(view.getMeasuredHeight()));

            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.setDrawingCacheEnabled(true);
            Bitmap cache = Bitmap.createBitmap(view.getDrawingCache());

            BitmapDrawable ret = new BitmapDrawable(context.getResources(), cache);
            view.setDrawingCacheEnabled(false);
            return ItemizedOverlay.boundCenter(ret);

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    /**
     * Itinerary marker tinted with the unselected map colour; it takes no icon text and no
     * typeface.
     */
    public static BitmapDrawable createItineraryMarkerDrawable(Context context) {
        try {
            LayoutInflater inflater;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.marker_itinerary_big_layout, null);
            CommonUtils.ensureLayoutParams(view);
            MarkerItineraryVector vectorView = view.findViewById(R.id.markerVector1);
            // Colour comes from resources at call time, so a theme or resource change is picked up
            // on the next build.
            vectorView.setSubjectMarkert(ContextCompat.getColor(context, R.color.map_unselected_color));

            view.measure(View.MeasureSpec.getSize(view.getMeasuredWidth()),
                    View.MeasureSpec.getSize(view.getMeasuredHeight()));

            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.setDrawingCacheEnabled(true);
            Bitmap cache = Bitmap.createBitmap(view.getDrawingCache());

            BitmapDrawable ret = new BitmapDrawable(context.getResources(), cache);
            view.setDrawingCacheEnabled(false);
            return ItemizedOverlay.boundCenter(ret);

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    /**
     * POI balloon using the no-arrow layout and the subjects font for the icon text.
     */
    public static Drawable createPoiBalloonNoArrow(MapPoint mPoi, Projection projection, Context context) {
        return createPoiBalloon(mPoi, projection, context, R.layout.custom_balloon_overlay_osm_no_arrow,
                Typefaces.getMtripSubjectsFont(context));
    }

    /**
     * The layout must contain mainViewBubble as a child of a LinearLayout, since its params are
     * cast to LinearLayout.LayoutParams, plus the views bindPoiBalloon looks up.
     */
    public static Drawable createPoiBalloon(MapPoint mPoi, Projection projection, Context context,
                                            int layout, Typeface subjectsTypeface) {
        try {
            LayoutInflater inflater;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View dialogView = inflater.inflate(layout, null);
            // Content is bound before measuring so the bubble's measured width reflects the real
            // text.
            bindPoiBalloon(mPoi, subjectsTypeface, dialogView);

            View mainViewBubble = dialogView.findViewById(R.id.mainViewBubble);

            Point poiPosition = new Point();
            // Converts the POI to screen pixels for the current map position; only the x
            // coordinate is used to keep the bubble on screen.
            projection.toPixels(mPoi, poiPosition);

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int screenWidthPx = displayMetrics.widthPixels;

            // First measure, with UNSPECIFIED specs because nothing is measured yet, gives the
            // bubble width the margin logic needs.
            dialogView.measure(View.MeasureSpec.getSize(dialogView.getMeasuredWidth()),
                    View.MeasureSpec.getSize(dialogView.getMeasuredHeight()));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mainViewBubble.getLayoutParams();

            // Half the bubble width is how far it reaches on each side of the point; keeping
            // margins at least 5 px below that half leaves a small gap.
            int measuredWidth = mainViewBubble.getMeasuredWidth();
            int maxMeasuredWidth = measuredWidth / 2;
            int maxLessMeasuredWidth = maxMeasuredWidth - 5;

            int dX = 0;
            int rX = 0;

            // Near the left edge a left margin is added. Example: width 200 and x 40 give half 100
            // and a margin of min(160, 95) = 95.
            if (poiPosition.x < maxMeasuredWidth) {
                dX = Math.min(measuredWidth - poiPosition.x, maxLessMeasuredWidth);
                params.setMargins(dX, 0, 0, 0);
                mainViewBubble.setLayoutParams(params);
                rX = 0;
            } else if (poiPosition.x + maxMeasuredWidth > screenWidthPx) {
                int dRightX = poiPosition.x + maxMeasuredWidth - screenWidthPx;
                int dRightMaxA = screenWidthPx - poiPosition.x;
                // Room to the right is floored at 5 so a point at or beyond the screen edge still
                // produces a positive margin.
                int dRightMax = Math.max(dRightMaxA, 5);
                rX = dRightX + dRightMax;
                rX = Math.min(rX, maxLessMeasuredWidth);
                dX = 0;
            }
            // Margins are only written when one side needs shifting, so a centred point keeps the
            // margins from the XML layout.
            if (dX > 0 || rX > 0) {
                params.setMargins(dX, 0, rX, 0);
                mainViewBubble.setLayoutParams(params);
            }

            // Remeasure after changing margins; the sizes here carry no mode bits, so the view is
            // measured UNSPECIFIED again and its size can grow by the new margin.
            dialogView.measure(View.MeasureSpec.getSize(dialogView.getMeasuredWidth()),
                    View.MeasureSpec.getSize(dialogView.getMeasuredHeight()));

            dialogView.layout(0, 0, dialogView.getMeasuredWidth(), dialogView.getMeasuredHeight());
            dialogView.setDrawingCacheEnabled(true);
            Bitmap cache = Bitmap.createBitmap(dialogView.getDrawingCache());

            BitmapDrawable cacheDrawable = new BitmapDrawable(context.getResources(), cache);
            dialogView.setDrawingCacheEnabled(false);
            // The cached bitmap is drawn into another bitmap through GeoUtils and wrapped in a
            // fresh BitmapDrawable, which is the object returned.
            Bitmap cacheBmp = GeoUtils.drawableToBitmap(cacheDrawable);
            Drawable ret = new BitmapDrawable(context.getResources(), cacheBmp);

            // Balloons built from POIs, gates and city areas go through boundCenterBottom. The marker and
            // picture builders use boundCenter. Keep each builder on the call it already uses.
            return ItemizedOverlay.boundCenterBottom(ret);

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    /**
     * A null point or null view returns without changing anything; the layout must contain the
     * background, icon and title views, while the rating view is optional.
     */
    public static void bindPoiBalloon(MapPoint mPoi, Typeface subjectsTypeface, View dialogView) {
        if (mPoi == null)
            return;
        if (dialogView == null)
            return;

        // The field height is used as the icon background colour as an ARGB int.
        final int sub1bkg = mPoi.height;
        View subject1BkgLL = dialogView.findViewById(R.id.iconSubject1BkgLL);
        // A colour of 0 makes the icon background fully transparent.
        subject1BkgLL.setBackgroundColor(sub1bkg);


        TextView subject1TV = dialogView.findViewById(R.id.iconSubject1ITV);
        subject1TV.setTypeface(subjectsTypeface);
        // The field phone supplies the icon's text, drawn with the given typeface.
        subject1TV.setText(mPoi.phone);

        TextView titleTextView = dialogView.findViewById(R.id.balloon_item_title);
        titleTextView.setText(mPoi.code);

        RatingTextView prob1NumberTV = dialogView.findViewById(R.id.poiRatingBarRB);
        // The rating is set only when visible3 is true and the view exists; unlike bindPoiDetails,
        // visibility is not changed, so the layout's default applies.
        boolean showRating = mPoi.visible3;
        if (showRating && prob1NumberTV != null)
            prob1NumberTV.setRating(mPoi.rating);

    }

    /**
     * Gate balloon: the visible4 flag chooses both the icon glyph and the dark or light colour
     * scheme, then positioning and capture follow the same steps as createPoiBalloon.
     */
    public static Drawable createGateBalloon(final LocatedPoint gateP, Projection projection, Context context) {
        try {
            LayoutInflater inflater;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View dialogView = inflater.inflate(R.layout.map_flight_gate_marker, null);
            TextView subject1TV = dialogView.findViewById(R.id.iconSubject1ITV);

            // visible4 true shows "»" and false shows "°".
            subject1TV.setText(gateP.visible4 ? "»" : "°");


            TextView titleTextView = dialogView.findViewById(R.id.gate_number_tv);
            titleTextView.setText(gateP.label);
            View mainViewBubble = dialogView.findViewById(R.id.mainViewBubble);
            // visible4 true gives the dark bubble with yellow text; false gives the light bubble
            // with dark text, applied to both title and icon.
            if (gateP.visible4) {
                mainViewBubble.setBackgroundResource(R.drawable.gate_bubble_dark_bkg);
                int textColor = ContextCompat.getColor(context, R.color.gate_icon_yellow);
                titleTextView.setTextColor(textColor);
                subject1TV.setTextColor(textColor);
            } else {
                int textColor = ContextCompat.getColor(context, R.color.gate_icon_dark);
                titleTextView.setTextColor(textColor);
                subject1TV.setTextColor(textColor);
                mainViewBubble.setBackgroundResource(R.drawable.gate_bubble_bkg);
            }
            Point poiPosition = new Point();
            // Screen x of the gate drives the same edge margins as in createPoiBalloon, using the
            // bubble width measured below.
            projection.toPixels(gateP, poiPosition);

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int screenWidthPx = displayMetrics.widthPixels;

            dialogView.measure(View.MeasureSpec.getSize(dialogView.getMeasuredWidth()),
                    View.MeasureSpec.getSize(dialogView.getMeasuredHeight()));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mainViewBubble.getLayoutParams();

            int measuredWidth = mainViewBubble.getMeasuredWidth();
            int maxMeasuredWidth = measuredWidth / 2;
            int maxLessMeasuredWidth = maxMeasuredWidth - 5;

            int dX = 0;
            int rX = 0;

            // Left-edge case: the left margin is the gap up to the bubble width, capped at half
            // the width minus 5.
            if (poiPosition.x < maxMeasuredWidth) {
                dX = Math.min(measuredWidth - poiPosition.x, maxLessMeasuredWidth);
                params.setMargins(dX, 0, 0, 0);
                mainViewBubble.setLayoutParams(params);
                rX = 0;
            } else if (poiPosition.x + maxMeasuredWidth > screenWidthPx) {
                int dRightX = poiPosition.x + maxMeasuredWidth - screenWidthPx;
                int dRightMaxA = screenWidthPx - poiPosition.x;
                int dRightMax = Math.max(dRightMaxA, 5);
                rX = dRightX + dRightMax;
                rX = Math.min(rX, maxLessMeasuredWidth);
                dX = 0;
            }
            if (dX > 0 || rX > 0) {
                params.setMargins(dX, 0, rX, 0);
                mainViewBubble.setLayoutParams(params);
            }

            dialogView.measure(View.MeasureSpec.getSize(dialogView.getMeasuredWidth()),
                    View.MeasureSpec.getSize(dialogView.getMeasuredHeight()));

            dialogView.layout(0, 0, dialogView.getMeasuredWidth(), dialogView.getMeasuredHeight());
            dialogView.setDrawingCacheEnabled(true);
            Bitmap cache = Bitmap.createBitmap(dialogView.getDrawingCache());

            BitmapDrawable cacheDrawable = new BitmapDrawable(context.getResources(), cache);
            dialogView.setDrawingCacheEnabled(false);
            Bitmap cacheBmp = GeoUtils.drawableToBitmap(cacheDrawable);
            Drawable ret = new BitmapDrawable(context.getResources(), cacheBmp);

            // Anchored by its bottom centre, so the bubble sits above the gate point.
            return ItemizedOverlay.boundCenterBottom(ret);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return null;
        }

    }

    /**
     * Fills the detail panel: icon, title, category and rating; null point or view leaves it
     * untouched.
     */
    public static void bindPoiDetails(MapPoint mPoi, Typeface subjectsTypeface, View dialogView) {
        if (mPoi == null)
            return;
        if (dialogView == null)
            return;
        PositionImageView iconTV = dialogView.findViewById(R.id.photoIV);

        // The icon is drawn as a text symbol from phone in the given typeface rather than loaded
        // as an image.
        iconTV.setSymbolWithTypeface(mPoi.phone, subjectsTypeface);

        TextView titleTextView = dialogView.findViewById(R.id.balloon_item_title);
        titleTextView.setText(mPoi.code);

        TextView categoryTextView = dialogView.findViewById(R.id.poiCategoryTV);
        // The field name supplies the category line while code supplies the title.
        categoryTextView.setText(mPoi.name);

        RatingTextView prob1NumberTV = dialogView.findViewById(R.id.poiRatingBarRB);
        boolean showRating = mPoi.visible3;
        // The rating view is shown and filled when visible3 is true and hidden otherwise;
        // INVISIBLE keeps its space so the panel layout does not shift.
        if (showRating && prob1NumberTV != null) {
            prob1NumberTV.setVisibility(View.VISIBLE);
            prob1NumberTV.setRating(mPoi.rating);
        } else
            if(prob1NumberTV != null)
                prob1NumberTV.setVisibility(View.INVISIBLE);
    }

    /**
     * Same binding as bindPoiDetails, but reading the same fields from a MapMarker.
     */
    public static void bindCompositePoiDetails(MapMarker mPoi, Typeface subjectsTypeface, View dialogView) {
        if (mPoi == null)
            return;
        if (dialogView == null)
            return;
        PositionImageView iconTV = dialogView.findViewById(R.id.photoIV);

        iconTV.setSymbolWithTypeface(mPoi.phone, subjectsTypeface);

        TextView titleTextView = dialogView.findViewById(R.id.balloon_item_title);
        titleTextView.setText(mPoi.code);

        TextView categoryTextView = dialogView.findViewById(R.id.poiCategoryTV);
        categoryTextView.setText(mPoi.name);

        RatingTextView prob1NumberTV = dialogView.findViewById(R.id.poiRatingBarRB);
        boolean showRating = mPoi.visible3;
        if (showRating && prob1NumberTV != null) {
            prob1NumberTV.setVisibility(View.VISIBLE);
            prob1NumberTV.setRating(mPoi.rating);
        } else
            if(prob1NumberTV != null)
                prob1NumberTV.setVisibility(View.INVISIBLE);
    }

    /**
     * Rebuilds the safety score panel: header texts and composite score from the marker, then one
     * inflated row per type and score pair parsed from subtitle.
     */
    public static void bindSafetyScores(MapMarker mPoi, View dialogView) {
        if (mPoi == null)
            return;
        if (dialogView == null)
            return;

        ViewGroup scoresLL = dialogView.findViewById(R.id.scoresLL);
        // Rows are cleared first so binding the same view twice does not duplicate them; a blank
        // subtitle therefore leaves an empty list and returns before the header texts are set.
        scoresLL.removeAllViews();

        String subtitle = mPoi.subtitle;
        if (TextUtils2.isBlank(subtitle))
            return;
        String[] scoresByTypes = subtitle.split(",");
        // split drops trailing empty strings, so a subtitle made only of commas yields an empty
        // array and nothing more is bound.
        if (scoresByTypes.length <= 0)
            return;

        Context context = dialogView.getContext();

        String title = mPoi.detail;
        ViewUtils.setTextById(title, R.id.compositeTitleTV, dialogView);

        String destriptiction = mPoi.iconName;
        ViewUtils.setTextById(destriptiction, R.id.compositeDescriptionTV, dialogView);

        // priority is the composite score, formatted for the locale and coloured by scoreToColor.
        String score = ViewUtils.formatNumber(mPoi.priority, context);
        ViewUtils.setTextById(score, R.id.compositeScoreTV, dialogView);

        ScoreColorTextView rtv = dialogView.findViewById(R.id.compositeScoreTV);
        int bkgColor = scoreToColor(mPoi.priority);
        rtv.setBackgroundColor(bkgColor);
        rtv.setScore(mPoi.priority);
        // Text is set again on the same view after ViewUtils.setTextById; the formatted score is
        // the same string both times.
        rtv.setText(score);

        // Rows are added in the order given by ScoreFilters.OrderComparator, not in subtitle
        // order.
        Arrays.sort(scoresByTypes, new ScoreFilters.OrderComparator());

        for(String s: scoresByTypes) {
            // Each entry has its own try, so a malformed entry is logged and skipped while the
            // other rows are still added.
            try {
                // Each entry has the form type id, the separator, then the score, for example
                // "3---###---72" gives type 3 and score 72; an entry without the separator throws
                // on index 1.
                String[] typeScore = s.split("---###---");
                int typeId = Integer.parseInt(typeScore[0]);
                int score2 = Integer.parseInt(typeScore[1]);

                Context context2 = scoresLL.getContext();
                View scoreRow = LayoutInflater.from(context2).inflate(R.layout.map_view_travel_safety_ballon_row, null);
                String txt = "";
                // Maps the type id to the row's icon glyph; ids outside 2 to 8 keep an empty
                // string.
                switch (typeId) {
                    case 8:
                        txt = "b";
                        break;
                    case 6:
                        txt = "c";
                        break;
                    case 5:
                        txt = "d";
                        break;
                    case 3:
                        txt = "e";
                        break;
                    case 7:
                        txt = "g";
                        break;
                    case 2:
                        txt = "f";
                        break;
                    case 4:
                        txt = "a";
                        break;
                }
                ViewUtils.setTextById(txt, R.id.safetyTypeIcon, scoreRow);

                txt = "";
                // Type id to localized title; unknown ids give an empty title.
                switch (typeId) {
                    case 8:
                        txt = context2.getString(R.string.LBGTQ__Safety);
                        break;
                    case 6:
                        txt = context2.getString(R.string.Basic_Freedoms);
                        break;
                    case 5:
                        txt = context2.getString(R.string.Theft);
                        break;
                    case 3:
                        txt = context2.getString(R.string.Physical_Safety);
                        break;
                    case 7:
                        txt = context2.getString(R.string.Health___Medical);
                        break;
                    case 2:
                        txt = context2.getString(R.string.Nightime_Safety);
                        break;
                    case 4:
                        txt = context2.getString(R.string.Women_s_Safety);
                        break;
                }
                ViewUtils.setTextById(txt, R.id.safetyTitleTV, scoreRow);

                txt = "";
                // Type id to localized description; the three switches must list the same ids to
                // keep icon, title and description consistent.
                switch (typeId) {
                    case 8:
                        txt = context2.getString(R.string.Safety_from_all_forms_of_mistreatment__discrimination__and_violence_committed_against_LGBTQ__persons_or_groups);
                        break;
                    case 6:
                        txt = context2.getString(R.string.Safety_from_arbitrary_detention__discriminatory_laws__oppressive_restrictions__or_lack_of_due_process);
                        break;
                    case 5:
                        txt = context2.getString(R.string.Safety_from_loss_of_personal_or_community_property_by_force_or_other_non_forceful_means);
                        break;
                    case 3:
                        txt = context2.getString(R.string.Safety_from_all_forms_of_physical_harm);
                        break;
                    case 7:
                        txt = context2.getString(R.string.Safety_from_the_effects_of_inadequate_access_to_medical_care__deficient_local_hygiene__and_water_or_air_contamination);
                        break;
                    case 2:
                        txt = context2.getString(R.string.Overall_safety_from_dusk_to_dawn);
                        break;
                    case 4:
                        txt = context2.getString(R.string.Safety_from_all_forms_of_mistreatment__unwanted_attention__and_violence_committed_against_persons_who_identify_as_female);
                        break;
                }
                ViewUtils.setTextById(txt, R.id.safetyDescriptionTV, scoreRow);

                rtv = scoreRow.findViewById(R.id.scoreTV);
                // Example: score 72 gives l 0.72 and r0 0.44 in scoreToColor, so red 141, green
                // 212, blue 0.
                bkgColor = scoreToColor(score2);
                rtv.setBackgroundColor(bkgColor);
                rtv.setScore(score2);
                score = ViewUtils.formatNumber(score2, context2);
                rtv.setText(score);

                scoresLL.addView(scoreRow);
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
        }
    }

    /**
     * Maps a 0 to 100 score onto a gradient from red (255,0,0) at 0 through (252,179,0) at 50 to
     * (0,255,0) at 100; scores outside 0 to 100 extrapolate past these endpoints.
     */
    public static int scoreToColor(int score) {
        final int maxAlpha = 255;
        // -65536 is opaque red as an int, so Color.red returns 255; red0 becomes 255 while green0
        // and blue0 are capped to 0 by Math.min.
        final int red = -65536;
        int red0 = Math.min(maxAlpha, Color.red(red));
        int green0 = Math.min(0, Color.red(red));
        int blue0 = Math.min(0, Color.red(red));
        float l = (float) score / 100f;
        float a = 0.5f;
        int red2 = 252;
        int green2 = 179;
        int blue2 = 0;
        // Scores below 50 blend from red to the midpoint. Example: score 25 gives r1 0.5, so red
        // (255+252)/2 truncated to 253, green 89, blue 0.
        if (l < a) {
            float l0 = l - 0;
            float l1 = a - 0;
            double r1 = l0  / l1;
            return Color.rgb(lin(r1, red0, red2),
                    lin(r1, green0, green2),
                    lin(r1, blue0, blue2));
        } else {
            // Scores from 50 up blend from the midpoint to green. Example: score 75 gives r0 0.5,
            // so red 126, green 217, blue 0.
            float l0 = l - a;

            float l1 = 1 - a;
            double r0 = l0 / l1;
            return Color.rgb(lin(r0, red2, 0),
                    lin(r0, green2, maxAlpha),
                    lin(r0, blue2, 0));
        }
    }

    /**
     * Linear interpolation from r0 at r 0 to r1 at r 1, truncated toward zero by the int cast.
     */
    private static int lin(double r, int r0, int r1) {
        return (int) (r0 * (1 - r) + r * r1);
    }

    /**
     * Fills a departure balloon: title, coloured date label, optional styled info text and
     * optional photo; null label or view leaves it unchanged.
     */
    public static void bindDepartureBalloon(LocatedLabel mPoi, int color, View dialogView) {
        if (mPoi == null)
            return;
        if (dialogView == null)
            return;
        TextView titleTextView = dialogView.findViewById(R.id.balloon_item_title);
        titleTextView.setText(mPoi.code);

        TextView dateTextView = dialogView.findViewById(R.id.dateTV);
        // The colour is applied to the date label's background, not its text.
        dateTextView.setBackgroundColor(color);
        dateTextView.setText(mPoi.label);

        TextView departureInfoBtn = dialogView.findViewById(R.id.departureInfoBtn);
        CharSequence styledText = mPoi.styledText;
        // Empty styled text hides the info button with GONE, so it takes no space.
        if (!TextUtils2.isEmpty(styledText)) {
            departureInfoBtn.setVisibility(View.VISIBLE);
            departureInfoBtn.setText(styledText);
        } else
            departureInfoBtn.setVisibility(View.GONE);

        ImageView photoIV = dialogView.findViewById(R.id.photoIV);
        String imageUrl = mPoi.website;
        if (!TextUtils2.isBlank(imageUrl)) {
            photoIV.setVisibility(View.VISIBLE);
            // The photo is cached under a file name derived from the URL in the app's graphics
            // directory; a blank URL hides the image view.
            ImageLoader.loadWithCacheDir(FileUtil.fileNameFromUrl(imageUrl), imageUrl, photoIV,
                    StoragePaths.getInstance(dialogView.getContext()).getGraphicsDir());
        } else {
            photoIV.setVisibility(View.GONE);
        }
    }

    /**
     * Standard POI balloon using the arrow layout and the main app font for the icon text.
     */
    public static Drawable createStandardPoiBalloon(MapPoint mPoi, Projection projection,
                                                    Context context) {
        return createPoiBalloon(mPoi, projection, context, R.layout.custom_balloon_overlay_osm,
                Typefaces.getMtripFont(context));
    }

    /**
     * Balloon showing a supplied bitmap as the image view's background, positioned on screen like
     * the POI balloons.
     */
    public static Drawable createPictureBalloon(AirportPoint mPoi, Projection projection,
                                                Context context, Bitmap image) {
        try {
            LayoutInflater inflater;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View dialogView = inflater.inflate(R.layout.custom_balloon_overlay_osm_picture, null);

            ImageView pictureIV = dialogView.findViewById(R.id.pictureIV);
            pictureIV.setBackground(new BitmapDrawable(context.getResources(), image));

            View mainViewBubble = dialogView.findViewById(R.id.mainViewBubble);

            Point poiPosition = new Point();
            // The AirportPoint is projected directly, so its screen x drives the same edge
            // margins.
            projection.toPixels(mPoi, poiPosition);

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int screenWidthPx = displayMetrics.widthPixels;

            dialogView.measure(View.MeasureSpec.getSize(dialogView.getMeasuredWidth()),
                    View.MeasureSpec.getSize(dialogView.getMeasuredHeight()));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mainViewBubble.getLayoutParams();

            int measuredWidth = mainViewBubble.getMeasuredWidth();
            int maxMeasuredWidth = measuredWidth / 2;
            int maxLessMeasuredWidth = maxMeasuredWidth - 5;

            int dX = 0;
            int rX = 0;

            // Same left and right edge clamping as createPoiBalloon, capped at half the bubble
            // width minus 5.
            if (poiPosition.x < maxMeasuredWidth) {
                dX = Math.min(measuredWidth - poiPosition.x, maxLessMeasuredWidth);
                params.setMargins(dX, 0, 0, 0);
                mainViewBubble.setLayoutParams(params);
                rX = 0;
            } else if (poiPosition.x + maxMeasuredWidth > screenWidthPx) {
                int dRightX = poiPosition.x + maxMeasuredWidth - screenWidthPx;
                int dRightMaxA = screenWidthPx - poiPosition.x;
                int dRightMax = Math.max(dRightMaxA, 5);
                rX = dRightX + dRightMax;
                rX = Math.min(rX, maxLessMeasuredWidth);
                dX = 0;
            }
            if (dX > 0 || rX > 0) {
                params.setMargins(dX, 0, rX, 0);
                mainViewBubble.setLayoutParams(params);
            }

            dialogView.measure(View.MeasureSpec.getSize(dialogView.getMeasuredWidth()),
                    View.MeasureSpec.getSize(dialogView.getMeasuredHeight()));

            dialogView.layout(0, 0, dialogView.getMeasuredWidth(), dialogView.getMeasuredHeight());
            dialogView.setDrawingCacheEnabled(true);
            Bitmap cache = Bitmap.createBitmap(dialogView.getDrawingCache());

            BitmapDrawable cacheDrawable = new BitmapDrawable(context.getResources(), cache);
            dialogView.setDrawingCacheEnabled(false);
            Bitmap cacheBmp = GeoUtils.drawableToBitmap(cacheDrawable);
            Drawable ret = new BitmapDrawable(context.getResources(), cacheBmp);

            // Unlike the POI, gate and city-area balloons, this one is centred on its point.
            return ItemizedOverlay.boundCenter(ret);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    /**
     * Positioned version of createCityAreaView: same 70% bubble, placed at the given point,
     * edge-clamped and captured as a bitmap.
     */
    public static Drawable createCityAreaBalloon(final CharSequence title, GeoPoint position, Projection projection, Context context) {
        try {
            LayoutInflater inflater;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View cityAreaInfoView = inflater.inflate(
                    R.layout.custom_balloon_overlay_osm_city_area, null);
            TextView titleTextView = cityAreaInfoView.findViewById(R.id.balloon_item_title);
            titleTextView.setText(title);
            View mainViewBubble = cityAreaInfoView.findViewById(R.id.mainViewBubble);
            mainViewBubble.setAlpha(0.7f);

            Point poiPosition = new Point();
            // The separate GeoPoint gives the anchor, since the title carries no position.
            projection.toPixels(position, poiPosition);

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int screenWidthPx = displayMetrics.widthPixels;

            cityAreaInfoView.measure(View.MeasureSpec.getSize(cityAreaInfoView.getMeasuredWidth()),
                    View.MeasureSpec.getSize(cityAreaInfoView.getMeasuredHeight()));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mainViewBubble.getLayoutParams();

            int measuredWidth = mainViewBubble.getMeasuredWidth();
            int maxMeasuredWidth = measuredWidth / 2;
            int maxLessMeasuredWidth = maxMeasuredWidth - 5;

            int dX = 0;
            int rX = 0;

            // Same edge clamping as the other balloons; with a centred point no margins are
            // written.
            if (poiPosition.x < maxMeasuredWidth) {
                dX = Math.min(measuredWidth - poiPosition.x, maxLessMeasuredWidth);
                params.setMargins(dX, 0, 0, 0);
                mainViewBubble.setLayoutParams(params);
                rX = 0;
            } else if (poiPosition.x + maxMeasuredWidth > screenWidthPx) {
                int dRightX = poiPosition.x + maxMeasuredWidth - screenWidthPx;
                int dRightMaxA = screenWidthPx - poiPosition.x;
                int dRightMax = Math.max(dRightMaxA, 5);
                rX = dRightX + dRightMax;
                rX = Math.min(rX, maxLessMeasuredWidth);
                dX = 0;
            }
            if (dX > 0 || rX > 0) {
                params.setMargins(dX, 0, rX, 0);
                mainViewBubble.setLayoutParams(params);
            }

            cityAreaInfoView.measure(View.MeasureSpec.getSize(cityAreaInfoView.getMeasuredWidth()),
                    View.MeasureSpec.getSize(cityAreaInfoView.getMeasuredHeight()));

            cityAreaInfoView.layout(0, 0, cityAreaInfoView.getMeasuredWidth(), cityAreaInfoView.getMeasuredHeight());
            cityAreaInfoView.setDrawingCacheEnabled(true);
            Bitmap cache = Bitmap.createBitmap(cityAreaInfoView.getDrawingCache());

            BitmapDrawable cacheDrawable = new BitmapDrawable(context.getResources(), cache);
            cityAreaInfoView.setDrawingCacheEnabled(false);
            Bitmap cacheBmp = GeoUtils.drawableToBitmap(cacheDrawable);
            Drawable ret = new BitmapDrawable(context.getResources(), cacheBmp);

            // Bottom-centre anchoring puts the city-area bubble above its point.
            return ItemizedOverlay.boundCenterBottom(ret);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }
}
