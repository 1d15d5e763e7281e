/*
 * Static view helpers for trip screens. One passes tag text to PoiDetailHelper.fillTags for a
 * flexbox layout, and the other paints a view's background in the edit-mode or main color.
 */
package com.velbevik.view.fragment.trip;

import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.view.fragment.poi.PoiDetailHelper;
import com.tahiti.R;

public final class TripViewHelper {

    public static void setFlexTags(FlexboxLayout layout, String tags, boolean highlightCenter) {
        PoiDetailHelper.fillTags(layout, tags, highlightCenter);
    }

    public static void setEditModeBackground(View view, boolean isEditMode) {
        final int color = isEditMode ? R.color.view_edit_disable_mode : R.color.MainBackGroundcolor;
        // The color resource is resolved against the view's own context through ContextCompat.
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), color));
    }

}
