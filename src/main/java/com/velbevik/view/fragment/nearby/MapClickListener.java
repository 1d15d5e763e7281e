/*
 * Handles the map button. When an adapter, a pager and a session exist and the current page's
 * subject has a positive id, it stores true in the session under BaseMapView's key for that
 * subject, then always calls onSubjectSelected.
 */
package com.velbevik.view.fragment.nearby;

import android.view.View;

import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.poi.Subject;

final class MapClickListener implements View.OnClickListener{

    private final BaseNearbyFragment fragment;

    public MapClickListener(BaseNearbyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        if(fragment.subjectAdapter != null && fragment.viewPager != null && fragment.session != null){
            Subject s = fragment.subjectAdapter.getSubject(fragment.viewPager.getCurrentItem());
            if(s != null){
                int key = s.id;
                if(key > 0){
                    fragment.session.putBoolean(BaseMapView.confSubjectKey(key), true);
                }
            }
        }
        fragment.onSubjectSelected();
    }
}
