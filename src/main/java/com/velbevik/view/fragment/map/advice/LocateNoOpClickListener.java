/*
 * Listener shared through INSTANCE that swallows clicks on the locate map's root view.
 */
package com.velbevik.view.fragment.map.advice;

import android.view.View;

final class LocateNoOpClickListener implements View.OnClickListener {
  public static final LocateNoOpClickListener INSTANCE = new LocateNoOpClickListener();
  
  @Override
  public final void onClick(View v) {
  }
}
