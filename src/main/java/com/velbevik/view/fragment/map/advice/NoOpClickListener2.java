package com.velbevik.view.fragment.map.advice;

import android.view.View;

/**
 * Shared stateless listener that swallows clicks on the map root view.
 */
final class NoOpClickListener2 implements View.OnClickListener {
  public static final NoOpClickListener2 INSTANCE = new NoOpClickListener2();
  @Override
  public final void onClick(View v) {
  }
}
