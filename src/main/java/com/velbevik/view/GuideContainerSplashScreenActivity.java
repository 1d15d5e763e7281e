/*
 * Starts the app. Once the security provider install finishes, prepareApp cleans the map cache and
 * prepares data in the background, applies the returned language, then either starts the map
 * library or continues directly. Continuing means loadConfig, which checks the guide's download
 * state and then clears guide state and opens GuideActivity through resetGuideData, launches data
 * setup, or both; if a download is already running, resetGuideData runs at once. logError turns
 * several dialog ids used here into a retry of prepareApp or loadConfig. onDestroy nulls the view
 * fields, so late background results find null and stop.
 */
package com.velbevik.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;


import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.dao.services.DownloadIntentService;
import com.velbevik.helpers.OfflineManager;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.date.MapDataManager;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.web.HtmlHelper;
import com.velbevik.view.web.LoginPromptDialog;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKMapsInitializationListener;
import com.tahiti.R;

import java.util.Locale;

public class GuideContainerSplashScreenActivity extends BaseProgressActivity
        implements ProviderInstaller.ProviderInstallListener, LoginPromptDialog.DismissListener {
    /**
     * Fixed code passed to getErrorString when the provider error message is built.
     */
    private final int errorCode = -500;
    private boolean hasSettings;
    private View mainDownloadLayout;
    private View cancelButton;
    /**
     * Package-visible so MapMigrationTask can show it; onDestroy sets it to null.
     */
    View waitingProgress;

    /**
     * Created with the activity and handed to the map library in prepareApp; onDestroy drops it.
     */
    private SKMapsInitializationListener mapsInitListener = new SplashInitListener(this);

    public GuideContainerSplashScreenActivity() {
    }

    @Override
    protected final String getScreenName() {
        return "SplashScreen";
    }

    @Override
    public final void onProgress(final int pResId) {
        // The generic error string is kept out of the progress display; every other resource id
        // goes to the base class.
        if (pResId == R.string.An_error_has_occured__please_try_later) {
            return;
        }
        super.onProgress(pResId);
    }

    @Override
    public final void onPlayRequested() {
        loadConfig();
    }

    @Override
    public final void onSecondaryAction() {
        // These retries need a connection: when checkInternet is false nothing reloads.
        if (!checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        loadConfig();
    }

    @Override
    public final void cancelActivity() {
        if (!checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        loadConfig();
    }

    @Override
    public final void onSettingsOpened() {
        MapDataManager.launchDataSetup(this);
    }


    @Override
    public final void openPermissions() {
        if (!checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        loadConfig();
    }

    @Override
    protected final void onExitRequested() {
        prepareApp();
    }

    @Override
    public final void finishWithoutResult() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    final void loadConfig() {
        // getInstance is called first and its instance discarded, so appName is read only after
        // the settings object for this context has been obtained.
        AppSettings2.getInstance(getApplicationContext());
        fetchInitData(AppSettings2.appName);
    }


    private void fetchInitData(final String pSku) {
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                return checkGuide();
            }

            @Override
            public final void onResult(final Object pResult) {
                GuideValidation vd = (GuideValidation) pResult;
                super.onResult(vd);
                if (isFinishing()) {
                    return;
                }
                if(null!=vd) {
                    // If all checks pass, state is cleared and the guide opens. If the guide is
                    // incomplete and not all checks pass, state is cleared and data setup is
                    // launched as well. Any other failed validation only launches setup.
                    if (vd.allChecksPassed()||vd.isIncomplete()) {
                        resetGuideData();
                    }
                    if(!vd.allChecksPassed()){
                        MapDataManager.launchDataSetup(GuideContainerSplashScreenActivity.this);
                    }
                }
                else {
                    // A null validation means checkGuide caught and logged an exception, so the
                    // download error is shown instead.
                    showDownloadError(null);
                }

            }

            private GuideValidation checkGuide() {
                try {
                    final Context otherApplication = getApplicationContext();
                    // Connectivity is read here on the background thread and passed in with the
                    // test-mode flag; -1 and false go in as fixed values.
                    return OfflineManager.buildDownloadState(otherApplication, pSku, BaseInAppActivity.isTestMode(), -1, false, CommonUtils.isNetworkConnected(otherApplication));
                } catch (final Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
                return null;
            }
        });
    }

    @Override
    public void onProviderInstalled() {
        getApplicationContext();
        AnalyticsReporter.logProviderInstall(0);
        prepareApp();
    }

    @Override
    public void onProviderInstallFailed(int pI, Intent pIntent) {
        getApplicationContext();
        AnalyticsReporter.logProviderInstall(pI);
        final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // A user-resolvable error opens the platform dialog with request code 9000, whose result
        // comes back to onActivityResult; any other error goes straight to the provider error
        // dialog.
        if (availability.isUserResolvableError(pI)) {
            Dialog dialog = availability.getErrorDialog(this, pI, 9000, new SplashCancelListener(this));
            dialog.show();
        } else {
            showProviderError();
        }
    }
    private void showProviderError() {
        final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // The throwable only carries the message to the reporter. The dialog then uses the
        // error_installing_provider id, which logError answers with prepareApp.
        ExceptionReporter.logException(new Throwable("Can't install provider for " + availability.getErrorString(errorCode)), true);
        ActivityNavigator.showDialogNoExtra(R.string.error_installing_provider, getString(R.string.Contact_us), getString(R.string.Continue),
                getString(R.string.error_installing_provider, "feedback@support.example", availability.getErrorString(errorCode)), getSupportFragmentManager());
    }

    @Override
    public final void onDismiss() {
        // Called as the login prompt's dismiss listener; it hands over to GuideLoadVoyageActivity
        // without forcing a download.
        final Intent intent = new Intent(this, GuideLoadVoyageActivity.class);
        intent.putExtra("FORCE_DL", false);
        ActivityNavigator.startActivityIntent(intent, true, this);
    }

    @Override
    public final void exitFlow() {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With these null, late calls to resetGuideData's result, afterProgressIntent and
        // onProgressIntent skip their view updates.
        mainDownloadLayout =null;
        cancelButton =null;
        waitingProgress=null;
        mapsInitListener=null;
    }

    @Override
    protected final void resetGuideData() {
        getApplicationContext();
        // The download layout stays hidden while the saved scroll state is removed and the guide
        // opens.
        if (null != mainDownloadLayout) {
            mainDownloadLayout.setVisibility(View.INVISIBLE);
        }
        AsyncRunner.runInBackground(
                new BackgroundTask() {
                    @Override
                    public Object compute() throws Exception {
                        return checkScrollState();
                    }

                    @Override
                    public void onResult(final Object pResult) {
                        super.onResult((Boolean) pResult);
                        // Skipped when the activity is finishing or destroyed, so no GuideActivity
                        // is started from a closed splash screen.
                        if (null != waitingProgress && !isFinishing()) {
                            waitingProgress.setVisibility(View.INVISIBLE);
                            ActivityNavigator.startActivityClass(GuideActivity.class, true, GuideContainerSplashScreenActivity.this);
                        }
                    }

                    @Override
                    public void onPrepare() {
                        super.onPrepare();
                    }

                    private Boolean checkScrollState() {
                        try {
                            AppSettings appSettings = AppSettings.getInstance(GuideContainerSplashScreenActivity.this.getApplicationContext());
                            // Only this key is cleared. A failure is logged, and the result is
                            // FALSE either way.
                            appSettings.removeKey("KY_KEY_SCROLL_STATE");
                        } catch (Exception e) {
                            ExceptionReporter.logException(e, false);
                        }
                        return Boolean.FALSE;
                    }
                }
        );
    }

    @Override
    public final void afterProgressIntent(final Intent pIntent) {
        if (null != pIntent) {
            // The single | evaluates both sides, but the layout is used only when it is non-null
            // and the activity is not finishing.
            if (!(isFinishing() | null == this.mainDownloadLayout)) {
                int eventValue = pIntent.getIntExtra("fbMode", -1);
                // Only fbMode 124 reveals the download layout, and only while it is hidden,
                // swapping it in for the progress bar.
                if (eventValue == 124) {
                    if (mainDownloadLayout.getVisibility() == View.INVISIBLE || mainDownloadLayout.getVisibility() == View.GONE) {
                        mainDownloadLayout.setVisibility(View.VISIBLE);
                        waitingProgress.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public final void initGeneratedState(final Bundle pSavedInstanceState) {
        super.initGeneratedState(pSavedInstanceState);
        final Context cx = this.getApplicationContext();
        AnalyticsReporter.logActivityView("SplashScreen");

        waitingProgress = findViewById(R.id.waitingPB);
        // The download layout starts GONE and is revealed only by a progress intent carrying
        // fbMode 124.
        mainDownloadLayout = findAndSetVisibility(R.id.mainDlLL, View.GONE);
        cancelButton = findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(new SplashClickListener(this));
        hasSettings = AppSettings.isFirstLaunch(cx);
        // Everything else waits for the provider callback; onProviderInstalled, or a resolved
        // failure, leads to prepareApp.
        ProviderInstaller.installIfNeededAsync(this, this);
    }

    @Override
    public final void logError(int pId, final String pString, final Object pParam) {
        // The generic error, 2111 and the provider error all retry prepareApp; 2110 reloads
        // config; other ids go to the base class. onMapsInitialized shows its failure dialog with
        // id 2111, which is handled here by calling prepareApp.
        if (pId == R.string.An_error_has_occured__please_try_later) {
            prepareApp();
            return;
        }
        else  if (pId == 2111) {
            prepareApp();
            return;
        }
        else if (pId == R.string.error_installing_provider) {
            prepareApp();
            return;
        }
        else if (pId == 2110) {
            loadConfig();
            return;
        }
        super.logError(pId, pString, pParam);
    }

    @Override
    public void onActivityResult(final int pRequestCode, final int pResultCode, final Intent pData) {
        super.onActivityResult(pRequestCode, pResultCode, pData);
        // Request 116 retries through onSecondaryAction. Request 9000 is the provider error
        // dialog: RESULT_OK continues to prepareApp, and any other result shows the provider
        // error.
        if (pRequestCode != 116) {
            if (pRequestCode == 9000) {
                if (pResultCode == Activity.RESULT_OK) {
                    prepareApp();
                }
                else {
                    showProviderError();
                }
            }
        }
        else {
            onSecondaryAction();
        }
    }

    /**
     * Same reveal as afterProgressIntent, but this one also checks waitingProgress before using
     * it.
     */
    public final void onProgressIntent(final Intent pIntent) {
        if (null != pIntent && !isFinishing() && null != mainDownloadLayout && null != waitingProgress) {
            int eventValue = pIntent.getIntExtra("fbMode", -1);
            if (eventValue == 124) {
                if (mainDownloadLayout.getVisibility() == View.INVISIBLE || mainDownloadLayout.getVisibility() == View.GONE) {
                    mainDownloadLayout.setVisibility(View.VISIBLE);
                    waitingProgress.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onNewIntent(final Intent pIntent) {
        super.onNewIntent(pIntent);
    }


    private void prepareApp() {
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
            	// Runs on the background thread; the returned string is the language used to build
            	// the Locale in onResult.
            	MapDataManager.cleanUpCache(GuideContainerSplashScreenActivity.this);
            	return MapDataManager.prepareTahitiData(getApplicationContext());
            }

            @Override
            public final void onPrepare() {
                super.onPrepare();
                HtmlHelper.warmUpWebView(getApplicationContext());
            }

            @Override
            public final void onResult(final Object pResult) {
                final String lang = (String) pResult;
                if (!isFinishing()) {
                    BaseInAppActivity activity = GuideContainerSplashScreenActivity.this;
                    // A blank language leaves the current locale. Otherwise both the activity's
                    // and the application's resources get it.
                    if (!TextUtils2.isBlank(lang)) {
                        final Locale phone = new Locale(lang);
                        BaseInAppActivity.applyLocale(phone, activity.getResources(), activity.getApplicationContext().getResources(), true);
                    }

                    if (null != waitingProgress) {
                        waitingProgress.setVisibility(View.VISIBLE);
                    }
                    // The map library is initialised once; its listener goes on with the map migration.
                    if (!SKMaps.getInstance().isSKMapsInitialized()) {
                        SKMaps.getInstance().initializeSKMaps(getApplicationContext(), mapsInitListener);
                    }
                    else if (DownloadIntentService.isDownloading(getApplicationContext())) {
                        resetGuideData();
                    }
                    else {
                        loadConfig();
                    }
                }
            }
        });
    }

    static void onMapsInitialized(final GuideContainerSplashScreenActivity pActivity, final boolean pSuccess) {
        // A finishing activity ignores the callback. On failure the dialog uses id 2111, which
        // logError turns into another prepareApp.
        if (!pActivity.isFinishing()) {
            if (pSuccess) {
                AsyncRunner.runInBackground(new MapMigrationTask(pActivity));
                return;
            }
            ActivityNavigator.showDialogNoExtra(2111, pActivity.getString(R.string.Contact_us), pActivity.getString(R.string.try_again),
                    pActivity.getString(R.string.Application_error___Please_try_again___If_it_continues_please_contact_mTrip_s_support_at_STRING,
                            "feedback@support.example"), pActivity.getSupportFragmentManager());
        }
    }

    static void installProvider(final GuideContainerSplashScreenActivity pActivity) {
        // Re-runs the install with the activity as listener, so the same provider callbacks
        // follow.
        ProviderInstaller.installIfNeededAsync(pActivity, pActivity);
    }

    static void openFeedback(final GuideContainerSplashScreenActivity pActivity) {
        ActivityNavigator.showDownloadAbortDialog(pActivity);
    }
}
