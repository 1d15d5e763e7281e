/*
 * Works out how one travel document should be opened, then opens it. prepareDocument downloads the
 * file when it is missing and fills an OpenResult that picks one route: inline display, a system
 * app found through an ACTION_VIEW intent, or a URL. It does network calls, so the shown caller
 * runs it in a WaitingButton background step. OpenResult.open must then run with an activity to
 * act on that choice. moveDocumentFile moves aside an existing file at a document's wiki
 * configuration path, and saveJsonToFile writes a JSON array to a given path.
 */
package com.velbevik.view.travel.document;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velbevik.ActivityNavigator;
import com.velbevik.api.DocumentApi;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.http.HttpResponse;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.document.DocumentViewerDialog;
import com.velbevik.view.fragment.attachment.Attachment;

import java.io.File;
import java.util.Locale;

public final class DocumentOpener {

    /**
     * Outcome of prepareDocument. open tests showInline first, then openIntent, then treats
     * filePath as a URL for the browser. prepareDocument sets valid to false when it could prepare
     * none of these routes.
     */
    public static final class OpenResult {
        /**
         * Starts as the URL passed to prepareDocument. It is replaced by the response body after a
         * successful download or presigned-URL request.
         */
        String filePath;
        boolean valid = true;
        boolean showInline = false;
        /**
         * Type code from Attachment.typeFromMime, stored even when the result is not shown inline.
         */
        int fileType;
        Intent openIntent;

        /**
         * docId and deepLink are read only on the inline route. With a deep link the document
         * opens in DocumentViewerDialog; without one the voyage documents screen opens for docId.
         * Values starting with "mtrip:local" are never handed to the browser, neither here nor in
         * the catch block below.
         */
        public final void open(FragmentActivity activity, int docId, DeepLink deepLink) {
            try {
                if (showInline) {
                    if (deepLink != null) {
                        AppSettings settings = AppSettings.getInstance(activity);
                        Locale locale = settings.locale;
                        String language = locale.getLanguage();

                        // The title is the deep link's translation for the language in the app
                        // settings, not the device language.
                        final String title = deepLink.getTranslation(language);
                        final String url = deepLink.presignedUrl;
                        final String dir = StoragePaths.getInstance(activity).getGraphicsDir();
                        // The document key doubles as the local file name inside the graphics
                        // directory.
                        final String localFileName = deepLink.documentKey;

                        FragmentManager fm = activity.getSupportFragmentManager();
                        DocumentViewerDialog.open(fm, title, url, dir, localFileName);
                    } else {
                        ActivityNavigator.openVoyageDocuments(docId, activity);
                    }
                } else if (openIntent != null) {
                    activity.startActivity(openIntent);
                } else if (!TextUtils2.emptyIfNull(filePath).startsWith("mtrip:local")) {
                    ActivityNavigator.openUrlWithIntent(filePath, (Activity) activity);
                }
            } catch (ActivityNotFoundException e) {
                if (!TextUtils2.emptyIfNull(filePath).startsWith("mtrip:local")) {
                    //if the activity is not found the open browser
                    ActivityNavigator.openUrlWithIntent(filePath, (Activity) activity);
                }
            }
        }
    }

