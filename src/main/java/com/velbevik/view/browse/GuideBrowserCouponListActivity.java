/*
 * Coupon browse list: back is offered to the fragment first, and if the fragment does not consume
 * it the user is sent to GuideActivity.
 */
package com.velbevik.view.browse;

import androidx.fragment.app.Fragment;

import com.velbevik.ActivityNavigator;
import com.velbevik.view.fragment.browse.GuideBrowserCouponListFragment;
import com.velbevik.view.guide.GuideActivity;

public class GuideBrowserCouponListActivity extends BaseGuideBrowserListActivity {




    @Override
    public final void exitFlow() {
        if ((browserListener != null) && browserListener.handleBackPressed()) {
            return;
        }
        ActivityNavigator.startActivityClass(GuideActivity.class, true, this);
    }

    @Override
    protected final Fragment createFragment() {
        return new GuideBrowserCouponListFragment();
    }

    @Override
    protected final String getBrowseName() {
        return "Browse-coupon";
    }
}
