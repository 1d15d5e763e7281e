/*
 * Shows the settings as a full-screen dialog whose data is all read in onViewCreated. It builds
 * parallel language lists and a currency list, and attaches a navigator plus an inline watcher to
 * each label. The currency watcher saves the chosen currency through the activity's helper. The
 * language watcher switches the language at once and retitles the dialog. When the dialog is
 * dismissed after a language change, an import starts and MorePanelListActivity opens. The
 * distance choice and report-tap counting are package-private methods.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.MapManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.DualToggle;
import com.velbevik.view.component.navigation.TextListNavigator;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.more.MorePanelListActivity;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.Locale;

public class SettingsDialogFragment extends DialogHelper {
    private ArrayList<CurrencyInfo> currencies;
    private ArrayList<String> languageNames;
    /**
     * Set to true only by the language watcher; onDismiss reads it to decide whether to import and
     * reopen the panel.
     */
    private boolean currencyChanged = false;

    /**
     * Tap counter for countReportClick; it starts at 0 for each dialog instance.
     */
    int clickCount = 0;

    /**
     * Show the setting dialog
     */
    public static void showDialog(androidx.fragment.app.FragmentManager fragManager){
        presentFragment(fragManager, SettingsDialogFragment.class.toString());
        SettingsDialogFragment dialogFragment = new SettingsDialogFragment();
        // The theme has to be set before show, because setStyle does not affect a dialog that
        // already exists.
        dialogFragment.setStyle(STYLE_NORMAL, com.tahiti.R.style.Theme_Mtrip_Dialog_FullScreen);
        dialogFragment.setArguments(new Bundle());
        dialogFragment.show(fragManager, SettingsDialogFragment.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(com.tahiti.R.layout.more_settings_activity, container);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(com.tahiti.R.id.backBtn).setOnClickListener(new FragmentDismissClickListener(this));

        // These database reads run on the calling thread while the view is set up, unlike the
        // loader in GeneralSettingsFragment.
        currencies = CurrencyInfo.listCurrencies(SuggestionDao.getInstance(getContext()));
        final ArrayList<Locale> languages = new ArrayList<>();
        ArrayList<String> languageCodes = GuideQueries.getSelectedLanguageCodes(SuggestionDao.getInstance(getContext()));

        languageNames = new ArrayList<>();

        // languageNames and languages are filled in step, so index i in one matches index i in the
        // other. The navigator steps through the names, and the watcher reads the Locale at the
        // same index.
        for (String langCode : languageCodes) {
            Locale l = new Locale(langCode);
            languageNames.add(l.getDisplayLanguage());
            languages.add(l);
        }

        final DualToggle toggle = new DualToggle((ToggleButton) view.findViewById(R.id.firstTB), (ToggleButton) view.findViewById(R.id.secondTB));

        toggle.setFirstChecked(AppSettings.isMetricDistance(getContext()));
        toggle.setFirstTouchListener(new ProfileTouchBlockListener(this));
        toggle.setSecondTouchListener(new ProfileTouchInterceptListener(this));

        // Same default-currency lookup as the settings loader: a case-insensitive name match where
        // the last match wins, and 0 when nothing matches.
        int pos = 0;
        CurrencyInfo defaultCurrency = CurrencyInfo.getDefaultCurrency(SuggestionDao.getInstance(getContext()));
        if (defaultCurrency != null) {
            for (CurrencyInfo ci : currencies) {
                if (ci.name.equalsIgnoreCase(defaultCurrency.name))
                    pos = currencies.indexOf(ci);
            }
        }

        TextView tvTarif = view.findViewById(R.id.homeCurrencyTV);
        View previousButton = view.findViewById(R.id.previousHomeCurrencyBtn);
        View nextButton = view.findViewById(R.id.nextHomeCurrencyBtn);
        final TextListNavigator<CurrencyInfo> currencyNav
                = new TextListNavigator<CurrencyInfo>(currencies,
                previousButton, nextButton, pos, tvTarif) {
            @Override
            public int resolveActiveColor(Context c) {
                return ContextCompat.getColor(c, com.tahiti.R.color.darkGreyColor);
            }

            @Override
            public int resolveInactiveColor(Context c) {
                return ContextCompat.getColor(c, com.tahiti.R.color.lightGreyColor);
            }
        };

        tvTarif.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                MapManager instance = MapManager.obtain(SettingsDialogFragment.this.getContext());
                instance.areaFormat = null;
                instance.routePolyline = null;
                instance.distanceFormat = null;

                // The position indexes the same currencies list the navigator was built with, and
                // the name is saved through the activity's helper instead of a fragment session.
                CurrencyInfo ci = currencies.get(currencyNav.getPosition());
                ((BaseMtripActivity) getActivity()).getHelper().putString("currencyKey",
                        ci.name);
            }
        });

        Locale defaultLocale = AppSettings.getLocale(getContext());

        String localeCode = defaultLocale.getLanguage();

        boolean isNo = "nn".equalsIgnoreCase(localeCode) || "nb_NO".equalsIgnoreCase(localeCode)
                || "no".equalsIgnoreCase(localeCode) || "nb".equalsIgnoreCase(localeCode);

        // The comparison uses display names in the default locale, not Locale objects, e.g. a
        // device on "nb" looks for the display name of Locale("no").
        final String defaultLanguage = isNo ? new Locale("no").getDisplayLanguage()
                : defaultLocale.getDisplayLanguage();

        // With no language codes, both lists get one entry for the current locale so the
        // navigator has something to show.
        if (languageNames.isEmpty()) {
            languageNames.add(defaultLocale.getDisplayLanguage());
            languages.add(defaultLocale);
        }


        final TextView txtLanguage = view.findViewById(R.id.languageTV);
        final TextView txtTitleDes =  view.findViewById(R.id.titleDescriptionTV);

        final TextView txtTitleTrip =  view.findViewById(R.id.homeCurrencyTitleTV);
        txtTitleTrip.setOnClickListener(new SqlFragments(this));

        final TextView txtTitleLang =  view.findViewById(R.id.languageTitleTV);
        final TextView txtDistance =  view.findViewById(R.id.distanceUnitTV);

        // -1 when that display name is not in the list; it is passed to the navigator unchanged.
        int position = languageNames.indexOf(defaultLanguage);


        previousButton = view.findViewById(R.id.previousLanguageBtn);
        nextButton = view.findViewById(R.id.nextLanguageBtn);
        final TextListNavigator<String> languageNav
                = new TextListNavigator<String>(languageNames,
                previousButton, nextButton, position, txtLanguage) {
            @Override
            public int resolveActiveColor(Context c) {
                return ContextCompat.getColor(c, com.tahiti.R.color.darkGreyColor);
            }

            @Override
            public int resolveInactiveColor(Context c) {
                return ContextCompat.getColor(c, com.tahiti.R.color.lightGreyColor);
            }
        };

        txtLanguage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Locale selectedLocale = languages.get(languageNav.getPosition());
                if (selectedLocale != null) {
                    // Records the change so onDismiss runs the import and reopens the panel.
                    currencyChanged = true;
                    selectedLocale.getLanguage();
                    ((BaseMtripActivity) getActivity()).setLocale(selectedLocale, false, false);
                    Context ct = SettingsDialogFragment.this.getContext();
                    ((BaseMtripActivity) getActivity()).getHelper().applyLanguage(selectedLocale.getLanguage(), ct);
                    txtTitleDes.setText(com.tahiti.R.string.Settings);
                    txtTitleTrip.setText(com.tahiti.R.string.Home_Currency);
                    txtTitleLang.setText(com.tahiti.R.string.Language);
                    txtDistance.setText(com.tahiti.R.string.Distance);
                    toggle.setFirstText(SettingsDialogFragment.this.getString(com.tahiti.R.string.Kilometers));
                    toggle.setSecondText(SettingsDialogFragment.this.getString(com.tahiti.R.string.Miles));
                }
            }
        });
        getContext();
        AnalyticsReporter.logActivityView("App setting");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both lists are emptied and released; the watchers created in onViewCreated still hold
        // references to them.
        currencies.clear();
        languageNames.clear();
        currencies = null;
        languageNames = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only after a language change: an import starts, passing whether category POIs are
        // translated, and MorePanelListActivity is started.
        if (currencyChanged) {

            Context context = getContext();
            boolean isCategoryPoiTranslated = AppSettings2.isCategoryPoiTranslated(context);

            AppSettings2.getInstance(context);
            SyncLauncher.startImport(context, isCategoryPoiTranslated,
                    false, AppSettings2.appName);
            ActivityNavigator.startActivityClass(MorePanelListActivity.class, true,
                    (BaseMtripActivity) getActivity());
        }
    }

    /**
     * Sets MapManager's connected flag and stores true under "distance_unit_key" through the
     * activity's helper; selectMiles does the same with false. Both return true.
     */
    boolean selectKilometers() {
        MapManager.obtain(getContext()).connected = true;
        ((BaseMtripActivity) getActivity()).getHelper().putBoolean("distance_unit_key", true);
        return true;
    }

    boolean selectMiles() {
        MapManager.obtain(getContext()).connected = false;
        ((BaseMtripActivity) getActivity()).getHelper().putBoolean("distance_unit_key", false);
        return true;
    }

    // Every ninth tap asks for a user error report, at most four times.
    void countReportClick() {
        // Works like ReportErrorClickListener but keeps its own clickCount. A check happens on
        // every ninth tap, stored counts 0 to 3 allow a report, and 4 sets the counter to -500, so
        // 509 further taps pass before the next check.
        if (clickCount < 8) {
            clickCount++;
            return;
        }
        clickCount = 0;
        int count = AppSettings.getInstance(getContext()).getInt("userErrorRequest", 0);
        if (count > 3) {
            clickCount = -500;
            return;
        }
        AnalyticsReporter.recordReport("User requesting report ");
        AppSettings settings = AppSettings.getInstance(getContext());
        count++;
        settings.putInt("userErrorRequest", count);
        ActivityNavigator.sendFeedbackEmail("User request report", (BaseMtripActivity) getActivity());
    }
}
