/*
 * Opens browser-list screens for a guide, the favorites list or any document id, and downloads a
 * PDF to app-private storage before handing it to an external viewer. Every list entry point goes
 * through ActivityNavigator.openBrowserList with -1 as the second argument. The PDF flow runs as a
 * background task: onPrepare posts a message to the activity, compute downloads or reuses the
 * file, and onResult opens it or falls back to the browser.
 */
package com.velbevik.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velbevik.ActivityNavigator;
import com.velbevik.api.HttpDownloader;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.http.HttpResponse;
import com.velbevik.model.ScreenOrigin;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMainMtripActivity;

import java.io.File;
import java.net.HttpURLConnection;

public final class DocumentHelper {
   private DocumentHelper() {}

   public static void showGuide(final int tourId, final Context context) {
      showWithType(tourId, ScreenOrigin.GUIDE, context);
   }

   /**
    * Always opens the list as visible; showScreen is the variant that lets the caller choose.
    */
   private static void showWithType(final int documentId,
                             final ScreenOrigin originType, final Context context) {
      ActivityNavigator.openBrowserList(documentId, -1, originType, true, context);
   }

   public static void showFavoriteList(final Context context) {
      showWithType(900001, ScreenOrigin.FAVORITE_LIST, context);
   }

   public static void showScreen(final int documentId, final Context context,
                          final boolean isVisible, final ScreenOrigin originType) {
      ActivityNavigator.openBrowserList(documentId, -1, originType, isVisible, context);
   }

   /**
    * Returns true as soon as the task is scheduled, so the result says nothing about whether the
    * PDF opened.
    */
   public static boolean downloadAndOpenPdf(final String url,
                                              final BaseMainMtripActivity mainActivity) {
      final BackgroundTask task = new BackgroundTask() {
         @Override
         public Object compute() throws Exception {
            return downloadPdf();
         }

         @Override
         public void onResult(Object objResult) {
            HttpResponse<String> httpResponse = (HttpResponse<String>)objResult;
            super.onResult(httpResponse);
            if (mainActivity != null && !mainActivity.isFinishing()) {
               // Posted on each result where the activity is still alive, before the outcome is
               // handled.
               mainActivity.postMessageWithArg(145);
               if (HttpResponse.isSuccessResponse(httpResponse) && !TextUtils2.isBlank(httpResponse.body)) {
                  try {
                     final File pdfFile = new File(httpResponse.body);
                     final Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                     // A content URI from CommonUtils is used rather than the raw file path, and
                     // the read grant lets the viewer app open it; NO_HISTORY keeps the viewer out
                     // of the back stack once the user leaves it.
                     final Uri fileUri =
                             CommonUtils.getUriForFile(mainActivity.getApplicationContext(), pdfFile);
                     pdfIntent.setDataAndType(fileUri, "application/pdf");
                     pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                     pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                     mainActivity.startActivity(pdfIntent);
                  } catch (final ActivityNotFoundException errAct) {
                     ActivityNavigator.openUrlInBrowser(url, mainActivity);
                  }
               } else {
                  // A failed download or a blank path also falls back to the browser.
                  ActivityNavigator.openUrlInBrowser(url, mainActivity);
               }
            }
         }

         @Override
         public void onPrepare() {
            super.onPrepare();
            if (mainActivity != null && !mainActivity.isFinishing()) {
               mainActivity.postEmptyMessage(145);
            }
         }

         // The response body carries the local file path, not file content. An existing file is
         // reused with code 200 and no network call; otherwise the code is 200 or -500 depending
         // on the download. Any exception returns null.
         private HttpResponse<String> downloadPdf() {
            try {
               final HttpResponse<String> httpResponse = new HttpResponse<String>();
               final String pdfFileName = url;
               final String privatePdfDir =
                       StoragePaths.getInstance(mainActivity.getApplicationContext()).pdfDir;
               final String filePath = privatePdfDir + "/" + FileUtil.fileNameFromUrl(pdfFileName);
               httpResponse.body = filePath;
               final File targetFile = new File(filePath);
               if (!targetFile.exists()) {
                  boolean downloaded =
                          HttpDownloader.isResponseOk(pdfFileName, filePath,
                                  mainActivity.getApplicationContext());
                  if (downloaded) {
                     httpResponse.code = HttpURLConnection.HTTP_OK;
                  } else {
                     httpResponse.code = -500;
                  }
               } else {
                  httpResponse.code = HttpURLConnection.HTTP_OK;
               }
               return httpResponse;
            } catch (final Exception ignored) {
               return null;
            }
         }
      };
      AsyncRunner.runInBackground(task);
      return true;
   }
}
