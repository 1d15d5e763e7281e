/*
 * Click handler that dismisses the held AddCarDialog; nothing is saved or reported before it
 * closes.
 */
package com.velbevik.view.fragment.transport;

import android.view.View;

final class CarBackClickListener implements View.OnClickListener {
    private final AddCarDialog dialog;

    public CarBackClickListener(AddCarDialog dialog) {
        this.dialog = dialog;
    }

    @Override 
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
