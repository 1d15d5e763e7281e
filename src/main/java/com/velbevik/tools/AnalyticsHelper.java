/*
 * Static helpers that send account properties, screen views and named events to the
 * FirebaseAnalytics instance held by the application object. Every Firebase call goes through
 * getAnalytics, which needs the application context to be a MtripApplication. Event parameters are
 * built with BundleBuilder before logEvent2 or logEvent sends them. logUserAction is the one path
 * that hands off to AnalyticsReporter instead.
 */
package com.velbevik.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.velbevik.MtripApplication;

public final class AnalyticsHelper {

    //region ACCOUNTS

    public static void setUserId2(final Context context, final String userId) {
        getAnalytics(context).setUserId(userId);
    }

    public static void setAccountGroupId(final Context context, final int accountGroupId) {
        final FirebaseAnalytics fa = getAnalytics(context);
        // Zero or negative ids mean no group. Sending null removes the user property, so id 0
        // clears it and id 42 stores "42".
        if (accountGroupId <= 0) {
            fa.setUserProperty("account_group_id", null);
        } else {
            fa.setUserProperty("account_group_id", String.valueOf(accountGroupId));
        }
    }

    public static void setAccountGroupName(final Context context, final String accountGroupName) {
        final FirebaseAnalytics fa = getAnalytics(context);
        // Blank names are sent as null, so the property is cleared instead of holding whitespace.
        fa.setUserProperty("account_group_name", TextUtils2.isBlank(accountGroupName) ? null : accountGroupName);
    }

    public static void setCurrentScreen(final Activity activity,
                                         final String screenName,
                                         final String screenClass) {
        // The analytics instance comes from the application context, while the activity is what
        // Firebase ties the screen to.
        getAnalytics(activity.getApplicationContext()).setCurrentScreen(activity, screenName, screenClass);
    }

    public static String toScreenName(String min) {
        // The web and login checks ignore case and take priority over every rename below, so any
        // name containing "web" or "login" becomes one of two fixed names.
        String lowerCaseName = min.toLowerCase();
        if (lowerCaseName.contains("web")) {
            return "WebView";
        }

        if (lowerCaseName.contains("login")) {
            return "Login";
        }

        // Fragments are stripped in this order. For example, "LuxeGuideDetailActivity" loses
        // "Luxe", then the first "Guide", then "Activity", giving "Detail".
        // "AugmentedRealityActivity" becomes "Augmented Reality".
        return min.replace("Luxe", "")
                .replace("DialogFragment", "")
                .replace("Dialog", "")
                .replaceFirst("Guide", "")
                .replaceFirst("More", "")
                .replace("OnlyActivity", "")
                .replace("ListActivity", "")
                .replace("Activity", "")
                .replace("Base", "")
                .replace("PanelListActivity", "")
                .replace("AugmentedReality", "Augmented Reality");
    }

    //endregion

    //region E COMMERCE

    public static void logViewItem(final Context context,
                                   final String itemId,
                                   final String itemName,
                                   final String itemCategory) {
        getAnalytics(context).logEvent("view_item", new BundleBuilder()
                .putString("item_id", itemId)
                .putString("item_name", itemName)
                .putString("item_category", itemCategory)
                .bundle);
    }

    //endregion

    public static FirebaseAnalytics getAnalytics(final Context context) {
        // The cast throws ClassCastException unless the application object is a MtripApplication.
        // Every helper logs to this one shared instance.
        return ((MtripApplication) context.getApplicationContext()).analytics;
    }

    public static void logEvent2(Context context, String eventName, Bundle bundle) {
        getAnalytics(context).logEvent(eventName, bundle);
    }

    public static void logEvent(Context context, String eventName, Bundle bundle) {
        // Delegates unchanged to logEvent2.
        logEvent2(context, eventName, bundle);
    }

    public static void setUserId(final Context context, final String userId) {
        setUserId2(context, userId);
    }

    public static void logUserAction(String action) {
        // Needs no context and does not touch Firebase here.
        AnalyticsReporter.logUserAction(action);
    }

    public static void logViewItemList(final String screenName, final int id, final Context context) {
        // Unlike logViewItem, item_id is sent as an int here, and item_category is always
        // "article".
        logEvent2(context, "view_item_list", new BundleBuilder()
                .putInt("item_id", id)
                .putString("item_category", "article")
                .putString("item_name", screenName)
                .bundle);
    }

    public static void logShare(final Context context,
                                final String contentType,
                                final String value,
                                final int articleId) {
        // The value argument goes under the key "mode", next to the article id as an int item_id.
        logEvent2(context, "share", new BundleBuilder()
                .putString("content_type", contentType)
                .putString("mode", value)
                .putInt("item_id", articleId)
                .bundle);
    }

    public static void logRestore(final Context context) {
        // The event carries an empty parameter bundle.
        logEvent2(context, "restore", new BundleBuilder()
                .bundle);
    }

}
