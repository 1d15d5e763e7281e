/*
 * Abstract FragmentActivity base for the app's screens. onCreate applies the saved app locale
 * before super.onCreate, then checks the launch intent for voyage extras and, in one of three
 * cases, adds derived extras and forwards the intent to NotificationIntentService. Between onStart
 * and onStop it binds to LocationService; serviceConnection stores the instance in service, and
 * the bound flag limits unbinding to once per bind. onResume reports the screen to
 * AnalyticsHelper, and onConfigurationChanged re-applies the saved locale.
 */
package com.velbevik.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.services.BaseService;
import com.velbevik.dao.services.NotificationIntentService;
import com.velbevik.dao.services.location.LocationService;
import com.velbevik.generated.GeneratedMarker;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.account.TravelLoginActivity;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.travel.GuideVoyageActivity;

import java.util.Locale;

public abstract class BaseInAppActivity extends FragmentActivity {

    /**
     * Set by serviceConnection on connect and cleared on disconnect; it is null until
     * LocationService connects.
     */
    private BaseService service = null;
    public GeneratedMarker generated;
    private boolean bound = false;

    /**
     * Starts a new instance with the same intent, extras included, before finishing this one.
     */
    public final void restart() {
        startActivity(getIntent());
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * The cast to T is unchecked, so a wrong T fails with ClassCastException at the caller's
     * assignment. An unknown id returns null without touching visibility.
     */
    public final <T extends View> T findAndSetVisibility(int id, int visibility) {
        T v = (T) super.findViewById(id);
        if (v != null) {
            v.setVisibility(visibility);
        }
        return v;
    }

    /**
     * Because && binds tighter than ||, force alone triggers the update. Otherwise the locale must
     * be non-null with a language that differs case-insensitively: "en" against a current "EN" is
     * skipped, while "de" against "en" is applied.
     */
    private static void applyLocaleToResources(Locale locale, Resources res, boolean force) {
        Configuration config = res.getConfiguration();
        if (force || locale != null && !locale.getLanguage().equalsIgnoreCase(config.locale.getLanguage())) {
            config.setLocale(locale);
            config.setLayoutDirection(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    /**
     * Updates both the activity's and the application's Resources, so text loaded through either
     * context uses the same locale.
     */
    public static void applyLocale(Locale locale, Resources myRes, Resources appRes, boolean force) {
        applyLocaleToResources(locale, myRes, force);
        applyLocaleToResources(locale, appRes, force);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the saved locale without force, so a new configuration with a different
        // language is overridden and a matching one is left alone.
        setLocale(AppSettings.getLocale(getApplicationContext()), false, true);
    }

    /**
     * With languageOnly, country and variant are dropped (pt_BR becomes pt); a null locale stays
     * null either way.
     */
    public final void setLocale(Locale newLocale, boolean force, boolean languageOnly) {
        Locale locale = languageOnly
                ? newLocale != null ? new Locale(newLocale.getLanguage()) : null
                : newLocale;
        applyLocale(locale, getResources(), getApplicationContext().getResources(), force);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {

            // GuideLoadVoyageActivity always forces the update, even when the languages already
            // match.
            boolean forceTravelLocale = this instanceof GuideLoadVoyageActivity;

            if (!(this instanceof GuideContainerSplashScreenActivity)) {
                setLocale(AppSettings.getLocale(getApplicationContext()), forceTravelLocale, true);
            }
            // The locale is applied before super.onCreate so that any resources a subclass loads
            // afterwards already use it.
            super.onCreate(savedInstanceState);
            getClass().getSimpleName();
            Intent intent = getIntent();
            if (intent != null) {
                // Three mutually exclusive cases, checked in order: voyageID plus threadID;
                // otherwise voyage_id plus transport_id; otherwise voyage_id alone with no
                // "+clicked_branch_link" extra.
                boolean broadcastNotification = !TextUtils2.isBlank(intent.getStringExtra("voyageID")) && !TextUtils2.isBlank(intent.getStringExtra("threadID"));
                boolean broadcastNotificationNoThread = !broadcastNotification && !TextUtils2.isBlank(intent.getStringExtra("voyage_id")) && !TextUtils2.isBlank(intent.getStringExtra("transport_id"));
                boolean branchIo = !broadcastNotification && !broadcastNotificationNoThread && !TextUtils2.isBlank(intent.getStringExtra("voyage_id")) && !intent.hasExtra("+clicked_branch_link");
                if (broadcastNotification || broadcastNotificationNoThread || branchIo) {
                    // Keeps an existing notification id, otherwise draws one from
                    // MapManager.random.nextInt(20). The id is written back into the intent so
                    // later reads of this intent see the same value.
                    intent.putExtra("BRODCAST_INFO_NOTIFICATION_ID",  intent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID",  MapManager.random.nextInt(20)));
                    // Sets a distinct fbMode code per case, and takes the voyage and thread ids
                    // from the keys of the matched case. The branch case sends an empty thread id.
                    intent.putExtra("fbMode", broadcastNotification ? 123124356 : branchIo ? 1231435694 : 1231243569);
                    intent.putExtra("BRODCAST_INFO_VI_INTENT", broadcastNotification ? intent.getStringExtra("voyageID") : intent.getStringExtra("voyage_id"));
                    intent.putExtra("BRODCAST_INFO_TI_INTENT", broadcastNotification ? intent.getStringExtra("threadID") : branchIo ? "" : intent.getStringExtra("transport_id"));
                    NotificationIntentService.sendBroadcastInfo(BaseInAppActivity.this, intent);
                }
            }
            getClass().getName();
            // Runs last, after locale and intent handling; subclasses override it to build their
            // own state.
            initGeneratedState(savedInstanceState);
        } catch (Exception ex) {
            // Any failure in onCreate is logged. Unless this is the splash, login or voyage
            // screen, the splash screen is then opened.
            ExceptionReporter.logException(ex, false);
            if (!(this instanceof GuideContainerSplashScreenActivity) && !(this instanceof TravelLoginActivity) && !(this instanceof GuideVoyageActivity)) {
                ActivityNavigator.startActivityClass(GuideContainerSplashScreenActivity.class, false, this);
            }
        }
    }

    protected final boolean isAdEligible() {
        return !(this instanceof GuideContainerSplashScreenActivity) && !(this instanceof GuideAdsActivity);
    }

    protected void initGeneratedState(Bundle savedInstanceState) {
        generated = new GeneratedMarker();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
        getClass().getSimpleName();
        // Reports the screen on every resume through getScreenName, so a subclass can rename it.
        AnalyticsHelper.setCurrentScreen(this, getScreenName(), null);
    }

    @Override
    public void onStart() {
        super.onStart();
        getClass().getSimpleName();
        try {
            // A failure to start the service is logged and does not prevent the bind below.
            LocationService.startFromActivity(this);
        } catch (Exception e) {
            ExceptionReporter.logException(e, true);
        }
        // Bind to LocationService
        Intent intent = new Intent(this, LocationService.class);
        // bound becomes true as soon as this call succeeds, before onServiceConnected fires.
        bound = bindService(intent,
                serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        getClass().getSimpleName();
        // Unbinds only if the bind call succeeded, then clears the flag so a second
        // onStop does nothing.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * Derived from the simple class name via AnalyticsHelper.toScreenName; override to report a
     * fixed name.
     */
    protected String getScreenName() {
        return AnalyticsHelper.toScreenName(getClass().getSimpleName());
    }

    /**
     * Holds the LocationService instance while connected; a disconnect clears the instance, and
     * the binding stays until onStop.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Bound to the service: cast the IBinder and get the service instance
            BaseService.LocalBinder localBinder = (BaseService.LocalBinder) binder;
            // The cast requires LocationService to return a BaseService.LocalBinder; any other
            // binder type throws ClassCastException here.
            service = localBinder.getService();
            bound = true;
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            service = null;
        }
    };

    protected void trackEvent(String eventName, boolean customEvent) {
        if (generated == null) {
        }
    }

    public static boolean isTestMode() {
        return false;
    }
}
