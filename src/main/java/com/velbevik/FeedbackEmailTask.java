/*
 * Builds a feedback mail with no error text, using the device report from
 * ActivityNavigator.buildDeviceInfo. compute puts together the mailto intent with the subject and
 * body, and returns null after logging when that fails. onResult starts the intent only when it is
 * non-null and the host activity is not finishing. The host activity given to the constructor
 * provides the context for both steps.
 */
package com.velbevik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velbevik.background.BackgroundTask;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.ExceptionReporter;
import com.tahiti.R;

// Builds the feedback e-mail in the background, then opens the mail client.
public final class FeedbackEmailTask extends BackgroundTask {

    private final Activity host;

    public FeedbackEmailTask(Activity host) {
        this.host = host;
    }

    @Override
    public final Object compute() throws Exception {
        try {
            Context ctx = host.getApplicationContext();
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@guide-app.example", null));
            String subject = ctx.getString(R.string.Guide);
            AppSettings2.loadAppName(ctx);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject + " " + AppSettings2.appName);
            // Blank lines, two spaces and more blank lines come before the device report, with no
            // error text in between.
            String message = "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n" + "  " + "\n\n\n\n" + ActivityNavigator.buildDeviceInfo(ctx);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            return intent;
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    @Override
    public final void onResult(Object result) {
        Intent intent = (Intent) result;
        super.onResult(intent);
        try {
            if (intent != null && host != null && !host.isFinishing()) {
                // Errors such as no mail app are caught and logged.
                host.startActivity(intent);
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }
}
