/*
 * Listener shared through INSTANCE that swallows clicks on the POI detail map's root view.
 */
package com.velbevik.view.fragment.map.advice;

import android.view.View;

final class PoiDetailNoOpClickListener implements View.OnClickListener {
  public static final PoiDetailNoOpClickListener INSTANCE = new PoiDetailNoOpClickListener();
  @Override
  public final void onClick(View v) {
  }
}
