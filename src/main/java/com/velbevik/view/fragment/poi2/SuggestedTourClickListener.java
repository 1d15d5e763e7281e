/*
 * Opens a suggested tour in the POI pager when its row is clicked, using the subject id the Poi
 * carries.
 */
package com.velbevik.view.fragment.poi2;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.poi.Poi;
import com.velbevik.view.fragment.poi.CameraFragment;

/**
 * Opens the suggested tour at the position last bound into the row's holder.
 */
final class SuggestedTourClickListener implements View.OnClickListener {

    private final PoiFragment.SuggestedTourAdapter adapter;
    private final PoiFragment.SuggestedTourViewHolder holder;

    public SuggestedTourClickListener(PoiFragment.SuggestedTourAdapter suggestedTourAdapter, PoiFragment.SuggestedTourViewHolder viewHolder) {
        adapter = suggestedTourAdapter;
        holder = viewHolder;
    }

    @Override
    public final void onClick(View v) {
        // The position is read at click time, so a recycled holder opens the item it is bound to
        // now.
        Poi poi = adapter.getItem(holder.position);
        // When getItem returns null for that position, the click opens nothing.
        if (poi == null) {
            return;
        }
        FragmentActivity activity = (FragmentActivity) adapter.getContext();
        CameraFragment.showPoiPager(11000, poi.id, poi.subjectId, false, 0, activity.getSupportFragmentManager());
    }
}
