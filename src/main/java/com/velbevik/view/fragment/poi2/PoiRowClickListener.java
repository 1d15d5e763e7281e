package com.velbevik.view.fragment.poi2;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Poi;
import com.velbevik.view.fragment.poi.CameraFragment;

/**
 * Opens the related POI last bound into the row's holder, the way a map tap on a POI opens it.
 * The rows are inflated with the activity's context, which hosts the dialog.
 */
final class PoiRowClickListener implements View.OnClickListener {

    private final PoiDescriptionFragment.PoiRowHolder holder;

    public PoiRowClickListener(PoiDetailFragment.RelatedPoiAdapter relatedPoiAdapter, PoiDescriptionFragment.PoiRowHolder poiRowHolder) {
        holder = poiRowHolder;
    }

    @Override
    public final void onClick(View v) {
        FragmentActivity activity = (FragmentActivity) v.getContext();
        int subjectId = Poi.findSubjectId(holder.rowId, SuggestionDao.getInstance(activity));
        CameraFragment.showPoiPager(11000, holder.rowId, subjectId, false, 0, activity.getSupportFragmentManager());
    }
}
