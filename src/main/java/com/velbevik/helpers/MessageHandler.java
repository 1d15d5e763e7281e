/*
 * Runs UI actions on the handler's thread in response to numeric message codes posted by
 * background work. These show or hide the waiting dialog, show a message or modal dialog from
 * bundle data, or show the rate dialog. It holds the activity only weakly and drops every message
 * once that activity is gone or finishing; unknown codes are ignored and exceptions are reported.
 */
package com.velbevik.helpers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.ModalMessageDialog;
import com.velbevik.view.fragment.dialog.RateAppDialog;

import java.lang.ref.WeakReference;

/**
 * Handler used to update the UI from background threads.
 */
public final class MessageHandler extends Handler {
   /**
    * Public and replaceable; setting it to null makes handleMessage ignore all later messages.
    */
   public WeakReference<BaseMainMtripActivity> activityRef;

   public MessageHandler(final BaseMainMtripActivity activity) {
      this.activityRef = new WeakReference<>(activity);
   }

   @Override
   public final void handleMessage(Message msg) {
      try {
         // Reading the field once into a local keeps the null check and the get on the same
         // reference even if the field is reassigned meanwhile.
         final WeakReference<BaseMainMtripActivity> weakRefCopy = activityRef;
         if (weakRefCopy == null) {
            return;
         }
         final BaseMainMtripActivity activity = weakRefCopy.get();
         if (activity != null && !activity.isFinishing()) {
            switch (msg.what) {
               case 143:
                  WaitingDialog.showWaiting(activity.getSupportFragmentManager(), 143);
                  break;
               case 145:
                  WaitingDialog.showWaiting(activity.getSupportFragmentManager(), 145);
                  break;
               case 346:
                  WaitingDialog.hideWaiting(activity.getSupportFragmentManager());
                  break;
               case 310289: {
                  final Bundle bundle = msg.getData();
                  // A missing cancelable key reads as false, which selects the modal dialog; only
                  // the modal variant receives the tag.
                  final boolean cancelable = bundle.getBoolean("cancelable");
                  if (!cancelable) {
                     ModalMessageDialog.show(bundle.getInt("id"), bundle.getString("btnNegativeTxt"),
                             bundle.getString("btnPositiveTxt"), bundle.getString("text"),
                             bundle.getString("data"), bundle.getString("tag"),
                             false, activity.getSupportFragmentManager());
                  } else {
                     MessageDialog.presentConfirmDialog(bundle.getInt("id"), bundle.getString("btnNegativeTxt"),
                             bundle.getString("btnPositiveTxt"), bundle.getString("text"),
                             bundle.getString("data"), false,  activity.getSupportFragmentManager());
                  }
                  break;
               }
               case 1322:
                  RateAppDialog.showRateDialog(activity.getSupportFragmentManager());
                  break;
            }
         }
      } catch (Exception ignored) {
         ExceptionReporter.logException(ignored, false);
      }
   }
}
