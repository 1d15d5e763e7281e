/*
 * Each method accepts either a FragmentActivity or a Fragment and routes the call to whichever it
 * is, using getFragmentActivity to reach the host activity where the activity-level API is needed.
 * Any other LifecycleOwner, or a fragment with no host, makes the methods return null or false or
 * do nothing, except isActivityFinishing, which reports true. The last helpers build a view
 * intent, inflate a layout and read a device identifier.
 */
package com.velbevik.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;

import com.velbevik.tools.ExceptionReporter;

/**
 * Helper class used in androidx.lifecycle.LifecycleOwner classes to use the same parameter
 * for FragmentActivity and androidx.fragment.app.Fragment.
 */
public final class LifecycleHelper {
   private LifecycleHelper() {}

   /**
    * Returns the application context; a fragment not attached to a context gives null, as does any
    * other owner type.
    */
   public static Context getAppContext(final androidx.lifecycle.LifecycleOwner lifecycleOwner) {
      if (lifecycleOwner instanceof FragmentActivity) {
         return ((FragmentActivity)lifecycleOwner).getApplicationContext();
      } else if (lifecycleOwner instanceof Fragment) {
         final Context context = ((Fragment)lifecycleOwner).getContext();
         return context != null ? context.getApplicationContext() : null;
      }
      return null;
   }

   public static boolean shouldShowPermissionRationale(String permission,
                                                       final androidx.lifecycle.LifecycleOwner lifecycleOwner) {
      // A fragment answers for itself; otherwise the host activity is asked through
      // ActivityCompat, and false is returned when there is none.
      if (lifecycleOwner instanceof Fragment) {
         return ((Fragment)lifecycleOwner).shouldShowRequestPermissionRationale(permission);
      } else {
         final FragmentActivity activity = getFragmentActivity(lifecycleOwner);
         if (activity != null) {
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
         } else {
            return false;
         }
      }
   }

   /**
    * For a fragment this is its current host, which is null when the fragment is not attached.
    */
   public static FragmentActivity getFragmentActivity(final androidx.lifecycle.LifecycleOwner lifecycleOwner) {
      if (lifecycleOwner instanceof FragmentActivity) {
         return (FragmentActivity)lifecycleOwner;
      } else if (lifecycleOwner instanceof Fragment) {
         final Fragment fragment = (Fragment)lifecycleOwner;
         return fragment.getActivity();
      } else {
         return null;
      }
   }

   public static void startActivityForResult(final android.content.Intent intent,
                                              final int code,
                                              final androidx.lifecycle.LifecycleOwner lifecycleOwner) {
      // Going through the fragment delivers the result to the fragment's own onActivityResult;
      // without any activity the call is silently dropped.
      if (lifecycleOwner instanceof Fragment) {
         Fragment fragment = (Fragment)lifecycleOwner;
         fragment.startActivityForResult(intent, code);
      } else {
         final FragmentActivity activity = getFragmentActivity(lifecycleOwner);
         if (activity != null) {
            activity.startActivityForResult(intent, code);
         }
      }
   }

   public static void requestPermissions(final String[] permissions,
                                          final int requestCode,
                                          final androidx.lifecycle.LifecycleOwner lifecycleOwner) {
      // As with activity results, the fragment route sends the permission callback to the
      // fragment.
      if (lifecycleOwner instanceof Fragment) {
         Fragment fragment = (Fragment)lifecycleOwner;
         fragment.requestPermissions(permissions, requestCode);
      } else {
         final FragmentActivity activity = getFragmentActivity(lifecycleOwner);
         if (activity != null) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
         }
      }
   }

   /**
    * A missing activity counts as finishing, so callers that skip UI work on true also skip it
    * when there is no host.
    */
   public static boolean isActivityFinishing(final androidx.lifecycle.LifecycleOwner lifecycleOwner) {
      final FragmentActivity activity = getFragmentActivity(lifecycleOwner);
      if (activity != null) {
         return activity.isFinishing();
      } else {
         return true;
      }
   }

   /**
    * The url argument becomes the Intent action and uri its data; an ActivityNotFoundException
    * from startActivity reaches the caller.
    */
   public static void startViewIntent(final String url, final Uri uri,
                                      final Activity activity) {
      final Intent intent = new Intent(url, uri);
      activity.startActivity(intent);
   }

   /**
    * Passing the parent with attachToRoot false applies its layout params to the new view without
    * adding the view to it.
    */
   public static View inflateLayout(final int resource, final ViewGroup viewGroup) {
      final Context context = viewGroup.getContext();
      final LayoutInflater layoutInflater = LayoutInflater.from(context);
      return layoutInflater.inflate(resource, viewGroup, false);
   }

   /**
    * Returns ANDROID_ID; if reading it throws, the fallback concatenates build fields, so devices
    * sharing the same build values produce the same string.
    */
   public static String getDeviceId(final Context context) {
      try {
         return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      } catch (Exception externalExc) {
         ExceptionReporter.logException(externalExc, false);
         return Build.BOARD + Build.BRAND +
                 Build.DEVICE + Build.DISPLAY +
                 Build.HOST + Build.ID + Build.MANUFACTURER +
                 Build.MODEL + Build.PRODUCT + Build.TAGS +
                 Build.TYPE + Build.USER;
      }
   }
}
