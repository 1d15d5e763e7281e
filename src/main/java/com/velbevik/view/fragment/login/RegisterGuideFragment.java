/*
 * Full-screen registration dialog: it collects first and last name, password, country, city, email
 * and a subscription choice, then signs the user up from a WaitingButton task. On success it
 * stores the server reply, user id, auth token and guides list in the app settings and opens the
 * travel check screen. On failure it shows the server message or a generic error. A loader builds
 * the sorted country list and finds the index of the saved country or, failing that, the device
 * country. onLoadFinished applies that index to the spinner. The spinner and the saved code are
 * set in onViewCreated, before onActivityCreated starts the loader.
 */
package com.velbevik.view.fragment.login;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.ActivityNavigator;
import com.velbevik.api.UserApi;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.helpers.ActivityUtils;
import com.velbevik.http.HttpResponse;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.LocationAwareDialog;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Register
 */
public class RegisterGuideFragment extends LocationAwareDialog implements androidx.loader.app.LoaderManager.LoaderCallbacks {

    /**
     * Set in onViewCreated and cleared in onDestroy; both loader callbacks check it for null
     * before touching its adapter.
     */
    private Spinner countrySpinner;
    /**
     * Country code from an earlier spinner selection, read in onViewCreated before the loader
     * runs; when blank, the loader searches for the device country instead.
     */
    private String countryCode;
    /**
     * Indices into the sorted country list, where -1 means not yet found. Each is set at most once
     * by the loader's background search, because it is only written while still negative.
     * onLoadFinished prefers the saved index over the default.
     */
    private int savedCountryPosition = -1,
            defaultCountryPosition = -1;

    // country list loaded
    @Override
    public final void onLoadFinished(androidx.loader.content.Loader cLoader, Object data) {
        final ArrayList<Locale> locales = (ArrayList<Locale>) data;
        // The loader can deliver after the view is gone, so nothing is touched without a live
        // activity and spinner.
        if (!isActivityGone() && countrySpinner != null) {
            if (locales == null || locales.isEmpty()) {
                countrySpinner.setAdapter(null);
            } else {
                countrySpinner.setAdapter(new LocaleSpinnerAdapter(locales));
                // Index 0 is never selected here, since a newly attached non-empty adapter already
                // starts there. Both indices are bounds-checked against this list's size before
                // use.
                if (savedCountryPosition > 0 && savedCountryPosition < locales.size()) {
                    countrySpinner.setSelection(savedCountryPosition);
                } else if (defaultCountryPosition > 0 && defaultCountryPosition < locales.size()) {
                    countrySpinner.setSelection(defaultCountryPosition);
                }
            }
        }
    }

