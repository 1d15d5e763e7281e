/*
 * Applies a newly chosen app language once the language label changes. afterTextChanged takes the
 * Locale at the navigator's position and switches the activity locale. In the two guide activities
 * it stores the language through the session and LanguageStore; elsewhere it applies the language
 * through the session. It then refreshes the fragment's texts, re-enables sync and notifies a
 * listener. The fragment, list and navigator must be the ones built together in onLoadFinished.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.LanguageStore;
import com.velbevik.tools.MapManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.component.navigation.TextListNavigator;
import com.velbevik.view.travel.GuideVoyageActivity;

import java.util.ArrayList;
import java.util.Locale;

final class LanguageWatcher implements TextWatcher {
    final GeneralSettingsFragment fragment;
    final ArrayList languages;
    final TextListNavigator navigator;
    final Context context;

    LanguageWatcher(GeneralSettingsFragment languageWatcher,
                    ArrayList list, TextListNavigator languageNav, Context ctx) {
        this.fragment = languageWatcher;
        languages = list;
        navigator = languageNav;
        context = ctx;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        Object selectedItem = languages.get(navigator.getPosition());
        Locale selectedLocale = (Locale) selectedItem;
        if (selectedLocale != null) {
            // The notification-sent flag is reset to false on every language switch.
            fragment.session.putBoolean("KEY_HAS_NOTIF_SENDED", false);
            selectedLocale.getLanguage();
            ((BaseMtripActivity) fragment.getActivity()).setLocale(selectedLocale, false, false);
            // Checked after setLocale and before any further use of the activity; if the activity
            // is gone, nothing else is saved or refreshed.
            if (fragment.isActivityGone()) {
                return;
            }

            // Only in the two guide activities does the session's changeLocale decide the result.
            // A null result skips storing the language and clearing the MapManager caches, but the
            // texts, sync and listener steps below still run.
            if (fragment.getActivity() instanceof GuideIAMtripActivity
                    || fragment.getActivity() instanceof GuideVoyageActivity) {
                Locale l = fragment.session.changeLocale(selectedLocale.getLanguage());
                if (l != null) {
                    SuggestionDao dao = SuggestionDao
                            .getInstance(fragment.getContext());
                    LanguageStore.setUserLanguage(l.getLanguage(), dao);
                    MapManager instance = MapManager.obtain(context);
                    instance.areaFormat = null;
                    instance.distanceFormat = null;
                    instance.routePolyline = null;
                }
            } else {
                // Other activities apply the language through the session, using the context
                // captured when the watcher was built.
                fragment.session.applyLanguage(selectedLocale.getLanguage(),
                        context);
            }
            // Re-reads every string so the screen shows the new language without being rebuilt.
            fragment.applyTexts(fragment.toggleGroup);
            ((BaseMtripActivity) fragment.getActivity()).enableSync();
            // At most one listener is told: the parent fragment if it implements the interface,
            // else the activity, else nobody.
            if (fragment.getParentFragment() instanceof GeneralSettingsFragment.OnSettingsChangedListener) {
                ((GeneralSettingsFragment.OnSettingsChangedListener) fragment.getParentFragment()).onSettingsChanged();
            } else if (fragment.getActivity() instanceof GeneralSettingsFragment.OnSettingsChangedListener) {
                ((GeneralSettingsFragment.OnSettingsChangedListener) fragment.getActivity()).onSettingsChanged();
            }
        }
    }
}
