/*
 * Unlike the digit listeners, it holds no result view and hands the fragment's static helper only
 * the fragment; the clicked view is ignored.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

/**
 * Decimal point key: appends one "." to the input.
 */
final class DecimalPointClickListener implements View.OnClickListener {
    private final CurrencyConverterFragment fragment;

    public DecimalPointClickListener(final CurrencyConverterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        CurrencyConverterFragment.appendDecimalPoint(fragment);
    }
}
