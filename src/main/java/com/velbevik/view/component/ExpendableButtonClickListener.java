/*
 * On click, calls ExpendableButton.handleButtonClick with the button and content layout captured
 * at construction. The clicked view is ignored, so the pairing fixed in the constructor decides
 * what changes.
 */
package com.velbevik.view.component;

import android.view.View;

final class ExpendableButtonClickListener implements View.OnClickListener {

    private final ExpendableButton button;
    private final View contentLayout;

    public ExpendableButtonClickListener(ExpendableButton button, View contentLayout) {
        this.button = button;
        this.contentLayout = contentLayout;
    }

    @Override
    public final void onClick(View v) {
        ExpendableButton.handleButtonClick(button, contentLayout);
    }
}
