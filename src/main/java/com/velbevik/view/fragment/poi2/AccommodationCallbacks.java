package com.velbevik.view.fragment.poi2;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Poi;
import com.velbevik.view.fragment.poi.CameraFragment;

/**
 * Opens the POI of a tapped coupon row. The row's holder is read from the view tag, where the
 * adapter keeps it, so the POI is the one the row last bound.
 */
final class AccommodationCallbacks implements View.OnClickListener {

    public AccommodationCallbacks(CouponFragment.CouponAdapter couponAdapter) {
    }

    @Override
    public final void onClick(View v) {
        PoiDescriptionFragment.PoiRowHolder holder = (PoiDescriptionFragment.PoiRowHolder) v.getTag();
        FragmentActivity activity = (FragmentActivity) v.getContext();
        int subjectId = Poi.findSubjectId(holder.rowId, SuggestionDao.getInstance(activity));
        CameraFragment.showPoiPager(11000, holder.rowId, subjectId, false, 0, activity.getSupportFragmentManager());
    }
}
