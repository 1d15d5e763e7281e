/*
 * Click handler that forwards each tap to FlightDetailDialog.openArrivalCovidInfo with the dialog,
 * link and context it was built with.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

final class AlternateLinkClickListener implements View.OnClickListener {
   private final FlightDetailDialog fragment;
   private final String link;
   private final Context context;

   public AlternateLinkClickListener(FlightDetailDialog fragment, String link, Context context) {
      this.fragment = fragment;
      this.link = link;
      this.context = context;
   }

   @Override
   public final void onClick(View view) {
      // The view argument is unused; the link is fixed once in the constructor.
      FlightDetailDialog.openArrivalCovidInfo(this.fragment, this.link, this.context);
   }
}
