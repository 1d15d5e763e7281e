/*
 * Application class that sets up multidex, turns off Firestore logging, tags crash reports with
 * the notification id and keeps a FirebaseAnalytics instance in a public field.
 */
package com.velbevik;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;

public class MtripApplication extends MultiDexApplication {
    public FirebaseAnalytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseFirestore.setLoggingEnabled(false);
        Context applicationContext = getApplicationContext();
        try {
            // A failure to get the id is only logged, so startup continues and analytics is still
            // created.
            FirebaseCrashlytics.getInstance().setUserId(CommonUtils.getNotificationId(applicationContext));
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        analytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void attachBaseContext(Context ctx) {
        super.attachBaseContext(ctx);
        // Runs before onCreate, so classes in secondary dex files can be loaded by then.
        androidx.multidex.MultiDex.install(this);
    }
}
