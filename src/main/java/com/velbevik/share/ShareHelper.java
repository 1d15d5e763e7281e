/*
 * Static helpers that open the system share chooser and build image share Intents. startChooser
 * and startChooserFromFragment wrap an Intent in a chooser titled with the Share string and show a
 * toast if starting it fails. shareTripPicture runs a background task that resolves a picture's
 * file path and builds an image Intent through createImageIntent. That task then opens the chooser
 * with startChooser.
 */
package com.velbevik.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.BitmapHelper;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

import java.io.File;

public final class ShareHelper {
    public static void startChooser(final Intent intent, final FragmentActivity activity) {
        // Does nothing for a null intent or a finishing activity, so callers can pass the result
        // of a failed build straight in.
        if (activity != null && !activity.isFinishing() && intent != null) {
            try {
                // If starting the chooser throws, the error is logged and a long toast tells the
                // user that no app can handle the action.
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.Share)));
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
                TripHelper.showLongToast("No app available for this action", activity);
            }
        }
    }

    public static void startChooserFromFragment(final Fragment fragment, final Intent intent) {
        // Only the two null checks guard this call.
        if (fragment != null && intent != null) {
            try {
                fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.Share)));
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
                TripHelper.showLongToast("No app available for this action", fragment.getActivity());
            }
        }
    }

    public static void shareTripPicture(final BaseMtripActivity activity, final String idPicture) {
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public void onPrepare() {
                activity.postEmptyMessage(143);
            }

            @Override
            public Object compute() throws Exception {
                Context context = activity.getApplicationContext();
                // BitmapHelper turns the picture id into a file path.
                String path = BitmapHelper.buildPath(idPicture, context);
                return ShareHelper.createImageIntent(path, context);
            }

            @Override
            public void onResult(Object result) {
                final Intent intent = (Intent) result;
                if (activity != null && !activity.isFinishing()) {
                    // Logs a share with type picture, channel email and -1 as the value, then
                    // posts code 143 to match onPrepare.
                    AnalyticsHelper.logShare(activity.getApplicationContext(), "picture", "email", -1);
                    activity.postMessageWithArg(143);
                    ShareHelper.startChooser(intent, activity);
                }
            }
        });
    }

    public static Intent createImageIntent(String path, Context context) {
        Intent res = new Intent(Intent.ACTION_SEND);
        try {
            res.setType("image/*");
            File file = new File(path );

            Uri fileUri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(context, "com.tahiti.provider", file);
            } else {
                fileUri = Uri.fromFile(file);
            }

            res.putExtra(Intent.EXTRA_STREAM, fileUri);
            // Lets the receiving app read the content URI without needing its own storage
            // permission.
            res.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

        return res;
    }
}
