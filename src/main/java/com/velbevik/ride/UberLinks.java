/*
 * Builds an Uber universal link that sets pickup to the rider's current location and the given
 * place as dropoff, then opens it through ActivityNavigator.
 */
package com.velbevik.ride;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import com.velbevik.ActivityNavigator;
import com.velbevik.tools.TextUtils2;

import java.net.URLEncoder;
import java.util.Locale;

public final class UberLinks {

   public static void openUberPickup(final Location pickupLocation, final String formattedAddress,
                              final String clientId, final String placeName,
                              final Activity activity) {
      // Any failure, from encoding or from opening the URL, is logged and otherwise ignored, so a
      // broken link does nothing visible.
      try {
         // Locale.US keeps a dot as decimal separator, and %f writes six decimals, so a latitude
         // of 48.8566 becomes 48.856600. The location parameter supplies the dropoff coordinates.
         // Name and address are URL-encoded after null becomes empty, while clientId is inserted
         // as given.
         final String url = String.format(Locale.US,
                 "https://m.uber.com/ul/?action=setPickup&client_id=%s" +
                         "&pickup=my_location" +
                         "&dropoff[latitude]=%f" +
                         "&dropoff[longitude]=%f" +
                         "&dropoff[nickname]=%s" +
                         "&dropoff[formatted_address]=%s", clientId,
                 pickupLocation.getLatitude(), pickupLocation.getLongitude(),
                 URLEncoder.encode(TextUtils2.emptyIfNull(placeName), "UTF-8"),
                 URLEncoder.encode(TextUtils2.emptyIfNull(formattedAddress), "UTF-8"));
         ActivityNavigator.openUrlWithIntent(url, activity);
      } catch (Exception e) {
         Log.w("UberLinks", "Could not open ride link", e);
      }
   }
}