    /**
     * Prepares the document stored at filePath whose remote location is presignedUrlOrBts. The
     * type is detected from presignedUrlOrBts, not from the local file. Any exception is logged
     * and yields valid == false.
     */
    public static OpenResult prepareDocument(int documentId, String presignedUrlOrBts, String filePath, Context context) {
        OpenResult result = new OpenResult();
        try {
            result.filePath = presignedUrlOrBts;
            HttpResponse httpResponse = null;

            // A usable remote URL is any non-blank value that does not start with "mtrip:local".
            // It also serves as the last fallback further down.
            final boolean hasUrl = !TextUtils2.isBlank(result.filePath) && !result.filePath.startsWith("mtrip:local");

            final File docFile = new File(filePath);

            // Document not present
            if (!docFile.exists()) {
                // We cannot download a document without presigned url or valid documentId
                if (!hasUrl && documentId <= 0) {
                    // Example: documentId 0 with a blank URL and no file on disk ends here with
                    // valid false.
                    result.valid = false;
                    return result;
                }

                // Download the document
                httpResponse = DocumentApi.ensureDocumentLocal(documentId, presignedUrlOrBts, filePath, context);

                // If download failed or file could not be written
                if (httpResponse == null || !httpResponse.isSuccess() || !docFile.exists()) {
                    result.valid = false;
                    return result;
                }

                // Download succeeded, keep the returned location
                result.filePath = (String) httpResponse.body;
            }

            // Determine mime type from the given url
            final String mime = presignedUrlOrBts;
            final int fileType = Attachment.typeFromMime(mime);
            result.fileType = fileType;

            // Can display inline?
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && fileType == 3) ||
                    fileType == 2 ||
                    fileType == 1 ||
                    fileType == 11 ||
                    fileType == 4) {
                // Inline results carry no intent, and open shows them itself. Code 3 takes this
                // route only on API 21 (Lollipop) or later, so older devices try a system app for
                // it instead.
                result.showInline = true;
                return result;
            }

            // Try to open document with system app
            final File file = new File(filePath);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            final Uri data = CommonUtils.getUriForFile(context, file);
            intent.setDataAndType(data, CommonUtils.mimeType(mime));
            // setFlags replaces all existing flags, so it has to come before addFlags. The reverse
            // order would drop the read-URI grant the receiving app needs to read the file.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Resolving the intent up front lets the method fall back to a URL rather than fail
            // later in startActivity.
            boolean hasAppToOpen = (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0);

            // A system app can open document
            if (hasAppToOpen) {
                result.openIntent = intent;
                return result;
            }

            // No system app can open the document: fall back to a url
            if(httpResponse == null && documentId > 0) {
                // No presigned url, create it:
                httpResponse = DocumentApi.getPresignedUrl(documentId, context);
                // This branch runs only when the file was already on disk, because a download
                // leaves httpResponse set. Example: document 7 is already stored and no app
                // handles its type, so a presigned URL is requested and its body becomes filePath.
                if(HttpResponse.isSuccessResponse(httpResponse)) {
                    result.filePath = (String) httpResponse.body;
                    return result;
                }
            } else if(HttpResponse.isSuccessResponse(httpResponse) && !TextUtils2.isBlank((String) httpResponse.body)) {
                // The download response carries a location that can be opened
                return result;
            }
            // Last fallback, also reached when getPresignedUrl fails. filePath holds whatever the
            // earlier steps left, which is the caller's URL when nothing was downloaded or
            // fetched.
            if(hasUrl) {
                return result;
            }

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

        // Reached after an exception, or when no route is left.
        result.valid = false;
        return result;
    }

    /**
     * Returns the wiki configuration path for docId. An existing file there is first renamed to
     * the old-path variant, so the returned path can take a fresh write.
     */
    public static String moveDocumentFile(final int docId, final boolean pdf, Context context) {
        final StoragePaths sp = StoragePaths.getInstance(context);

        String destFil = sp.wikiConfPath(docId, pdf);
        File destFile = new File(destFil);

        if (destFile.exists()) {
            final String oldDestFile = sp.oldWikiConfPath(docId, pdf);
            final File oldDestFileFile = new File(oldDestFile);
            destFile.renameTo(oldDestFileFile);
        }

        return destFil;
    }

    /**
     * Writes nothing for a null or empty array. Otherwise the JSON text is passed through
     * AppSettings.getStringSimple, and the returned string is written to destFil.
     */
    public static void saveJsonToFile(org.json.JSONArray data, String destFil, Context context) {
        if (data != null && data.length() > 0) {
            String finalData = AppSettings.getInstance(context).getStringSimple(((org.json.JSONArray) data).toString());
            FileUtil.writeTextFile(destFil, finalData);
        }
    }
}
