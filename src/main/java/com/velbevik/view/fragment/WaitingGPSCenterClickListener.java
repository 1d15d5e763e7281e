/*
 * Click handler that forwards each click to WaitingGPSFragment.onCenterClicked with the fragment
 * given at construction; the view is ignored.
 */
package com.velbevik.view.fragment;

import android.view.View;

final class WaitingGPSCenterClickListener implements View.OnClickListener {

  private final WaitingGPSFragment fragment;

  public WaitingGPSCenterClickListener(WaitingGPSFragment waitingGPSFragment) {
    fragment = waitingGPSFragment;
  }

  @Override
  public final void onClick(View v) {
    WaitingGPSFragment.onCenterClicked(fragment);
  }
}
