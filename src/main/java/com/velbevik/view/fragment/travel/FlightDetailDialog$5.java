/*
 * Callback that switches an ImageViewWithCallBack to VISIBLE when its image loads and to GONE when
 * loading fails.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageViewWithCallBack;

final class FlightDetailDialog$5 implements ImageLoadCallback {
   final FlightDetailDialog fragment;
   final ImageViewWithCallBack imageView;

   FlightDetailDialog$5(FlightDetailDialog fragment, ImageViewWithCallBack imageView) {
      this.fragment = fragment;
      this.imageView = imageView;
   }

   @Override
   public final void onLoadSuccess() {
      this.imageView.setVisibility(View.VISIBLE);
   }

   @Override
   public final boolean onLoadFailure() {
      // Using GONE rather than INVISIBLE means a broken image takes no room on screen.
      this.imageView.setVisibility(View.GONE);
      return false;
   }
}
