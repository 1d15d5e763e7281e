/*
 * Builds a share intent for a document file on a background thread and starts it when the activity
 * is still usable. The caller passes the arguments in order: source path, MIME type, target path,
 * then an optional identifier and a number that DocumentApi uses to fetch the file if it is
 * missing. The file is copied to the target path, and a content URI for that copy is attached as
 * the stream. The activity is held weakly, and each callback checks that it is still alive before
 * touching it. Message 143 is posted before the work and again after it.
 */
package com.velbevik.view.travel.document;

import android.content.Intent;
import android.os.AsyncTask;

import com.velbevik.api.DocumentApi;
import com.velbevik.http.HttpResponse;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;

public final class ShareDocumentTask extends AsyncTask {
    /**
     * Each callback and the builder reach the activity only through this reference, and each
     * checks it for null and isFinishing before use.
     */
    private final WeakReference<BaseMtripActivity> activityRef;

    @Override
    protected final Object doInBackground(Object[] os) {
        // The result is either a ready Intent or null, and onPostExecute handles both cases.
        return buildShareIntent(os);
    }

    @Override
    protected final void onPostExecute(Object o) {
        // A null intent means the preconditions failed, the fetch failed, the file was absent or
        // an exception was caught; nothing is started then.
        Intent intent = (Intent) o;
        BaseMtripActivity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            if (intent != null) {
                try {
                    activity.startActivity(intent);
                }
                catch (Exception e) {
                    // startActivity throws when no installed app can handle the send action and
                    // type, and a toast is shown instead of crashing.
                    TripHelper.showShortToast(activity.getString(R.string.no_application_found_to_handle), activity);
                }
            }
            // This runs whether or not an intent was started, pairing with postEmptyMessage(143)
            // in onPreExecute.
            activity.postMessageWithArg(143);
            super.onPostExecute(intent);
        }
    }

    public ShareDocumentTask(BaseMtripActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * The arguments are used by position: os[0] source path, os[1] MIME type, os[2] copy target,
     * and optionally os[3] identifier and os[4] number for the download.
     */
    private Intent buildShareIntent(Object... os) {
        try {
            BaseMtripActivity activity = this.activityRef.get();
            if (activity != null && !activity.isFinishing() && os != null && os.length > 0) {
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // The read grant lets the receiving app open the content URI added below without
                // holding storage permission itself.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("text/html");
                // text/html stays as the type only when os[1] is blank.
                if (!TextUtils2.isBlank(os[1].toString())) {
                    intent.setType(os[1].toString());
                }
                File file = new File(os[0].toString());
                // The download is tried only when the source is missing and at least four
                // arguments were given, and only if the identifier is not blank.
                if (!file.exists() && os.length >= 4) {
                    Object identifier = os[3];
                    if (identifier != null && !TextUtils2.isBlank(identifier.toString())) {
                        HttpResponse<String> response = DocumentApi.ensureDocumentLocal(TextUtils2.toIntOrMinusOne(os[4]),identifier.toString(),os[0].toString(),activity.getApplicationContext());
                        // A null or unsuccessful response ends the build with no intent.
                        if (response == null || !response.isSuccess()) {
                            return null;
                        }
                    }
                }

                // This check is repeated because the file can still be missing when there was no
                // identifier or the fetch did not create it.
                if (!file.exists()) {
                    return null;
                }
                String targetPath = os[2].toString();
                // The URI below points to this copy at targetPath and not to the source file.
                FileUtil.writeStreamToFile(new FileInputStream(file),targetPath,false);
                intent.putExtra("android.intent.extra.STREAM", CommonUtils.getUriForFile(activity.getApplicationContext(), new File(targetPath)));
                return intent;
            }
            return null;
        }
        catch (Exception e) {
            // Any failure, including I/O during the copy, is logged and turns into a null result.
            ExceptionReporter.logException(e,false);
            return null;
        }
    }

    @Override
    protected final void onPreExecute() {
        BaseMtripActivity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            // When there is no connection this only skips posting the message; the background work
            // still runs afterwards.
            if (!activity.checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
                return;
            }
            activity.postEmptyMessage(143);
            super.onPreExecute();
        }
    }
}
