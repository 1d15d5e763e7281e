/*
 * Forwards an enabled click on the augmented-reality button to GuideActions.handleMenuClick with
 * that button's id, using the owning fragment, and always returns false.
 */
package com.velbevik.view.guide;

import com.velbevik.view.component.OnClickWhenDisableButton;
import com.tahiti.R;

final class ArButtonClickHandler implements OnClickWhenDisableButton.OnClickWhenEnabledListener {
    private final GuideActivityFragment fragment;

    public ArButtonClickHandler(GuideActivityFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onClickWhenEnabled() {
        GuideActions.handleMenuClick(fragment, R.id.augmentedRealityBtn);
        return false;
    }
}
