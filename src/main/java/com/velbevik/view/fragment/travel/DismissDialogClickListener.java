/*
 * Closes the pre-check-in wait dialog when the back button it is attached to is tapped.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class DismissDialogClickListener implements View.OnClickListener {
    private final PreCheckInWaitDialog dialog;
    public DismissDialogClickListener(PreCheckInWaitDialog dialog) { this.dialog = dialog; }
    @Override public final void onClick(View v) { dialog.dismiss(); }
}
