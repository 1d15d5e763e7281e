/*
 * Listener shared through INSTANCE that swallows clicks on the root view of LocatePoiFragment.
 */
package com.velbevik.view.fragment.map.advice;

import android.view.View;

/**
 * Click does nothing
 */
final class PoiNoOpClickListener implements View.OnClickListener {
  public static final PoiNoOpClickListener INSTANCE = new PoiNoOpClickListener();
  @Override
  public final void onClick(View v) {
  }
}
