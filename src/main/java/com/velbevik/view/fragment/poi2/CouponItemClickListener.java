package com.velbevik.view.fragment.poi2;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.poi.Poi;
import com.velbevik.view.fragment.poi.CameraFragment;

/**
 * Opens the coupon at the position last bound into the row's holder, in the coupon list mode a
 * map tap on a coupon uses.
 */
final class CouponItemClickListener implements View.OnClickListener {

    private final PoiFragment.CouponRelatedAdapter adapter;
    private final PoiFragment.CouponViewHolder holder;

    public CouponItemClickListener(PoiFragment.CouponRelatedAdapter couponRelatedAdapter, PoiFragment.CouponViewHolder viewHolder) {
        adapter = couponRelatedAdapter;
        holder = viewHolder;
    }

    @Override
    public final void onClick(View v) {
        Poi poi = adapter.getItem(holder.position);
        if (poi == null) {
            return;
        }
        FragmentActivity activity = (FragmentActivity) adapter.getContext();
        CameraFragment.showPoiWithShare(15200405, poi.id, poi.subjectId, 0, -1, -1, activity.getSupportFragmentManager());
    }
}
