/*
 * Applies a finished route result to a RouteMapFragment on the UI thread, and is posted from the
 * fragment's route callback. It fills the banner gallery with a RouteAdapter over the advice list
 * and shows the time label. It puts one marker at the chosen advice, which is either the saved
 * pendingAdviceIndex or the first advice. A null or empty list only removes the gallery adapter.
 */
package com.velbevik.view.fragment.map.advice;

import android.location.Location;
import android.view.View;

import com.velbevik.location2.LocationCache;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.ViewUtils;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.positioner.SKPositionerManager;
import com.skobbler.ngx.routing.SKRouteAdvice;

import java.util.List;

final class AdviceRouteRunnable implements Runnable {
   private final RouteMapFragment owner;
   /**
    * Raw list of route advices, read as SKRouteAdvice elements once wrapped in an AdviceResult.
    */
   private final List advices;
   /**
    * Holds the constructor's third argument, which run() passes on as the route duration in
    * seconds.
    */
   private final int index;

   public void run() {
      // Wrapping the fields in AdviceResult gives the list its SKRouteAdvice element type before
      // it is unpacked below.
      RouteMapFragment.AdviceResult result = new RouteMapFragment.AdviceResult(this.advices, this.index);
      if (!this.owner.isActivityGone()) {
         List<SKRouteAdvice> advices = result.advices;
         int durationInSeconds = result.durationSeconds;
         if (advices != null && !advices.isEmpty()) {
            this.owner.bannerGallery.setVisibility(View.VISIBLE);
            this.owner.destinationInfoView.setVisibility(View.VISIBLE);
            // Durations above 90 seconds leave the label blank; 90 or less are formatted in
            // minutes, so 60 is shown and 120 is not.
            if (durationInSeconds > 90) {
               this.owner.estimatedTimeText.setText("");
            } else {
               this.owner.estimatedTimeText.setText(LocalDateFormats.formatMinutes(durationInSeconds, true, this.owner.getContext()));
            }

            this.owner.bannerGallery.setAdapter(this.owner.new RouteAdapter(advices));
            Location lastKnownLocation = LocationCache.getInstance().getRecentLocation();
            if (lastKnownLocation != null) {
               // The cached fix is reported to the positioner as a GPS position, so it matches the
               // last known location before the marker is placed.
               SKPositionerManager.getInstance().reportNewGPSPosition(new SKPosition(lastKnownLocation));
            }

            // The marker that belongs to the previously selected advice is removed first, because
            // the one added below reuses the same id.
            this.owner.map.getMapSurfaceView().deleteAnnotation(-2147483647);
            // Checked again because the adapter and positioner calls above ran after the first
            // check.
            if (!this.owner.isActivityGone()) {
               // A saved index is honoured only while it is inside the new adapter's range. For
               // example, an index of 5 against 3 advices falls through to the first advice.
               if (this.owner.pendingAdviceIndex >= 0 && this.owner.bannerGallery.getAdapter() != null && this.owner.bannerGallery.getAdapter().getCount() > this.owner.pendingAdviceIndex) {
                  this.owner.bannerGallery.setCurrentItem(this.owner.pendingAdviceIndex);
                  // The adapter wraps this same list, so the bounds check above also holds for
                  // this get.
                  SKRouteAdvice advice = advices.get(this.owner.pendingAdviceIndex);
                  if (advice != null) {
                     SKCoordinate adviceCoordinates = advice.getAdvicePosition();
                     this.owner.map.addAnnotation(ViewUtils.createLocationMarker(-2147483647, adviceCoordinates.getLatitude(), adviceCoordinates.getLongitude(), this.owner.getContext()));
                  }
               } else {
                  SKRouteAdvice advice = advices.get(0);
                  if (advice != null) {
                     SKCoordinate adviceCoordinates = advice.getAdvicePosition();
                     this.owner.map.addAnnotation(ViewUtils.createLocationMarker(-2147483647, adviceCoordinates.getLatitude(), adviceCoordinates.getLongitude(), this.owner.getContext()));
                     this.owner.bannerGallery.setCurrentItem(0);
                  }
               }

               // Reset so that the restored position is applied once, and later route results
               // start from the first advice.
               this.owner.pendingAdviceIndex = -1;
            }
         } else {
            // With no advices the gallery is emptied; its visibility is left as it was.
            this.owner.bannerGallery.setAdapter(null);
         }

      }
   }

   AdviceRouteRunnable(RouteMapFragment fragment, List advices, int durationInSeconds) {
      this.owner = fragment;
      this.advices = advices;
      this.index = durationInSeconds;
   }
}
