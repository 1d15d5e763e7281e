package com.velbevik.view.fragment.setting;

import android.view.View;
import android.widget.TextView;

/**
 * Clear key: empties the input and the result, on the UI thread.
 */
final class ClearClickListener implements View.OnClickListener {
    private final CurrencyConverterFragment fragment;
    private final TextView resultField;

    public ClearClickListener(final CurrencyConverterFragment fragment, final TextView resultField) {
        this.fragment = fragment;
        this.resultField = resultField;
    }

    @Override
    public final void onClick(final View view) {
        CurrencyConverterFragment.clearOnUiThread(fragment, resultField);
    }
}
