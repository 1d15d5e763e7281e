/*
 * Saves the home currency each time the currency label's text changes. After the navigator
 * rewrites the label, afterTextChanged reads the navigator's position, takes the CurrencyInfo at
 * that index in the same list, and stores its name under "currencyKey" in the fragment's session.
 */
package com.velbevik.view.fragment.setting;

import android.text.Editable;
import android.text.TextWatcher;

import com.velbevik.poi.CurrencyInfo;
import com.velbevik.tools.MapManager;
import com.velbevik.view.component.navigation.TextListNavigator;

import java.util.ArrayList;

final class CurrencyWatcher implements TextWatcher {

    final GeneralSettingsFragment fragment;
    final ArrayList currencies;
    final TextListNavigator navigator;

    CurrencyWatcher(GeneralSettingsFragment currencyWatcher, ArrayList list, TextListNavigator currencyNav) {
        this.fragment = currencyWatcher;
        currencies = list;
        navigator = currencyNav;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        MapManager instance = MapManager.obtain(fragment.getContext());
        instance.areaFormat = null;
        instance.distanceFormat = null;
        instance.routePolyline = null;
        // The list must be the one this navigator steps through, because the position indexes
        // straight into it and a position outside the list makes get throw.
        CurrencyInfo ci = (CurrencyInfo) currencies.get(
                navigator.getPosition());

        fragment.session.putString("currencyKey", ci.name);
    }
}
