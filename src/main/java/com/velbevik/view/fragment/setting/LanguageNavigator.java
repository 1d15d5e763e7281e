/*
 * Supplies the language navigator for the general settings screen; its entries are Locale objects,
 * and the label shows each language's name instead of its code.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.view.component.navigation.TextListNavigator;

import java.util.ArrayList;
import java.util.Locale;

final class LanguageNavigator extends TextListNavigator {
    final GeneralSettingsFragment fragment;

    LanguageNavigator(GeneralSettingsFragment languageNav,
            ArrayList list, View previousButton, View nextButton, int position, TextView textView) {
        super(list, previousButton, nextButton, position, textView);
        this.fragment = languageNav;
    }

    @Override
    public final void setLabelText(Object value) {
        Locale l = (Locale) value;
        if (label != null && l != null) {
            label.setText(l.getDisplayLanguage());
        }
    }

    @Override
    public final int resolveActiveColor(Context c) {
        return ContextCompat.getColor(c, com.tahiti.R.color.darkGreyColor);
    }

    @Override
    public final int resolveInactiveColor(Context c) {
        return ContextCompat.getColor(c, com.tahiti.R.color.lightGreyColor);
    }
}
