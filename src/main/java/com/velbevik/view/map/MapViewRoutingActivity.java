/*
 * Hosts the routing map and reacts to subject and category picks. exitFlow offers back first to
 * the routing fragment, then to ActivityNavigator.handleBackPress, and only then reads the stored
 * map mode to leave for the guide or the trip entry. Picking a subject opens the category dialog
 * for it, and picking a category shows nearby places for that subject and category.
 */
package com.velbevik.view.map;

import android.os.Bundle;

import com.velbevik.ActivityNavigator;
import com.velbevik.model.AppSection;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.fragment.share.SubjectPickerDialog;
import com.velbevik.view.guide.GuideActivity;
import com.tahiti.R;

/**
 * Navigation mode
 */
public class MapViewRoutingActivity extends BaseMtripActivity implements
        SubjectCategoryDialog.CategorySelectListener,
        SubjectPickerDialog.SubjectSelectionListener {

    @Override
    public final void exitFlow() {
        // The fragment found here must implement MtripBaseFragment.Host for the cast below.
        androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.map_ex_routing_fragment);
        boolean handled = false;
        if (fragment != null) {
            handled = ((MtripBaseFragment.Host) fragment).handleBackPressed();
        }
        if (handled) {
            return;
        }
        // Continues only when handleBackPress returns true; a false return ends exitFlow here.
        if (!ActivityNavigator.handleBackPress(getSupportFragmentManager(),
                MapViewRoutingActivity.this)) {
            return;
        }
        // Unlike MapViewActivity, the mode is read fresh from settings at exit, with EXPLORATION
        // as default; leaving street mode resets it to -1.
        AppSection mapMode = AppSection.valueOf(AppSettings
                .getMapMode2(getApplicationContext(), AppSection.EXPLORATION.id));
        switch (mapMode) {
            case LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME:
                ActivityNavigator.startActivityClass(GuideActivity.class, true,
                        this);
                return;
            case STREETS:
                AppSettings.setMapMode2(-1, getApplicationContext());
                break;
            default:
                break;
        }
        ActivityNavigator.openTripEntry(this);
    }

    @Override
    public final void onSubjectPicked(int selectedSubjectId) {
        SubjectCategoryDialog.showDialog(selectedSubjectId,
                getSupportFragmentManager());
    }

    @Override
    public final void onCategorySelected(int selectedSubjectId,
                                         int selectedCategoryId, boolean isContributionCategory) {
        // isContributionCategory is ignored; the remaining arguments are fixed at -1, -1 and
        // false.
        ActivityNavigator.showNearbyPoiFragment(
                -1,
                selectedSubjectId, selectedCategoryId, -1, false, getSupportFragmentManager());
    }

    @Override
    public final void initGeneratedState(Bundle bundle) {
        super.initGeneratedState(bundle);
        setContentView(R.layout.map_view_routing_activity);
    }
}
