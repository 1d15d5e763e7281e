/*
 * WaitingGPSFragment variant that only swaps in the white medium text layout.
 */
package com.velbevik.view.fragment;

import com.tahiti.R;

public class WaitingGPSMediumWhiteFragment extends WaitingGPSFragment {

  @Override
  protected final int getLayoutId() {
    return R.layout.gps_waiting_navigation_text_medium_white;
  }
}