    /**
     * Shows a fresh instance full screen with an empty arguments bundle, using the class name as
     * the fragment tag.
     */
    public static void showDialog(FragmentManager fragmentManager) {
        DialogHelper.presentFragment(fragmentManager, RegisterGuideFragment.class.getName());
        final RegisterGuideFragment dialog = new RegisterGuideFragment();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.setArguments(new Bundle());
        dialog.show(fragmentManager, RegisterGuideFragment.class.getName());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ((BaseMtripActivity) getActivity()).getHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewUtils.setAdjustResize(this);
        return inflater.inflate(R.layout.dialog_register_guide, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final EditTextMtrip firstNameET = view.findViewById(R.id.firstNameET);
        final EditTextMtrip lastNameET = view.findViewById(R.id.lastNameET);
        final EditTextMtrip passwordET = view.findViewById(R.id.passwordET);

        //country spinner
        this.countryCode = ((BaseMtripActivity) getActivity()).getHelper().getString("country_c_sp", "");
        countrySpinner = view.findViewById(R.id.countrySpinner);
        // Touching the spinner hides the soft keyboard; the listener returns false, so the touch
        // still opens the drop-down.
        countrySpinner.setOnTouchListener(new HideKeyboardOnTouchListener(RegisterGuideFragment.this));
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Persists the picked country's two-letter code under the same key read above, so
                // the next opening preselects it.
                final Locale l = (Locale) parent.getItemAtPosition(position);
                ((BaseMtripActivity) getActivity()).getHelper().putString("country_c_sp", l.getCountry());
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
            }
        });
        final TextView privacyPolicy = view.findViewById(R.id.privacyPolicy);
        privacyPolicy.setText(CommonUtils.fromHtmlWithTabs(getString(
                R.string.By_creating_a_LUXE_Profile__you_agree_to_our__Terms___Conditions_and_Privacy_Policy___), false, null));
        privacyPolicy.setOnClickListener(new PrivacyPolicyClickListener(this));
        final EditTextMtrip cityET = view.findViewById(R.id.cityET);
        final EditTextMtrip emailET = view.findViewById(R.id.emailET);
        final CheckBox subscribe = view.findViewById(R.id.subscribe);

        final WaitingButton loginBtn = view.findViewById(R.id.waitingSubmitBtn);
        loginBtn.setWaitingTask(new WaitingButton.WaitingTask() {
            @Override
            public boolean isReady() {
                // Checks run in this order and stop at the first failure, which gets an error on
                // its own field. First name, last name and city must be non-empty, the password
                // needs at least 8 characters, and the email needs at least 2 characters and then
                // a valid form. Only after all pass does the internet check decide whether the
                // task runs.
                if (firstNameET.getText().toString().length() <= 0) {
                    firstNameET.setError(getString(R.string.Please_fill_every_fields));
                    return false;
                }
                if (lastNameET.getText().toString().length() <= 0) {
                    lastNameET.setError(getString(R.string.Please_fill_every_fields));
                    return false;
                }
                if (passwordET.getText().toString().length() < 8) {
                    passwordET.setError(getString(R.string.You_must_provide_a_valid_password_with_at_least_8_characters));
                    return false;
                }
                if (cityET.getText().toString().length() <= 0) {
                    cityET.setError(getString(R.string.Please_fill_every_fields));
                    return false;
                }
                if (emailET.getText().toString().length() < 2) {
                    emailET.setError(getString(R.string.Please_fill_every_fields));
                    return false;
                }
                if (!CommonUtils.isEmail(emailET.getText().toString())) {
                    emailET.setError(getString(R.string.Please_enter_a_valid_email));
                    return false;
                }

                return ((BaseMtripActivity) getActivity())
                        .checkInternet(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
            }

            @Override
            public void onPreExecute() {
                // Locks the inputs while the request runs; the finally block in onResult
                // re-enables this same set.
                firstNameET.setEnabled(false);
                lastNameET.setEnabled(false);
                emailET.setEnabled(false);
                subscribe.setEnabled(false);
                countrySpinner.setEnabled(false);
                cityET.setEnabled(false);
            }

            @Override
            public Object doInBackground() {
                HttpResponse response = null;
                try {
                    final AppSettings appSettings = ((BaseMtripActivity) getActivity()).getHelper();
                    final Context context = getContext();
                    // Field values and the selected Locale are read here on the background call.
                    // An empty spinner makes the Locale cast fail, which ends in the catch and a
                    // null result.
                    response = UserApi.signUp(firstNameET.getText().toString(),
                            lastNameET.getText().toString(),
                            passwordET.getText().toString(),
                            ((Locale) countrySpinner.getSelectedItem()).getCountry(),
                            cityET.getText().toString(),
                            emailET.getText().toString(),
                            subscribe.isChecked(),
                            context
                    );

                    // A null response or blank body skips all parsing and is returned unchanged,
                    // for onResult to treat as a failure.
                    if (response != null && response.body != null && !TextUtils2.isBlank((String) response.body)) {
                        if (response.isCreated()) {
                            // Saves the raw created body, then the uuid and user_auth_token from
                            // its auth_data object. If auth_data is missing, the call throws, and
                            // the catch turns the whole sign-up into a null result.
                            appSettings.putStringPersistent("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSERoldtest", (String) response.body);

                            final org.json.JSONObject rootJson = new org.json.JSONObject((String) response.body);
                            final org.json.JSONObject authToken = rootJson.optJSONObject("auth_data");
                            final String userId = authToken.optString("uuid");
                            appSettings.putStringPersistent("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER", userId);
                            final String token = authToken.optString("user_auth_token");
                            appSettings.putStringPersistent("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2", token);

                            // Fetches guides with the new token and user id and saves the guides
                            // array as JSON text. An unsuccessful fetch leaves that key unchanged
                            // and does not fail the sign-up.
                            final HttpResponse<String> guides = UserApi.getGuides(token, userId, context);
                            if (guides != null && guides.isSuccess()) {
                                org.json.JSONObject rootJson2 = new org.json.JSONObject((String) guides.body);
                                appSettings.putStringPersistent("MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY", rootJson2.optJSONArray("guides").toString());
                            }

                            // Failures while setting the analytics user id are only logged, so
                            // they never undo a completed sign-up.
                            try {
                                if (!TextUtils2.isBlank(userId)) {
                                    AnalyticsHelper.setUserId2(getContext(), userId);
                                }
                            } catch (Exception exc) {
                                ExceptionReporter.logException(exc, false);
                            }
                        } else {
                            // For a non-created reply, the body becomes the result.message from
                            // the JSON when a result object exists, and the code becomes -500.
                            // onResult then shows that message.
                            final org.json.JSONObject json = new org.json.JSONObject((String) response.body);
                            final org.json.JSONObject result = json.optJSONObject("result");
                            if (result != null) {
                                response.body = result.optString("message");
                            }
                            response.code = -500;
                        }
                    }
                } catch (Exception exception) {
                    // Any exception, including bad JSON in either reply, makes the task return
                    // null rather than a partial response.
                    ExceptionReporter.logException(exception, true);
                    return null;
                }

                return response;
            }

            @Override
            public boolean onResult(Object obj) {
                // When the activity is gone, it returns before any toast, analytics event or
                // re-enabling of fields.
                if (isActivityGone()) {
                    return false;
                }

                try {
                    final HttpResponse<String> response = (HttpResponse<String>) obj;
                    if (response != null) {
                        // Both 200-style and created replies count as success, log a successful
                        // sign_up event and open the travel check screen.
                        if (response.isOk() || response.isCreated()) {
                            AnalyticsHelper.logEvent2(
                                    getContext(),
                                    "sign_up",
                                    new BundleBuilder().putString("result", "success").bundle
                            );
                            TripHelper.showShortToastRes(R.string.Thank_you_for_registering, getActivity());
                            ActivityNavigator.openTravelCheck((BaseMtripActivity) getActivity());
                        } else {
                            // A non-blank body is the server message set in doInBackground and is
                            // shown as is. Without one, the generic error toast appears only when
                            // checkInternet returns true.
                            if (!TextUtils2.isBlank(response.body)) {
                                TripHelper.showLongToast(response.body, getActivity());
                            } else {
                                if (((BaseMtripActivity) getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
                                    TripHelper.showLongToastRes(R.string.An_error_occurred_during__registration, getActivity());
                                }
                            }
                        }
                    }

                    // Null and non-OK, non-created responses both log a failed sign_up event.
                    if (response == null || !response.isOk() && !response.isCreated()) {
                        AnalyticsHelper.logEvent2(
                                getContext(),
                                "sign_up",
                                new BundleBuilder().putString("result", "failed").bundle
                        );
                    }
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                } finally {
                    // Runs even after a caught exception, but only while the activity is alive,
                    // because the views may be detached otherwise.
                    if (!isActivityGone()) {
                        firstNameET.setEnabled(true);
                        lastNameET.setEnabled(true);
                        emailET.setEnabled(true);
                        subscribe.setEnabled(true);
                        countrySpinner.setEnabled(true);
                        cityET.setEnabled(true);
                    }
                }

                return false;
            }
        });
    }

    /**
     * Returns false so the touch listener that calls it does not consume the event.
     */
    final boolean hideKeyboard() {
        CommonUtils.hideKeyboard(getActivity(), countrySpinner.getWindowToken());
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 0 matches destroyLoader in onDestroy. This runs after onViewCreated, so
        // countryCode and countrySpinner are set before loading and delivery.
        getLoaderManager().initLoader(0, null, this);
        getView().findViewById(R.id.layoutMainLL).setVisibility(View.VISIBLE);

        final Context context = getContext();
        // The splash image is blurred off the main thread. The context is captured before the task
        // starts rather than read inside compute.
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                return ActivityUtils.blurBitmap(
                        CommonUtils.loadBitmapDrawable(context.getResources(), R.drawable.mtrip_splash_screen),
                        context);
            }

            @Override
            public final void onResult(Object result) {
                super.onResult(result);
                // The form may have been closed while the background was made.
                if (getView() == null) {
                    return;
                }
                final Bitmap bmp = (Bitmap) result;
                ViewUtils.setBackgroundSafe(getView().findViewById(R.id.bkgLoginIV),
                        new BitmapDrawable(getResources(), bmp));
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys loader 0 so it delivers no more results, then drops the spinner and saved code;
        // the callbacks' null checks rely on this.
        getLoaderManager().destroyLoader(0);
        countrySpinner = null;
        countryCode = null;
    }

    // creates the loader building the sorted country list
    @Override
    public final androidx.loader.content.Loader<ArrayList<Locale>> onCreateLoader(int id, Bundle bundle) {
        // The id and bundle are ignored, and each load rebuilds the full list from the ISO country
        // codes.
        return new androidx.loader.content.AsyncTaskLoader(getActivity()) {
            @Override
            public final ArrayList<Locale> loadInBackground() {
                ArrayList<Locale> locales = new ArrayList<>();
                try {
                    final String deviceCC = Locale.getDefault().getCountry();
                    final String[] isoCountryCodes = Locale.getISOCountries();

                    final boolean displaySavedC = !TextUtils2.isBlank(countryCode);
                    final boolean displayDeviceC = !TextUtils2.isBlank(deviceCC);

                    // This loop variable shadows the countryCode field only inside this loop; the
                    // search below uses the field.
                    for (String countryCode : isoCountryCodes) {
                        locales.add(new Locale("", countryCode));

                    }
                    // Sorting happens before the search, so the stored indices point into the
                    // sorted order the adapter shows.
                    Collections.sort(locales, LocaleNameComparator.COMPARATOR);
                    int i = 0;
                    // Finds the index of the wanted country by case-insensitive match. For
                    // example, a saved code "fr" matches the Locale whose country is "FR". The
                    // loop breaks there, and i holds that position, because i is only incremented
                    // for entries that do not match.
                    for (Locale l : locales) {
                        final String c = l.getCountry();

                        // A saved code takes priority: when one exists, the device country is
                        // never searched, even if the saved code matches no entry.
                        if (displaySavedC) {
                            if (savedCountryPosition < 0) {
                                if (countryCode.equalsIgnoreCase(c)) {
                                    savedCountryPosition = i;
                                    break;
                                }
                            }
                        } else if (displayDeviceC) {
                            if (defaultCountryPosition < 0) {
                                if (deviceCC.equalsIgnoreCase(c)) {
                                    defaultCountryPosition = i;
                                    break;
                                }
                            }
                        }
                        i++;
                    }
                } catch (Exception exc) {
                    // On an exception, the list built so far is still returned, and it may be
                    // unsorted or empty.
                    ExceptionReporter.logException(exc, false);
                }
                return locales;
            }

            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                // Forces a load on every start; no cached result is held, so each start reloads.
                forceLoad();
            }
        };
    }

    // loader reset
    @Override
    public final void onLoaderReset(androidx.loader.content.Loader cLoader) {
        // Detaches the adapter so the spinner no longer holds the list the loader is releasing.
        if (!isActivityGone() && countrySpinner != null) {
            countrySpinner.setAdapter(null);
        }
    }

    /**
     * Adapter over the loader's sorted Locale list. It shows each display country name in both the
     * closed spinner and its drop-down.
     */
    final static class LocaleSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        private final List<Locale> locales;

        public LocaleSpinnerAdapter(List<Locale> locales) {
            this.locales = locales;
        }

        @Override
        public final int getCount() {
            // A null list is treated as empty, and getLocale returns null for it.
            if (locales != null) {
                return locales.size();
            }
            return 0;
        }

        @Override
        public final Object getItem(int position) {
            return getLocale(position);
        }

        private Locale getLocale(int position) {
            if (locales != null) {
                return locales.get(position);
            }
            return null;
        }

        @Override
        public final long getItemId(int position) {
            // The id is the position, because locales carry no id of their own.
            return position;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            final LocaleItemViewHolder holder;
            // Recycles row views by keeping the holder in the view tag, so findViewById runs once
            // per inflated row.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_item, parent, false);
                holder = new LocaleItemViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (LocaleItemViewHolder) view.getTag();
            }
            holder.bind(getLocale(position));
            return view;
        }

        @Override
        public final View getDropDownView(int position, View view, ViewGroup parent) {
            final LocaleItemViewHolder holder;
            if (view == null) {
                // The drop-down uses its own row layout but the same holder and binding as
                // getView.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_drop_down_item, parent, false);
                holder = new LocaleItemViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (LocaleItemViewHolder) view.getTag();
            }
            holder.bind(getLocale(position));
            return view;
        }

        /**
         * Holds the label of one row so recycled rows can be rebound without another lookup.
         */
        final class LocaleItemViewHolder {
            public final TextView label;

            public LocaleItemViewHolder(View view) {
                label = view.findViewById(R.id.itemBtn1);
            }

            public final void bind(Locale locale) {
                // A null locale leaves the label as it was, which is what a recycled row already
                // shows.
                if (locale == null) {
                    return;
                }

                label.setText(locale.getDisplayCountry());
            }
        }
    }
}
