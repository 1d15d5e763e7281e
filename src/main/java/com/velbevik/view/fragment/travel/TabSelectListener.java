/*
 * Gallery item listener that forwards the clicked position and the dialog to
 * FlightDetailDialog.openAmenityPhoto. The index comes from each click rather than from
 * construction.
 */
package com.velbevik.view.fragment.travel;

import com.velbevik.view.gallery.ItemClickListener;

final class TabSelectListener implements ItemClickListener {
   private final FlightDetailDialog fragment;

   public TabSelectListener(FlightDetailDialog fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onItemClick(int position) {
      FlightDetailDialog.openAmenityPhoto(this.fragment, position);
   }
}
