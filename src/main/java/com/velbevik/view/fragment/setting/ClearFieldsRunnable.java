/*
 * Packages the clear-fields call as a Runnable, keeping the fragment and the result view so the
 * clearing can run later on whichever thread executes this task.
 */
package com.velbevik.view.fragment.setting;

import android.widget.TextView;

/**
 * Empties the converter's input and result fields.
 */
final class ClearFieldsRunnable implements Runnable {
    private final CurrencyConverterFragment fragment;
    private final TextView resultField;

    public ClearFieldsRunnable(final CurrencyConverterFragment fragment, final TextView resultField) {
        this.fragment = fragment;
        this.resultField = resultField;
    }

    @Override
    public final void run() {
        CurrencyConverterFragment.clearFields(fragment, resultField);
    }
}
