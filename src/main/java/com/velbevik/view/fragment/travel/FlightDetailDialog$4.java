/*
 * Load callback for one ImageViewWithCallBack that makes the view visible on a successful load and
 * hides it on a failed one.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageViewWithCallBack;

final class FlightDetailDialog$4 implements ImageLoadCallback {
   final FlightDetailDialog fragment;
   final ImageViewWithCallBack imageView;

   FlightDetailDialog$4(FlightDetailDialog fragment, ImageViewWithCallBack imageView) {
      this.fragment = fragment;
      this.imageView = imageView;
   }

   @Override
   public final void onLoadSuccess() {
      this.imageView.setVisibility(View.VISIBLE);
   }

   @Override
   public final boolean onLoadFailure() {
      // GONE frees the view's layout space, so neighbouring views close the gap left by the
      // missing image.
      this.imageView.setVisibility(View.GONE);
      return false;
   }
}
