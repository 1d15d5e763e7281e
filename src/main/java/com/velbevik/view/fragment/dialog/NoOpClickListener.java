/*
 * Click listener that ignores every click. AddToTripDialog uses its single shared instance for the
 * period-type list, where only the checked position matters.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {

    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    public NoOpClickListener() {

    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {

    }
}
