/*
 * Fetches approval text from the server in the background, with a waiting dialog around the
 * request, and shows the returned text in a web fragment when it is not blank. onPrepare, compute
 * and onResult form the sequence: dialog shown, text loaded, dialog hidden.
 */
package com.velbevik.helpers;

import android.content.Context;

import com.velbevik.ActivityNavigator;
import com.velbevik.api.Client;
import com.velbevik.background.BackgroundTask;
import com.velbevik.http.HttpResponse;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.tahiti.R;

public final class ApprovalTextLoader extends BackgroundTask {
   private final BaseMtripActivity activity;

   public ApprovalTextLoader(final BaseMtripActivity activity) {
      super();
      this.activity = activity;
   }

   @Override
   public Object compute() throws Exception {
      return loadApprovalText();
   }

   @Override
   public void onResult(Object objResult) {
      final String title = (String)objResult;
      super.onResult(title);
      if (activity == null || activity.isFinishing()) {
         return;
      }
      try {
         if (!TextUtils2.isBlank(title)) {
            activity.getApplicationContext();
            AnalyticsReporter.logActivityView("Approval Request");
            ActivityNavigator.showWebFragmentPlain("", title, false, activity.getSupportFragmentManager());
         }
      } finally {
         // Runs in finally so the waiting dialog is hidden whether the text was shown, was blank,
         // or the navigation threw.
         WaitingDialog.hideWaiting(activity.getSupportFragmentManager());
      }
   }

   @Override
   public void onPrepare() {
      super.onPrepare();
      // Without a connection, checkInternet reports the problem and no waiting dialog is shown.
      if (!activity.checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
         return;
      }
      WaitingDialog.showWaiting(activity.getSupportFragmentManager(), 145);
   }

   /**
    * Never returns null: a null response, a blank body or any exception yields an empty string,
    * which onResult treats as nothing to show.
    */
   private String loadApprovalText() {
      try {
         final Context appContext = activity.getApplicationContext();
         HttpResponse<String> response = Client.getVoyageApprovals(appContext);
         if (response != null && !TextUtils2.isBlank(response.body)) {
            return response.body;
         } else {
            return "";
         }
      } catch (Exception exc) {
         ExceptionReporter.logException(exc, false);
         return "";
      }
   }
}
