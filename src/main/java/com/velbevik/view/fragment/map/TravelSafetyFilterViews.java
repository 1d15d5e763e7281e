/*
 * View helpers for the map's banner gallery and its travel safety filter list. setupBannerGallery
 * makes the gallery visible, sets a density-scaled page margin, the page listener, wrap-content
 * mode and the bottom margin, then returns the same gallery. populateSafetyFilters inflates one
 * card row per ScoreFilter into a container, tags each card with its model and attaches a
 * TravelSafetyFilterClickListener. bindSafetyFilterRow is the shared styling step, used both when
 * rows are created and when a click reselects them.
 */
package com.velbevik.view.fragment.map;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.dao.entity2.ScoreFilter;
import com.velbevik.poi.ScoreFilters;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.component.BannerGallery;
import com.velbevik.view.web.HtmlHelper;
import com.tahiti.R;

import java.util.ArrayList;

/**
 * View helpers for the banner gallery and the travel safety filter rows.
 */
public final class TravelSafetyFilterViews {

    public static BannerGallery setupBannerGallery(
            BannerGallery galleryView,
            ViewPager.OnPageChangeListener listener,
            boolean wrapContent) {

        galleryView.setVisibility(View.VISIBLE);

        Resources resources = galleryView.getResources();

        // 20 at the reference density (MDPI 160dpi), scaled by the horizontal dpi of this device's screen
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // For example, an xdpi of 320 gives 320 / 160 * 20 = 40 pixels, and 240 gives 30; the
        // float division keeps fractional ratios before rounding.
        float desiredPixels = Math.round(displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT * 20);

        galleryView.setPageMargin((int) desiredPixels);

        galleryView.setPageChangeListener(listener);
        galleryView.setWrapContent(wrapContent);

        // The cast requires the gallery's parent to be a ConstraintLayout.
        ConstraintLayout.LayoutParams galleryLp = (ConstraintLayout.LayoutParams) galleryView.getLayoutParams();
        int defaultMtripMargin = (int) resources.getDimension(R.dimen.md_default_margin_in_card);
        // Only the bottom margin is overwritten; the other margins keep their laid-out values.
        galleryLp.bottomMargin = defaultMtripMargin;
        return galleryView;
    }

    public static void populateSafetyFilters(ArrayList<ScoreFilter> scoreFilters, ViewGroup safetyFilterContainer, MapEventListener listener) {
        final Context context = safetyFilterContainer.getContext();
        // An empty list adds no rows; new rows are appended after any children already in the
        // container.
        for (ScoreFilter model : scoreFilters) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with a null parent, so the root layout params in the row XML are not
            // applied before addView.
            final View safetyFilterView = inflater.inflate(R.layout.map_view_google_travel_safety_filter_row, null);

            final CardView cardView = safetyFilterView.findViewById(R.id.parentCardView);

            // The tag is how the click listener later finds each row's model.
            cardView.setTag(model);

            TextView contentTV = safetyFilterView.findViewById(R.id.contentTV);

            String name = TextUtils2.emptyIfNull(ScoreFilters.getScoreFilterName(model.id, context));
            // The initial look follows the model's own selected flag.
            bindSafetyFilterRow(model, model.selected, name, contentTV, cardView, context);

            // Every row's listener holds the same container and listener, so a click can restyle
            // all sibling rows.
            final TravelSafetyFilterClickListener onClickListener = new TravelSafetyFilterClickListener(safetyFilterContainer, model, listener);
            cardView.setOnClickListener(onClickListener);
            safetyFilterContainer.addView(safetyFilterView);
        }
    }

    static void bindSafetyFilterRow(ScoreFilter model, boolean selected, String content, TextView contentTV, CardView cardView, Context context) {

        // Selected rows get bold white text on mainColor; unselected rows get dark grey text on
        // white.
        if (selected) {

            CharSequence charSequence = CommonUtils.fromHtmlWithTabs(HtmlHelper.strong(content), false, null);
            contentTV.setText(charSequence);

            contentTV.setTextColor(ContextCompat.getColor(context, R.color.white));
            cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.mainColor));

        } else {

            // Composite filters keep bold text even when unselected; plain ones show the name as
            // given.
            if (model.isComposite()) {
                final CharSequence charSequence = CommonUtils.fromHtmlWithTabs(HtmlHelper.strong(content), false, null);
                contentTV.setText(charSequence);
            } else {
                contentTV.setText(content);
            }

            contentTV.setTextColor(ContextCompat.getColor(context, R.color.darkGreyColor));
            cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }
    }
}
