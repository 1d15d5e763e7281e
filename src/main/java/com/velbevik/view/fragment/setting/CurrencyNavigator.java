/*
 * Supplies the home-currency navigator for the general settings screen. The list, both step
 * buttons, the start position and the label go straight to TextListNavigator, and this subclass
 * only picks the two colours.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.poi.CurrencyInfo;
import com.velbevik.view.component.navigation.TextListNavigator;

import java.util.ArrayList;

final class CurrencyNavigator extends TextListNavigator<CurrencyInfo> {
    final GeneralSettingsFragment fragment;

    CurrencyNavigator(GeneralSettingsFragment currencyNav, ArrayList list,
            View previousButton, View nextButton, int position, TextView label) {
        super(list, previousButton, nextButton, position, label);
        this.fragment = currencyNav;
    }

    /**
     * Both colours are resolved through ContextCompat from the context passed in, so they come
     * from that context's resources: dark grey when active, light grey when inactive.
     */
    @Override
    public final int resolveActiveColor(Context c) {
        return ContextCompat.getColor(c, com.tahiti.R.color.darkGreyColor);
    }

    @Override
    public final int resolveInactiveColor(Context c) {
        return ContextCompat.getColor(c, com.tahiti.R.color.lightGreyColor);
    }
}
