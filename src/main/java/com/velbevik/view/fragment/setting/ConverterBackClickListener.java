/*
 * Closes the converter by dismissing the fragment passed in at construction; no converter state is
 * read or cleared here before the dismissal.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

/**
 * Back-button handler that dismisses the currency converter.
 */
final class ConverterBackClickListener implements View.OnClickListener {
    private final CurrencyConverterFragment fragment;

    public ConverterBackClickListener(final CurrencyConverterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        fragment.dismiss();
    }
}
