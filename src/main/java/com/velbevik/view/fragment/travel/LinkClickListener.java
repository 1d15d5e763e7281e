/*
 * Click handler that forwards each tap to FlightDetailDialog.openDepartureCovidInfo with the
 * dialog, link and context given to the constructor.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

final class LinkClickListener implements View.OnClickListener {
   private final FlightDetailDialog fragment;
   private final String link;
   private final Context context;

   public LinkClickListener(FlightDetailDialog fragment, String link, Context context) {
      this.fragment = fragment;
      this.link = link;
      this.context = context;
   }

   @Override
   public final void onClick(View view) {
      // The clicked view is ignored; only the stored link decides what is passed on.
      FlightDetailDialog.openDepartureCovidInfo(this.fragment, this.link, this.context);
   }
}
