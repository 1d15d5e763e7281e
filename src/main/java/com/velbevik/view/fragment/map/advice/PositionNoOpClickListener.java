/*
 * Listener shared through INSTANCE that swallows clicks on the root view of
 * LocatePositionFragment.
 */
package com.velbevik.view.fragment.map.advice;

import android.view.View;

/**
 * Click does nothing
 */
final class PositionNoOpClickListener implements View.OnClickListener {
  public static final PositionNoOpClickListener INSTANCE = new PositionNoOpClickListener();
  @Override
  public final void onClick(View v) {
  }
}
