/*
 * Click handler that passes the fragment and the Context, both captured at construction, to
 * WaitingGPSFragment.onFocusOnMapClicked on each click; the view is ignored.
 */
package com.velbevik.view.fragment;

import android.content.Context;
import android.view.View;

final class WaitingGPSClickListener implements View.OnClickListener {

  private final WaitingGPSFragment fragment;

  private final Context context;

  public WaitingGPSClickListener(WaitingGPSFragment fragment, Context context) {
    this.fragment = fragment;
    this.context = context;
  }

  @Override
  public final void onClick(View v) {
    WaitingGPSFragment.onFocusOnMapClicked(fragment, context);
  }
}
