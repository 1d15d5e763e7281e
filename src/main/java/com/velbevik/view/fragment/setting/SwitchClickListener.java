/*
 * Acts as the click handler for the converter's switch key. It is created once in
 * CurrencyConverterFragment.onViewCreated and writes that fragment's isSwapped flag, so later
 * digit presses in appendDigit keep the direction chosen here.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;
import android.widget.TextView;

import com.velbevik.poi.CurrencyInfo;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

/**
 * Reverses the conversion direction. It swaps the two currency symbols, flips isSwapped, then
 * recomputes the result from the current input with the new direction's formula.
 */
final class SwitchClickListener implements View.OnClickListener {

    private final CurrencyConverterFragment fragment;
    private final TextView symbolField;
    /**
     * fromCurrency is never null here, because the fragment dismisses itself before building this
     * listener when no currency is selected. toCurrency may be null, so its symbol updates are
     * guarded.
     */
    private final CurrencyInfo fromCurrency;
    private final CurrencyInfo toCurrency;
    private final TextView resultSymbolView;
    private final TextView resultView;

    public SwitchClickListener(CurrencyConverterFragment fragment, TextView symbolField,
                               CurrencyInfo fromCurrency, CurrencyInfo toCurrency, TextView resultSymbolView,
                               TextView resultView) {
        this.fragment = fragment;
        this.symbolField = symbolField;
        this.fromCurrency = fromCurrency;
        this.toCurrency = toCurrency;
        this.resultSymbolView = resultSymbolView;
        this.resultView = resultView;
    }

    @Override
    public final void onClick(View v) {
        try {
            String sr = fragment.inputField.getText().toString();
            // Example with fromRate 2, toRate 0.5 and input "10": switching to the swapped
            // direction shows 10 × 0.5 / 2 = 2.5.
            if (!fragment.isSwapped) {
                fragment.isSwapped = true;
                symbolField.setText(fromCurrency.symbol);
                if (toCurrency != null) {
                    resultSymbolView.setText(toCurrency.symbol);
                }
                // A blank input has nothing to convert, so the result column is emptied rather
                // than parsed.
                if (TextUtils2.isBlank(sr)) {
                    resultView.setText("");
                }
                else {
                    resultView.setText(
                            CurrencyConverterFragment.formatCurrency(Double.parseDouble(sr) *
                                            fragment.toRate / fragment.fromRate,
                                    fragment.getContext()));
                }
            }
            else {
                // Switching back uses input × fromRate / toRate, so the same input "10" shows 10 ×
                // 2 / 0.5 = 40.
                fragment.isSwapped = false;
                resultSymbolView.setText(fromCurrency.symbol);
                if (toCurrency != null) {
                    symbolField.setText(toCurrency.symbol);
                }
                if (TextUtils2.isBlank(sr)) {
                    resultView.setText("");
                }
                else {
                    resultView.setText(
                            CurrencyConverterFragment.formatCurrency(Double.parseDouble(sr) *
                                            fragment.fromRate / fragment.toRate,
                                    fragment.getContext()));
                }
            }
        }
        catch (Exception e) {
            // A non-numeric input such as a lone "." makes parseDouble throw; the exception is
            // logged and the result is cleared.
            resultView.setText("");
            ExceptionReporter.logException(e, false);
        }
    }
}
