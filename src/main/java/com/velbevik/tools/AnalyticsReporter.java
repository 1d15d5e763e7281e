/*
 * Static helpers that build BundleBuilder key/value payloads for app events and send selected
 * failures to Firebase Crashlytics as non-fatal exceptions. Booleans are stored as the strings
 * "true" or "false". Each event carries an "action" key and usually a "method" key. Several public
 * methods are plain aliases that lead into logActivityView or logUserAction.
 */
package com.velbevik.tools;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class AnalyticsReporter {

    public static void logDownloadResult(final String value,
                                         final boolean downloadSuccess,
                                         final boolean downloadCanceled,
                                         final String downloadMessage,
                                         final Context context) {
        // Connectivity is sampled once, so the online flag and the Crashlytics condition below see
        // the same value.
        boolean connected = CommonUtils.isNetworkConnected(context);
        new BundleBuilder()
                .putString("action", "Download process")
                .putString("success", downloadSuccess ? "true" : "false")
                .putString("canceled", downloadCanceled ? "true" : "false")
                .putString("online", connected ? "true" : "false")
                .putString("method", value);
        // Only a download that failed, was canceled and ran while online is reported. For example,
        // success=false, canceled=true, connected=true records "Error
        // Downloading-<value>-<message>". Every other combination records nothing.
        if (!downloadSuccess && downloadCanceled && connected)
            FirebaseCrashlytics.getInstance().recordException(new Throwable("Error Downloading-" + value + "-" + downloadMessage));
    }

    public static void recordReport(String message) {
        FirebaseCrashlytics.getInstance().recordException(new Throwable("Report: " + message));
    }

    /**
     * Result codes are stored as ints under response_code, not as strings.
     */
    public static void logLogin(String screen, int resultCode) {
        new BundleBuilder().putString("action", "login")
                .putInt("response_code", resultCode)
                .putString("method", screen);
    }

    public static void logResetPassword(int resultCode) {
        new BundleBuilder().putString("action", "Reset password")
                .putInt("response_code", resultCode)
                .putString("method", "Reset password");
    }

    public static void logResendPassword(int responseCode) {
        new BundleBuilder().putString("action", "Resend password")
                .putInt("response_code", responseCode)
                .putString("method", "Resend password");
    }

    public static void logTransportView(String method) {
        logEvent("Transport", "view", method);
    }

    /**
     * The first parameter goes under the content key and the second under the action key, so
     * logTransportView stores action=view, content=Transport.
     */
    private static void logEvent(String action, String type, String method) {
        new BundleBuilder()
                .putString("action", type)
                .putString("content", action)
                .putString("method", method);
    }

    public static void logUserAction(String action) {
        new BundleBuilder()
                .putString("action", action)
                .putString("method", "User action");
    }

    public static void logActivityView(String activityName) {
        logEvent("Activity", "view", activityName);
    }

    /**
     * Same as logActivityView; trackScreen and log below are likewise direct aliases.
     */
    public static void logScreenView(String activityName) {
        logActivityView(activityName);
    }

    public static void trackScreen(String activityName) {
        logActivityView(activityName);
    }

    public static void log(String action) {
        logUserAction(action);
    }

    /**
     * Delegates straight to AnalyticsHelper with the caller's own bundle, without BundleBuilder.
     */
    public static void logEvent2(Context context, String eventName, Bundle bundle) {
        AnalyticsHelper.logEvent2(context, eventName, bundle);
    }

    public static void logCurrency(String currency) {
        new BundleBuilder()
                .putString("action", "currency")
                .putString("method", currency);

    }

    public static void logProviderInstall(int responseCode) {
        new BundleBuilder()
                .putString("action", "provider_install")
                .putInt("response", responseCode);
    }

    /**
     * A null throwable is dropped, so Crashlytics is not handed null from here.
     */
    public static void recordError(Throwable t) {
        if (t == null) {
            return;
        }
        FirebaseCrashlytics.getInstance().recordException(t);
    }

}
