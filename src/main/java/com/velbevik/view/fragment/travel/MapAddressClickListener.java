/*
 * Click handler that holds no dialog. It passes a boolean flag, an address JSON, a title and a
 * FragmentManager to the static TransportInfoFragment.openTravellerDetail.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONObject;

final class MapAddressClickListener implements View.OnClickListener {
   private final boolean useMap;
   private final JSONObject address;
   private final String title;
   private final FragmentManager fragmentManager;

   public MapAddressClickListener(boolean useMap, JSONObject address, String title, FragmentManager fragmentManager) {
      this.useMap = useMap;
      this.address = address;
      this.title = title;
      this.fragmentManager = fragmentManager;
   }

   @Override
   public final void onClick(View view) {
      // All four arguments are set once in the constructor, and the call is static, so no fragment
      // instance is needed when the click happens.
      TransportInfoFragment.openTravellerDetail(this.useMap, this.address, this.title, this.fragmentManager);
   }
}
