package com.velbevik.view.fragment.travel;

import android.view.View;

import androidx.fragment.app.m;

import org.a.c_2;

/**
 * Hands the captured map flag, address, title and fragment manager to TransportInfoFragment on
 * click; nothing is re-read.
 */
final class MapAddressClickListener implements View.OnClickListener {
   private final boolean useMap;
   private final c_2 address;
   private final String title;
   private final m fragmentManager;

   public MapAddressClickListener(boolean useMap, c_2 address, String title, m fragmentManager) {
      this.useMap = useMap;
      this.address = address;
      this.title = title;
      this.fragmentManager = fragmentManager;
   }

   @Override
   public final void onClick(View view) {
      TransportInfoFragment.access$4900(this.useMap, this.address, this.title, this.fragmentManager);
   }
}
