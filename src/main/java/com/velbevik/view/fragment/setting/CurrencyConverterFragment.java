/*
 * Shows a full-screen keypad dialog that converts a typed amount between the selected currency and
 * the default currency. onViewCreated reads both currencies and their rates, fills the two symbol
 * columns and attaches one click listener per key. Each digit key ends in appendDigit, which
 * extends the typed text and recomputes the result. The fields isSwapped, inputField, fromRate and
 * toRate are package-visible state shared with SwitchClickListener and the static helpers, so the
 * direction chosen by the switch key decides which formula appendDigit uses. inputField is dropped
 * in onDestroy, and clearFields checks it for null.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

import java.math.BigDecimal;

public class CurrencyConverterFragment extends DialogHelper {

    /**
     * False means result = input × fromRate / toRate; true means input × toRate / fromRate.
     * SwitchClickListener flips it and appendDigit reads it on every key press.
     */
    boolean isSwapped = false;
    TextView inputField;
    /**
     * Copied once from the two CurrencyInfo objects in onViewCreated and read by both appendDigit
     * and SwitchClickListener.
     */
    double fromRate;
    double toRate;

    /**
     * Creates a new instance with an empty argument bundle and the full-screen dialog theme, then
     * shows it under its class-name tag after first passing that same tag to
     * DialogHelper.presentFragment.
     */
    public static void showDialog(FragmentManager fragmentManager) {
        DialogHelper.presentFragment(fragmentManager, CurrencyConverterFragment.class.toString());
        CurrencyConverterFragment dialogFrag = new CurrencyConverterFragment();
        dialogFrag.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialogFrag.setArguments(new Bundle());
        dialogFrag.show(fragmentManager, CurrencyConverterFragment.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.currency_converter_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // no selected currency, nothing to convert
        CurrencyInfo fromCurrency = CurrencyInfo.getSelectedCurrency(SuggestionDao.getInstance(getContext()));
        // Returning right after dismiss keeps the rest of setup from running, so
        // SwitchClickListener is only ever built with a non-null fromCurrency.
        if (fromCurrency == null) {
            dismiss();
            return;
        }

        view.findViewById(R.id.backBtn).setOnClickListener(new ConverterBackClickListener(this));

        CurrencyInfo toCurrency = CurrencyInfo.getDefaultCurrency(SuggestionDao.getInstance(getContext()));
        fromRate = fromCurrency.rate;
        // The default currency may be absent; its rate and symbol are then not assigned.
        if (toCurrency != null) {
            toRate = toCurrency.rate;
        }

        // first currency columns
        TextView symbolFieldTV = view.findViewById(R.id.symbolFieldTV);
        TextView symbolResultConvTV = view.findViewById(R.id.symbolResultConvTV);

        // default currency columns
        symbolResultConvTV.setText(fromCurrency.symbol);
        if (toCurrency != null) {
            symbolFieldTV.setText(toCurrency.symbol);
        }

        // The input column is kept in a field so the static helpers and listeners can read and
        // rewrite it; resultField is only handed to the listeners.
        inputField = view.findViewById(R.id.searchFieldTV);
        final TextView resultField = view.findViewById(R.id.convertorResultTV);

        // click on caret, to change the order of conversion
        // 1. change symbole on first column
        // 2. if there a value in first column
        //	  calculate the conversion and put result in the second column
        //	  otherwise put "" in second column
        // 3. the new column order is kept in isSwapped
        view.findViewById(R.id.switchConverterIV).setOnClickListener(new SwitchClickListener(this,
                symbolFieldTV, fromCurrency, toCurrency, symbolResultConvTV, resultField));
        // clear all field and clear the second column
        view.findViewById(R.id.cancel1IV).setOnClickListener(new ClearClickListener(this, resultField));
        // 0
        view.findViewById(R.id.number0IV).setOnClickListener(new Digit0ClickListener(this, resultField));
        // 1
        view.findViewById(R.id.number1IV).setOnClickListener(new Digit1ClickListener(this, resultField));
        // 2
        view.findViewById(R.id.number2IV).setOnClickListener(new Digit2ClickListener(this, resultField));
        // 3
        view.findViewById(R.id.number3IV).setOnClickListener(new Digit3ClickListener(this, resultField));
        // 4
        view.findViewById(R.id.number4IV).setOnClickListener(new Digit4ClickListener(this, resultField));
        // 5
        view.findViewById(R.id.number5IV).setOnClickListener(new Digit5ClickListener(this, resultField));
        // 6
        view.findViewById(R.id.number6IV).setOnClickListener(new Digit6ClickListener(this, resultField));
        // 7
        view.findViewById(R.id.number7IV).setOnClickListener(new Digit7ClickListener(this, resultField));
        // 8
        view.findViewById(R.id.number8IV).setOnClickListener(new Digit8ClickListener(this, resultField));
        // 9
        view.findViewById(R.id.number9IV).setOnClickListener(new Digit9ClickListener(this, resultField));
        // decimal point, only one per input
        view.findViewById(R.id.virguleIV).setOnClickListener(new DecimalPointClickListener(this));
    }

    /**
     * Appends one digit to the typed amount, limits precision and refreshes the converted result.
     * Any failure, such as parsing a lone ".", is logged and swallowed, and the new input text
     * stays in place.
     */
    private void appendDigit(final TextView resultField, int digitId) {
        try {
            String currentInput = inputField.getText().toString();
            // Once the input is longer than six characters, further digits are ignored, so a digit
            // can bring it to at most seven characters.
            if (currentInput.length() > 6) {
                return;
            }
            currentInput = currentInput + getString(digitId);
            // keep at most two decimals
            if (currentInput != null && currentInput.length() >= 2 && currentInput.lastIndexOf(".") != -1
                    && currentInput.lastIndexOf(".") + 3 < currentInput.length()) {
                // Example: "12.34" plus "5" gives "12.345"; the point is at index 2 and 2 + 3 = 5
                // < 6, so the text is cut back to "12.34" and the extra digit is dropped.
                currentInput = currentInput.substring(0, currentInput.lastIndexOf(".") + 3);
            }
            inputField.setText(currentInput);
            // With fromRate 2, toRate 0.5 and input "10": the swapped branch gives 10 × 0.5 / 2 =
            // 2.5, and the other branch gives 10 × 2 / 0.5 = 40.
            if (isSwapped) {
                BigDecimal res = new BigDecimal(
                        Double.parseDouble(currentInput) * toRate / fromRate);
                resultField.setText(formatCurrency(res, getContext()));
            }
            else {
                Double res = Double.parseDouble(inputField.getText().toString()) * fromRate / toRate;
                resultField.setText(formatCurrency(res, getContext()));
            }
        }
        catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Both overloads format through the shared rounded format in AppSettings, so every converted
     * amount is displayed with the same rounding rule.
     */
    public static String formatCurrency(BigDecimal numberValue, Context context) {
        return AppSettings.getInstance(context).roundedFormat.format(numberValue);
    }

    public static String formatCurrency(Double numberValue, Context context) {
        return AppSettings.getInstance(context).roundedFormat.format(numberValue);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getContext();
        // Records a screen view under a fixed name each time the hosting activity is created.
        AnalyticsReporter.logActivityView("Currency converter");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the view reference is what lets clearFields notice a destroyed fragment and do
        // nothing.
        inputField = null;
    }

    static void clearOnUiThread(CurrencyConverterFragment fragment, TextView resultField) {
        // Posts a ClearFieldsRunnable to the activity's UI thread; getActivity is dereferenced
        // directly, so the fragment must still be attached.
        fragment.getActivity().runOnUiThread(new ClearFieldsRunnable(fragment, resultField));
    }

    static void appendDigit0(CurrencyConverterFragment fragment, TextView resultField) {
        // Each appendDigitN is a static entry point that appends the text of the matching number
        // string resource through appendDigit.
        fragment.appendDigit(resultField, R.string.number_0);
    }

    static void appendDigit1(CurrencyConverterFragment fragment, TextView resultField) {
        fragment.appendDigit(resultField, R.string.number_1);
    }

    static void appendDigit2(CurrencyConverterFragment fragment, TextView resultField) {
        fragment.appendDigit(resultField, R.string.number_2);
    }

    static void appendDigit3(CurrencyConverterFragment fragment, TextView resultField) {
        fragment.appendDigit(resultField, R.string.number_3);
    }

    static void appendDigit4(CurrencyConverterFragment fragment, TextView resultField) {
        fragment.appendDigit(resultField, R.string.number_4);
    }

    static void appendDigit5(CurrencyConverterFragment fragment, TextView resultField) {
        fragment.appendDigit(resultField, R.string.number_5);
    }

    static void appendDigit6(CurrencyConverterFragment fragment, TextView resultField) {
        fragment.appendDigit(resultField, R.string.number_6);
    }

    static void appendDigit7(CurrencyConverterFragment fragment, TextView resultField) {
        fragment.appendDigit(resultField, R.string.number_7);
    }

    static void appendDigit8(CurrencyConverterFragment fragment, TextView resultField) {
        fragment.appendDigit(resultField, R.string.number_8);
    }

    static void appendDigit9(CurrencyConverterFragment fragment, TextView resultField) {
        fragment.appendDigit(resultField, R.string.number_9);
    }

    static void appendDecimalPoint(CurrencyConverterFragment fragment) {
        String currentInput = fragment.inputField.getText().toString();
        // Adds a point only when none is present and the text has at most seven characters, for
        // example "12" becomes "12."; no result is recomputed here, so the result changes with the
        // next digit.
        if (currentInput.length() <= 7 && !currentInput.contains(".")) {
            fragment.inputField.setText(String.format("%s.", currentInput));
        }
    }

    static void clearFields(CurrencyConverterFragment fragment, TextView resultField) {
        // Clears both columns only while the activity is alive and both views are still held, so a
        // clear that arrives after onDestroy does nothing. invalidate and forceLayout make both
        // views redraw and re-measure with the empty text.
        if (!fragment.isActivityGone() && resultField != null && fragment.inputField != null) {
            resultField.setText("");
            fragment.inputField.setText("");
            resultField.invalidate();
            resultField.forceLayout();
            fragment.inputField.invalidate();
            fragment.inputField.forceLayout();
        }
    }
}
