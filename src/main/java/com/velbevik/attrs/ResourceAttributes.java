package com.velbevik.attrs;

import com.tahiti.R;

/**
 * Attribute sets that the custom views read from their layout tags. As in R.styleable, each
 * array lists its attributes in ascending id order and the views read the values by index.
 */
public final class ResourceAttributes {

    public static final class Styleable {
        /**
         * EditTextMtrip and EditTextAutoCompleteTVMtrip: 2 text colour, 3 gravity, 4 hint, 5 lines,
         * 6 min lines, 7 max length, 8 input type, 9 IME options, 10 whether the line separator
         * shows.
         */
        public static final int[] editTextAttrs = {
                android.R.attr.textSize,
                android.R.attr.textStyle,
                android.R.attr.textColor,
                android.R.attr.gravity,
                android.R.attr.hint,
                android.R.attr.lines,
                android.R.attr.minLines,
                android.R.attr.maxLength,
                android.R.attr.inputType,
                android.R.attr.imeOptions,
                R.attr.showEdit};

        /** Font name of DashedTextViewStyleBase. */
        public static final int[] attrIds151 = {R.attr.typeface};

        /** ExpendableButton: 0 instruction text, 1 starts expanded, 2 the view it toggles. */
        public static final int[] expendableButtonAttrs = {
                R.attr.buttonInstruction,
                R.attr.buttonStartsExpanded,
                R.attr.buttonToggledView};

        /** The child view that WaitingButton swaps for its progress view. */
        public static final int[] attrIds163 = {R.attr.targetView};

        /** Number of characters ExpandableTextView shows while collapsed. */
        public static final int[] expandableTextAttrs = {R.attr.trimLength};
    }
}
