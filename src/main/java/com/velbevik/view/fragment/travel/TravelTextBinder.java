/*
 * Shows a trip status as a labeled, colored badge in a TextView, or removes it from layout.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;
import android.widget.TextView;

import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;

public final class TravelTextBinder {

    public static void setTextOrHide(TextView v, String status) {
        // GONE rather than INVISIBLE frees the view's space when the status is null, empty or
        // blank.
        if (!TextUtils2.isBlank(status)) {
            v.setVisibility(View.VISIBLE);
            v.setText(TripHelper.getStatusLabel(status, v.getContext()));
            v.setBackgroundColor(TripHelper.getStatusColor(status, v.getContext()));
        } else
            v.setVisibility(View.GONE);
    }
}
