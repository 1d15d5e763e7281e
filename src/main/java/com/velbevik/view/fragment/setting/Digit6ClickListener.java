/*
 * Forwards a click to the fragment's digit-6 helper with the result view captured at construction;
 * the clicked view is ignored, and the ten digit listeners differ only in which helper they call.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;
import android.widget.TextView;

/**
 * Keypad digit 6: appends it to the input and recomputes the result.
 */
final class Digit6ClickListener implements View.OnClickListener {
    private final CurrencyConverterFragment fragment;
    private final TextView resultField;

    public Digit6ClickListener(final CurrencyConverterFragment fragment, final TextView resultField) {
        this.fragment = fragment;
        this.resultField = resultField;
    }

    @Override
    public final void onClick(final View view) {
        CurrencyConverterFragment.appendDigit6(fragment, resultField);
    }
}
