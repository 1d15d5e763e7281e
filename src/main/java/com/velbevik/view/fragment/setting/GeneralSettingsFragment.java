/*
 * Shows the general settings screen and ties its controls to stored settings. onViewCreated binds
 * the distance toggle and the title views, then starts loader 0. The loader reads the app language
 * codes, the currencies and the default currency on a background thread into a SettingsData.
 * onLoadFinished then builds the language and currency navigators, attaches the watchers that save
 * a choice whenever a label changes, and sets all texts through applyTexts. The permission
 * callbacks hand request codes on to each other in a chain, described at logError.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.location.LocationUtils;
import com.velbevik.helpers.LifecycleHelper;
import com.velbevik.permission.PermissionUtil;
import com.velbevik.helpers.permissions.PermissionRationaleDialogs;
import com.velbevik.helpers.permissions.PermissionResultHandler;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.view.component.DualToggle;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("unchecked")
public class GeneralSettingsFragment extends MtripBaseFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<GeneralSettingsFragment.SettingsData> {


    /**
     * Called after a language change: LanguageWatcher notifies the parent fragment if it
     * implements this interface, and otherwise the activity.
     */
    public interface OnSettingsChangedListener {
        void onSettingsChanged();
    }

    /**
     * Result of the background load: one Locale per app language code, every currency, the index
     * of the default currency, and whether the tracking section is shown.
     */
    public static final class SettingsData {
        public ArrayList<Locale> languages;
        public ArrayList<CurrencyInfo> currencies;
        /**
         * Stays 0 when there is no default currency or no name matches, which selects the first
         * currency.
         */
        public int currencyIndex = 0;
        public boolean trackingVisible;
    }

    /**
     * Package-private so LanguageWatcher can pass it back into applyTexts after a language switch.
     */
    DualToggle toggleGroup;
    private SwitchButton trackingSwitch;
    private TextView homeCurrencyTitle;
    private TextView languageTitle;
    private TextView distanceUnitText;
    private TextView enableLocTrackButton;
    private TextView enableBackLocationText;
    private TextView descEnableLocTrackText;
    private TextView descEnableBackLocationText;
    private LanguageWatcher languageWatcher;
    private CurrencyWatcher currencyWatcher;

    /**
     * Tap counter for the currency title, read and written by ReportErrorClickListener. It lives
     * only as long as this fragment instance; the count of requests already sent is kept in
     * AppSettings.
     */
    int errorCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.settings_general_layout, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context ctx = getContext();

        toggleGroup = new DualToggle((ToggleButton) view.findViewById(R.id.firstTB),
                (ToggleButton) view.findViewById(R.id.secondTB));
        // The first toggle means kilometres and starts checked when the stored setting is metric;
        // each touch listener writes its choice to the session.
        toggleGroup.setFirstChecked(AppSettings.isMetricDistance(ctx));
        toggleGroup.setFirstTouchListener(new EnableDistanceTouchListener(this));
        toggleGroup.setSecondTouchListener(new DisableDistanceTouchListener(this));

        homeCurrencyTitle = view.findViewById(R.id.homeCurrencyTitleTV);
        languageTitle = view.findViewById(R.id.languageTitleTV);
        distanceUnitText = view.findViewById(R.id.distanceUnitTV);

        enableLocTrackButton = view.findViewById(R.id.enableLocTrackBtn);
        enableBackLocationText = view.findViewById(R.id.enableBackLocationTV);
        descEnableLocTrackText = view.findViewById(R.id.descriptionEnableLocTrackBtn);
        descEnableBackLocationText = view.findViewById(R.id.descriptionEnableBackLocationTV);


        MapManager.isOffline();

        // The language and currency controls are wired only once loader 0 delivers its
        // SettingsData to onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getContext();
        MapManager.isOffline();
    }

    private void refreshPermissionState() {
        getContext();
        PermissionUtil.isAndroid10OrLater();
    }



    @Override
    public final androidx.loader.content.Loader<SettingsData> onCreateLoader(int id, Bundle args) {
        return new androidx.loader.content.AsyncTaskLoader<SettingsData>(getActivity()) {
            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                // AsyncTaskLoader runs nothing until forceLoad is called, and no result is cached
                // here, so each start of the loader reads the database again.
                forceLoad();
            }

            @Override
            public final SettingsData loadInBackground() {
                SettingsData data = new SettingsData();
                ArrayList<Locale> languages = new ArrayList<Locale>();
                SuggestionDao dao = SuggestionDao.getInstance(GeneralSettingsFragment.this.getContext());

                // Each code becomes a Locale with only a language set, e.g. "de" gives new
                // Locale("de"), which is the form onLoadFinished compares against.
                ArrayList<String> selectedLanguageCodes = GuideQueries.getAppLanguageCodes(dao);
                for (String lng : selectedLanguageCodes) {
                    languages.add(new Locale(lng));
                }
                data.languages = languages;

                MapManager.isOffline();
                // Set to false here, so onLoadFinished hides the tracking section.
                data.trackingVisible = false;
                data.currencies = CurrencyInfo.listCurrencies(dao);
                CurrencyInfo defaultCurrency = CurrencyInfo.getDefaultCurrency(dao);
                // Names are matched ignoring case, and the loop does not stop at the first hit, so
                // with several matches the last one's index is kept.
                if (defaultCurrency != null) {
                    for (CurrencyInfo ci : data.currencies) {
                        if (ci.name.equalsIgnoreCase(defaultCurrency.name))
                            data.currencyIndex  = data.currencies.indexOf(ci);
                    }
                }
                return data;
            }
        };
    }

    @Override
    public final void onLoadFinished(androidx.loader.content.Loader<SettingsData> loader, final SettingsData data) {
        // Also returns when the hosting activity is gone, since every step below looks up views
        // and uses the context.
        if (data == null || isActivityGone()) {
            return;
        }
        ArrayList<Locale> languages = data.languages;
        final Context ctx = getContext();
        final View view = getView();

        Locale defaultLocale = AppSettings.getLocale(ctx);
        String localeCode = defaultLocale.getLanguage();
        // Norwegian codes are folded into "no", e.g. a device language of "nb" selects the list
        // entry built from "no".
        boolean isNo = "nn".equalsIgnoreCase(localeCode) || "nb_NO".equalsIgnoreCase(localeCode)
                || "no".equalsIgnoreCase(localeCode) || "nb".equalsIgnoreCase(localeCode);
        final Locale defaultLanguage = isNo ? new Locale("no") : defaultLocale;

        // With no codes, the current locale becomes the only entry. It is added to data.languages
        // itself, so the navigator and the watcher share one non-empty list.
        if (languages.isEmpty()) {
            languages.add(defaultLocale);
        }

        final TextView txtLanguage = view.findViewById(R.id.languageTV);

        // Locale equality also compares country and variant, so a fresh Locale built from the
        // language alone is looked up. The result is -1 when that language is not listed, and it
        // is passed to the navigator as is.
        int position = languages.indexOf(new Locale(defaultLanguage.getLanguage()));

        View previousButton = view.findViewById(R.id.previousLanguageBtn);
        View nextButton = view.findViewById(R.id.nextLanguageBtn);
        LanguageNavigator languageNav = new LanguageNavigator(this,
                languages, previousButton, nextButton, position, txtLanguage);
        // Without removing the previous watcher, a reload would leave a second watcher on the same
        // label, and both would apply each change.
        txtLanguage.removeTextChangedListener(languageWatcher);
        languageWatcher = new LanguageWatcher(this, languages, languageNav, ctx);
        txtLanguage.addTextChangedListener(languageWatcher);

        // Sets every label only after the views are bound; LanguageWatcher calls this again so the
        // texts follow a new language.
        applyTexts(toggleGroup);

        ArrayList<CurrencyInfo> currencies = data.currencies;
        int pos = data.currencyIndex;


        final View root = getView();

        TextView tvTarif = root.findViewById(R.id.homeCurrencyTitleTV);
        // Taps on the currency title count toward a user error report; they do not change the
        // currency.
        tvTarif.setOnClickListener(new ReportErrorClickListener(this));
        tvTarif = root.findViewById(R.id.homeCurrencyTV);
        previousButton = root.findViewById(R.id.previousHomeCurrencyBtn);
        nextButton = root.findViewById(R.id.nextHomeCurrencyBtn);
        CurrencyNavigator currencyNav
                = new CurrencyNavigator(this, currencies,
                previousButton, nextButton, pos, tvTarif);

        // Same replace-then-add as for the language label, so each label keeps a single watcher.
        tvTarif.removeTextChangedListener(currencyWatcher);
        currencyWatcher = new CurrencyWatcher(this, currencies, currencyNav);
        tvTarif.addTextChangedListener(currencyWatcher);

        // trackingVisible comes from the loader result.
        getView().findViewById(R.id.trackingLL).setVisibility(data.trackingVisible
                ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onLoaderReset(androidx.loader.content.Loader<SettingsData> loader) {
    }

    /**
     * Writes the localized strings into the fields bound in onViewCreated; the toggle is a
     * parameter so that LanguageWatcher can pass toggleGroup in.
     */
    void applyTexts(DualToggle toggleGroup) {
        this.enableBackLocationText.setText(
                R.string.Enable_location_based_features__ex___location_based_notifications__near_a_point_of_interest__around_me_);
        this.descEnableLocTrackText.setText(getString(
                R.string.Location_permission_is_required___Please_go_to_the_location_permissions_for_STRING_and_select__STRING_,
                this.getString(R.string.app_icone_name),
                PermissionUtil.getBackgroundPermissionLabel(this.getContext())));
        this.descEnableBackLocationText.setText(getString(
                R.string.Feature_is_automatically_activated_when_the_location_permission_is_set_to__STRING_,
                PermissionUtil.getBackgroundPermissionLabel(this.getContext())));
        this.enableLocTrackButton.setText(R.string.Enable_location_tracking);
        this.homeCurrencyTitle.setText(R.string.Home_Currency);
        this.languageTitle.setText(R.string.Language);
        this.distanceUnitText.setText(R.string.Distance);

        toggleGroup.setFirstText(getString(R.string.Kilometers));
        toggleGroup.setSecondText(getString(R.string.Miles));
    }

    @Override
    public final void logInfo(int requestCode, String message, Object response) {
        super.logInfo(requestCode, message, response);
        // A successful request 9, or 4463344 while trackingSwitch is set, ends in a permission
        // refresh; 771 is accepted with no action.
        if (requestCode == 9) {
            refreshPermissionState();
        } else if (requestCode == 771) {

        } else {
            if (requestCode == 4463344
                    && trackingSwitch != null) {
                refreshPermissionState();
            }
        }
    }

    @Override
    public final void logError(int requestCode, String message, Object response) {
        super.logError(requestCode, message, response);
        // A failed request 9 starts the chain. Without fine location, a rationale dialog is shown
        // or the permission is requested directly, both under 771. With fine location, the
        // location check runs again under 793. onLocationCancelled turns a cancelled 771 into 793,
        // and 793 ends in refreshPermissionState.
        if (requestCode == 9) {
            if (!PermissionUtils.hasPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION")) {
                if (LifecycleHelper.shouldShowPermissionRationale("android.permission.ACCESS_FINE_LOCATION", this)) {
                    PermissionRationaleDialogs.showLocationRationale(771,
                            false, LocationUtils.getFragmentManagerFor(this),
                            LifecycleHelper.getAppContext(this));
                } else {
                    PermissionResultHandler.requestFineLocation(771, this);
                }
            } else {
                LocationUtils.ensureLocationPermission(793, true, this);
            }
        } else if (requestCode == 4463344
                && trackingSwitch != null) {
            // Opens the app settings under 796, and onActivityResult refreshes the permission
            // state when that screen returns.
            PermissionUtil.openAppSettings(796, this);
        }
    }

    @Override
    public final void onLocationDisabled(int requestCode) {
        super.onLocationDisabled(requestCode);
        if (requestCode == 793) {
            refreshPermissionState();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 796 && trackingSwitch != null) {
            refreshPermissionState();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying loader 0 keeps a pending load from delivering into this fragment after it has
        // been destroyed.
        getLoaderManager().destroyLoader(0);
        toggleGroup = null;
        trackingSwitch = null;
        homeCurrencyTitle = null;
        languageTitle = null;
        distanceUnitText = null;
        enableLocTrackButton = null;
        enableBackLocationText = null;
        descEnableLocTrackText = null;

    }

    @Override
    public final void onLocationCancelled(int requestCode) {
        super.onLocationCancelled(requestCode);

        // A cancelled 771 request moves on to the 793 location check, and a cancelled 793
        // refreshes the permission state.
        if (requestCode == 771) {
            LocationUtils.ensureLocationPermission(793, true, this);
        } else if (requestCode == 793) {
            refreshPermissionState();
        }
    }

}
