/*
 * Groups static Android helpers used by screens. There is an update entry point that checks
 * availability and connectivity before showing the sync progress dialog, and a RenderScript bitmap
 * blur. There is a 16-bit range test for document ids, and a background task that marks a voyage
 * as main and logs a view_item analytics event. The last helper removes the stored scroll-state
 * entry. Failures in the blur, logging and scroll-state helpers are caught and reported through
 * ExceptionReporter rather than thrown.
 */
package com.velbevik.helpers;

import android.content.Context;
import android.graphics.Bitmap;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.sync.SyncBroadcasts;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.dialogs.SyncProgressDialog;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.travel.TravelHelper;
import com.tahiti.R;

/**
 * Class with different utility methods.
 */
public final class ActivityUtils {
   private ActivityUtils() {}

   /**
    * Returns silently when the helper is null, its activity is gone, or the activity's
    * availability check fails; the cast assumes the hosting activity is a BaseMtripActivity.
    * Offline, it shows a message dialog with the settings label and a retry text instead of the
    * sync dialog.
    */
   public static void updateGuideIfConnected(final DialogHelper form) {
      if (form == null || form.isActivityGone() ||
             !((BaseMtripActivity)form.getActivity()).checkAvailability()) {
         return;
      }
      if (!CommonUtils.isNetworkConnected(form.getContext())) {
         final String mainTitle = form.getString(R.string.You_are_not_connected_to_the_Internet);
         final String buttonTitle = ViewUtils.getSettingsLabel(form.getContext());
         final String waitText = form.getString(R.string.try_again);
         final String updateMessage = form.getString(R.string.A_connection_to_the_Internet_is_required_to_update_the_mTrip_guide__);
         MessageDialog.presentWithTitle(14778, mainTitle,
                 buttonTitle, waitText, updateMessage, null, form.getActivity().getSupportFragmentManager());
         return;
      }
      // Only reached when online; the dialog is attached to the helper's child fragment manager,
      // not the activity's.
      SyncProgressDialog.showDialog(form.getChildFragmentManager());
   }

   /**
    * Returns the blurred copy, or the input bitmap unchanged if any step of the RenderScript blur
    * throws.
    */
   public static Bitmap blurBitmap(Bitmap bmp, Context context) {
      try {
         bmp = blurBitmapRenderScript(bmp, context);
      } catch (Exception ignored) {}
      return bmp;
   }

   private static Bitmap blurBitmapRenderScript(Bitmap bmp, Context context) {
      if (bmp == null) {
         return null;
      }
      // Copies the pixels into a fresh ARGB_8888 bitmap so the allocation matches the four-byte
      // U8_4 element used by the blur; if the copy fails, the original bitmap is blurred as is.
      try {
         final int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
         bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
         final Bitmap tempBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
         tempBmp.setPixels(pixels, 0, tempBmp.getWidth(), 0, 0, tempBmp.getWidth(), tempBmp.getHeight());
         bmp = tempBmp;
      } catch (Exception ignored) {
         ExceptionReporter.logException(ignored, false);
      }
      final Bitmap bitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
      // 25 is the largest radius ScriptIntrinsicBlur accepts.
      final float blurRadius = 25f;
      final RenderScript rs = RenderScript.create(context);
      final Allocation input = Allocation.createFromBitmap(rs, bmp);
      final Allocation output = Allocation.createFromBitmap(rs, bitmap);
      final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
      script.setInput(input);
      script.setRadius(blurRadius);
      script.forEach(output);
      output.copyTo(bitmap);
      // Releases the RenderScript context once the result has been copied back into the bitmap.
      rs.destroy();
      return bitmap;
   }

   /**
    * Masks off the low 16 bits, so the result is true when the id does not fit in an unsigned
    * 16-bit value: 65535 gives false, 65536 gives true, and any negative id gives true because its
    * high bits are set.
    */
   public static boolean exceedsShortRange(final int documentId) {
      return (documentId & ~0xffff) != 0;
   }

   /**
    * Ids of zero or less are ignored. The work runs through AsyncRunner: compute records the view
    * off the UI thread and onResult decides what to open.
    */
   public static void logVoyageView(final int documentId, final BaseParseActivity parseActivity) {
      if (documentId <= 0) {
         return;
      }
      final BackgroundTask task = new BackgroundTask() {
         @Override
         public Object compute() throws Exception {
            return recordView();
         }

         @Override
         public void onResult(Object objResult) {
            Boolean isMainVoyage = (Boolean)objResult;
            if (parseActivity.isFinishing()) {
               return;
            }
            // recordView returns false on every path, so this branch runs with false: a
            // GuideVoyageActivity gets a full refresh broadcast, and any other activity opens the
            // voyage with showMap false and showGuide true.
            if (isMainVoyage != null) {
               if (parseActivity instanceof GuideVoyageActivity) {
                  SyncBroadcasts.sendFullRefresh(parseActivity);
               } else {
                  boolean showMap = isMainVoyage;
                  boolean showGuide = !isMainVoyage;
                  ActivityNavigator.openVoyage(showMap, showGuide, parseActivity);
               }
            }
         }

         @Override
         public void onPrepare() {}

         private Boolean recordView() {
            try {
               final Context context = parseActivity.getApplicationContext();
               TravelHelper.clearScrollState(context);
               final SuggestionDao cacheDao = SuggestionDao.getInstance(context);
               VoyageQueries.markVoyageAsMain(documentId, cacheDao);
               // Falls back to a synthetic label when the main voyage has no name, for example
               // no_name_42 for id 42.
               String voyageLabel = TextUtils2.defaultIfBlank(VoyageQueries.getMainVoyageName(cacheDao),
                       "no_name_" + documentId);
               final BundleBuilder parameters = new BundleBuilder()
                       .putInt("item_id", documentId)
                       .putString("item_category", "voyage")
                       .putString("item_name", voyageLabel);
               AnalyticsHelper.logEvent2(context, "view_item",
                       parameters.bundle);
               MapManager.isOffline();
               return false;
            } catch (Exception exc) {
               ExceptionReporter.logException(exc, false);
               return false;
            }
         }
      };
      AsyncRunner.runInBackground(task);
   }

   /**
    * Removes the KY_KEY_SCROLL_STATE entry through the activity's helper; returns true when that
    * removal does not throw, and false, after reporting, when it does.
    */
   public static boolean isScrollStateStored(final BaseMtripActivity activity) {
      try {
         activity.getHelper().remove("KY_KEY_SCROLL_STATE");
         activity.getApplicationContext();
         return true;
      } catch (Exception ignored) {
         ExceptionReporter.logException(ignored, false);
         return false;
      }
   }
}
