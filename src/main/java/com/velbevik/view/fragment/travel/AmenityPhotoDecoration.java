package com.velbevik.view.fragment.travel;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds horizontal spacing only; top and bottom are always zero. With three items, the first gets
 * edge left and item right, the middle gets item right, and the last gets edge right.
 */
final class AmenityPhotoDecoration extends RecyclerView.ItemDecoration {
   final FlightDetailDialog fragment;
   final int edgeOffset;
   final int itemOffset;

   AmenityPhotoDecoration(FlightDetailDialog fragment, int edgeOffset, int itemOffset) {
      this.fragment = fragment;
      this.edgeOffset = edgeOffset;
      this.itemOffset = itemOffset;
   }

   // The first item gets the edge offset on its left, the last one on its right
   @Override
   public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      int position = parent.getChildAdapterPosition(view);
      // Position -1 leaves outRect as it was received.
      if(position != -1) {
         int itemCount = state.getItemCount();
         if(position == 0) {
            outRect.bottom = 0;
            outRect.left = this.edgeOffset;
            outRect.right = this.itemOffset;
            outRect.top = 0;
         } else if(itemCount > 0 && position == itemCount - 1) {
            outRect.bottom = 0;
            outRect.left = 0;
            outRect.right = this.edgeOffset;
            outRect.top = 0;
         } else {
            outRect.bottom = 0;
            outRect.left = 0;
            outRect.right = this.itemOffset;
            outRect.top = 0;
         }
      }

   }
}
